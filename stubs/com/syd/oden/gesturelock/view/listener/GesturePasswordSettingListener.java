// Stand-in for the gesture lock library: follows the draw-twice steps of setting a new password.
package com.syd.oden.gesturelock.view.listener;

public interface GesturePasswordSettingListener {

    /** The first drawing is done; return true to accept it and ask for the second. */
    boolean onFirstInputComplete(int passwordLength);

    /** The second drawing matched the first and the password is stored. */
    void onSuccess();

    /** The second drawing differed from the first; the first is kept. */
    void onFail();
}
