// Stand-in for the gesture lock library: told whether a drawn gesture matched the stored password.
package com.syd.oden.gesturelock.view.listener;

public interface GestureEventListener {

    void onGestureEvent(boolean matched);
}
