package com.melmerix.base.listener;

import com.melmerix.starts.click.DebouncedClickListener;

/** A click listener that drops repeated clicks within half a second; see DebouncedClickListener. */
public abstract class ClickListener extends DebouncedClickListener {
}
