/*
 * Builds two Universal Image Loader option sets on the first call of their getters and returns
 * that same instance on every later call. One draws loaded bitmaps as circles with a placeholder
 * icon; the other draws them with rounded corners.
 */
package com.melmerix.util;

import com.melmerix.base.util.DensityUtil;
import com.melmerix.forum.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Image loader options shared by the screens.
 */
public class ImageDisplayOptions {
    /**
     * Stays null until the first getter call, which stores the built options here for reuse.
     */
    private static DisplayImageOptions avatarOptions;
    private static DisplayImageOptions roundedOptions;

    /** Round avatars, cached; the default user icon while loading, for no url and on failure. */
    public static DisplayImageOptions defaultAvatarOptions() {
        if (avatarOptions == null) {
            avatarOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_user_icon)
                    .showImageForEmptyUri(R.drawable.default_user_icon)
                    .showImageOnFail(R.drawable.default_user_icon)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new CircleBitmapDisplayer())
                    .build();
        }
        return avatarOptions;
    }

    /** Pictures with rounded corners (10 dp), cached. */
    public static DisplayImageOptions roundedOptions() {
        // The corner radius is converted from dp to pixels once, on the first call, and stays
        // fixed in the stored options.
        if (roundedOptions == null) {
            roundedOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(DensityUtil.dp2px(10)))
                    .build();
        }
        return roundedOptions;
    }
}
