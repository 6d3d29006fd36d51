/*
 * Lifecycle callbacks for a refresh header: reset, loading, stop, scroll, clear.
 */
package com.galdeza.theater.view.refresh;

public interface RefreshControl {

	public void onReset();

	public void onLoading();

	public void onStop();
	
	public void onScroll(float dx, float dy);

	public void onClear();

}
