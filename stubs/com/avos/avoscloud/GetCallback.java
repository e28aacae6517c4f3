// Stand-in for the cloud SDK: a callback of the in-process store, not the real service.
package com.avos.avoscloud;

/** Called on the main looper with the object, or null and the error. */
public abstract class GetCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
