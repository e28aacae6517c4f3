// Stand-in for the cloud SDK: a callback of the in-process store, not the real service.
package com.avos.avoscloud;

/** Called on the main looper with null on success. */
public abstract class DeleteCallback {
    public abstract void done(AVException e);
}
