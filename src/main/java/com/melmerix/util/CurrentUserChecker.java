/*
 * Reports whether the given AVUser has the same objectId as the current session user; false when
 * either user is null or the ids differ.
 */
package com.melmerix.util;

import com.avos.avoscloud.AVUser;

public class CurrentUserChecker {
    public static boolean isCurrentUser(AVUser user) {
        boolean result = false;
        AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser != null && user != null) {
            String objectId = user.getObjectId();
            if (currentUser.getObjectId().equals(objectId)) {
                result = true;
            }
        }
        return result;
    }
}
