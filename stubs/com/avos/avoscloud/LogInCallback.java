// Stand-in for the cloud SDK: a callback of the in-process store, not the real service.
package com.avos.avoscloud;

/** Called on the main looper with the logged-in user, or null and the error. */
public abstract class LogInCallback<T extends AVUser> {
    public abstract void done(T user, AVException e);
}
