/*
 * Single-method callback that receives an integer slide position.
 */
package com.melmerix.starts.base;

public interface SlidePositionListener {

	void onSlidePosition(int position);

}
