package com.melmerix.base.listener;

import com.melmerix.base.callback.TaskCallback;

/** A callback for background work started on a screen's behalf (image downloads of rich text). */
public interface AsyncCallback extends TaskCallback {
}
