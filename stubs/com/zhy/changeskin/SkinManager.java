// Stand-in for the ChangeSkin library: only the default skin, which is the app's own resources.
package com.zhy.changeskin;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class SkinManager {

    private static final SkinManager INSTANCE = new SkinManager();

    private Context appContext;
    private ResourceManager resourceManager;

    private SkinManager() {
    }

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    /** Gives the manager the app's context; the application class calls this once. */
    public synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        resourceManager = null;
    }

    /** The default skin is the app's own look, so there is nothing to apply. */
    public void register(Activity activity) {
        rememberContext(activity);
    }

    public void unregister(Activity activity) {
    }

    /** The default skin is already what the views show, so nothing is re-applied. */
    public void injectSkin(View view) {
        if (view != null) {
            rememberContext(view.getContext());
        }
    }

    public synchronized ResourceManager getResourceManager() {
        if (resourceManager == null) {
            if (appContext == null) {
                throw new IllegalStateException(
                        "SkinManager has no context: call SkinManager.getInstance().init(context) first");
            }
            resourceManager = new ResourceManager(appContext);
        }
        return resourceManager;
    }

    /** Used only when init was not called: the first context seen stands in for the app's. */
    private synchronized void rememberContext(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
    }
}
