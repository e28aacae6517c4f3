package com.melmerix.bill.module.settings.show;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Daily sign-in on the cloud: one "SignInModel" row per user and day ("yyyy-MM-dd").
 */
public class SignInSession {
    private static final String CLASS_NAME = "SignInModel";

    /**
     * Signs the current user in for today, unless already signed in today, then answers the number
     * of days the user has signed in. Without a current user the callback gets an error.
     */
    public static void queryCount(final CountCallback callback) {
        final AVUser user = AVUser.getCurrentUser();
        if (user == null) {
            callback.done(0, new AVException(AVException.OTHER_CAUSE, "请先登录"));
            return;
        }
        final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        AVQuery<AVObject> query = new AVQuery<AVObject>(CLASS_NAME);
        query.whereEqualTo("user", user);
        query.whereEqualTo("day", today);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, AVException e) {
                if (e != null) {
                    callback.done(0, e);
                } else if (count > 0) {
                    countDays(user, callback);
                } else {
                    AVObject signIn = new AVObject(CLASS_NAME);
                    signIn.put("user", user);
                    signIn.put("day", today);
                    signIn.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e != null) {
                                callback.done(0, e);
                            } else {
                                countDays(user, callback);
                            }
                        }
                    });
                }
            }
        });
    }

    private static void countDays(AVUser user, CountCallback callback) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(CLASS_NAME);
        query.whereEqualTo("user", user);
        query.countInBackground(callback);
    }
}
