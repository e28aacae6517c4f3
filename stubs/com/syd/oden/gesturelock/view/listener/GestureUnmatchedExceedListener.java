// Stand-in for the gesture lock library: told when wrong gestures reach the allowed number.
package com.syd.oden.gesturelock.view.listener;

public interface GestureUnmatchedExceedListener {

    void onUnmatchedExceedBoundary();
}
