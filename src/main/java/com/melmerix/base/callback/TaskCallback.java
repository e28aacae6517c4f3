package com.melmerix.base.callback;

import com.melmerix.base.util.Task;

/** Told on the main thread when a Task has its result (for a download: the local path) or failed. */
public interface TaskCallback {
    void onDataChanged(Task task, Object data);

    void onDataError(Task task, Exception e);
}
