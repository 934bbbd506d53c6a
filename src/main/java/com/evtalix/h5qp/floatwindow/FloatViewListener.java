/*
 * Callback interface with three no-argument notifications: moved, click and dragged.
 */
package com.evtalix.h5qp.floatwindow;

public interface FloatViewListener {
	public void onMoved();
	public void onClick();
	public void onDragged();
}
