// Stand-in for the cloud SDK: a callback of the in-process store, not the real service.
package com.avos.avoscloud;

import java.util.List;

/** Called on the main looper with the rows found, or null and the error. */
public abstract class FindCallback<T extends AVObject> {
    public abstract void done(List<T> objects, AVException e);
}
