package com.melmerix.base.util;

import android.net.Uri;

/**
 * Which requests a page may make: only those to the shop's own site and to the image server of
 * the goods it shows. Everything else (ads, trackers) is refused.
 */
public class UrlFilter {
    private static final String[] ALLOWED_HOSTS = {"5xing.shop", "alicdn.com"};

    /** true when the url's host is one of the allowed hosts or a subdomain of one. */
    public static boolean isAllowed(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        for (String allowed : ALLOWED_HOSTS) {
            if (host.equals(allowed) || host.endsWith("." + allowed)) {
                return true;
            }
        }
        return false;
    }
}
