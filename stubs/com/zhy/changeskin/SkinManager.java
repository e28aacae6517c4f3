// Stand-in for the ChangeSkin library: only the default skin, which is the app's own resources.
package com.zhy.changeskin;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class SkinManager {

    private static final SkinManager INSTANCE = new SkinManager();

    private ResourceManager resourceManager;

    private SkinManager() {
    }

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    /** Gives the manager the app's resources; the application class calls this once at start. */
    public void init(Context context) {
        resourceManager = new ResourceManager(context.getApplicationContext());
    }

    /** The default skin is the app's own look, so there is nothing to apply. */
    public void register(Activity activity) {
    }

    public void unregister(Activity activity) {
    }

    /** The default skin is already what the views show, so nothing is re-applied. */
    public void injectSkin(View view) {
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
