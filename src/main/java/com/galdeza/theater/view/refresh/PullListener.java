/*
 * Callbacks for a pull gesture: distance while dragging, then release.
 */
package com.galdeza.theater.view.refresh;

/**
 * 下拉事件回调接口
 *
 */
public interface PullListener {

	public void onPullProgress(int location);
	
	public void onRelease();
}
