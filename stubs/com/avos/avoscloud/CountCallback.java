// Stand-in for the cloud SDK: a callback of the in-process store, not the real service.
package com.avos.avoscloud;

/** Called on the main looper with the count, or 0 and the error. */
public abstract class CountCallback {
    public abstract void done(int count, AVException e);
}
