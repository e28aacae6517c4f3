package com.melmerix.base.util;

import android.net.Uri;

/**
 * Which requests the shop page may make: only those to the shop's own site (5xing.shop and the
 * names under it). Everything else is refused.
 */
public class UrlFilter {

    /** The caller passes the url lowercased. */
    public static boolean isAllowed(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && (host.equals("5xing.shop") || host.endsWith(".5xing.shop"));
    }
}
