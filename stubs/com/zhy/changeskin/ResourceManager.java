// Stand-in for the ChangeSkin library: finds the app's own drawables and colors by name.
package com.zhy.changeskin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourceManager {

    private final Resources resources;
    private final String packageName;

    ResourceManager(Context context) {
        this.resources = context.getResources();
        this.packageName = context.getPackageName();
    }

    /** The app's drawable of this name, or null when there is none. */
    public Drawable getDrawableByName(String name) {
        int id = resources.getIdentifier(name, "drawable", packageName);
        return id == 0 ? null : resources.getDrawable(id);
    }

    /** The app's color of this name; a missing color throws Resources.NotFoundException. */
    public int getColor(String name) {
        return resources.getColor(resources.getIdentifier(name, "color", packageName));
    }
}
