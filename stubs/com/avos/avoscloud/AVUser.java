// Stand-in for the cloud SDK: a user row ("_User") of the in-process store, not the real service.
package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user is an AVObject of class "_User". Third-party login keeps the credentials under
 * authData.&lt;platform&gt; (access_token, expires_in, openid); the logged-in user is held in
 * memory for the process.
 */
public class AVUser extends AVObject {
    private static AVUser currentUser;

    public AVUser() {
        super(CloudStore.USER_CLASS);
    }

    /** The credentials a third-party sign-in hands over; userId is the platform's openid. */
    public static class AVThirdPartyUserAuth {
        final String accessToken;
        final String expiredAt;
        final String snsType;
        final String userId;

        public AVThirdPartyUserAuth(String accessToken, String expiredAt, String snsType, String userId) {
            this.accessToken = accessToken;
            this.expiredAt = expiredAt;
            this.snsType = snsType;
            this.userId = userId;
        }
    }

    public static synchronized AVUser getCurrentUser() {
        return currentUser;
    }

    private static synchronized void setCurrentUser(AVUser user) {
        currentUser = user;
    }

    public static void logOut() {
        setCurrentUser(null);
    }

    /**
     * Finds the user whose authData for auth.snsType has openid auth.userId, or creates one, stores
     * the new token on it and makes it the current user.
     */
    public static void loginWithAuthData(AVThirdPartyUserAuth auth, final LogInCallback<AVUser> callback) {
        AVUser user = null;
        AVException error = null;
        try {
            user = findOrCreate(auth);
            setCurrentUser(user);
        } catch (AVException e) {
            error = e;
        }
        if (callback == null) return;
        final AVUser result = user;
        final AVException failure = error;
        CloudStore.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, failure);
            }
        });
    }

    private static AVUser findOrCreate(AVThirdPartyUserAuth auth) throws AVException {
        if (auth == null || isEmpty(auth.snsType) || isEmpty(auth.userId)) {
            throw new AVException(AVException.OTHER_CAUSE, "Invalid auth data: platform and openid are required");
        }
        Map<String, Object> platformData = new LinkedHashMap<>();
        platformData.put("access_token", auth.accessToken);
        platformData.put("expires_in", auth.expiredAt);
        platformData.put("openid", auth.userId);
        synchronized (CloudStore.LOCK) {
            AVUser user = null;
            for (Map<String, Object> row : CloudStore.rows(CloudStore.USER_CLASS)) {
                Object authData = row.get("authData");
                Object platform = authData instanceof Map ? ((Map<?, ?>) authData).get(auth.snsType) : null;
                if (platform instanceof Map && auth.userId.equals(((Map<?, ?>) platform).get("openid"))) {
                    user = (AVUser) CloudStore.materialize(CloudStore.USER_CLASS, row, new HashSet<String>());
                    break;
                }
            }
            Map<String, Object> authData = new LinkedHashMap<>();
            if (user == null) {
                user = new AVUser();
                user.put("username", auth.snsType + "_" + auth.userId);
            } else if (user.data.get("authData") instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) user.data.get("authData")).entrySet()) {
                    authData.put(String.valueOf(e.getKey()), e.getValue());
                }
            }
            authData.put(auth.snsType, platformData);
            user.put("authData", authData);
            CloudStore.save(user);
            return user;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Changes the local field only; a save stores it (failing with 214 if another user has it). */
    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        put("mobilePhoneNumber", mobilePhoneNumber);
    }

    public static final Parcelable.Creator<AVUser> CREATOR = new Parcelable.Creator<AVUser>() {
        @Override
        public AVUser createFromParcel(Parcel in) {
            return (AVUser) readFrom(in);
        }

        @Override
        public AVUser[] newArray(int size) {
            return new AVUser[size];
        }
    };
}
