package com.melmerix.base.listener;

/** Told the index of the page that a paging view now shows. */
public interface PageChangeListener {
    void onPageChange(int index);
}
