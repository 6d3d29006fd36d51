/*
 * A pull-to-refresh header that shows either a still frame chosen by pull distance or a looping
 * frame animation. Pull progress is converted from pixels to dp. Past 60 dp the animation starts.
 * Up to 60 dp the still image shows the frame at that dp index. The shared loading flag stops the
 * animation from restarting on each move, and lets a shorter pull switch back to the still image.
 */
package com.galdeza.theater.view.refresh;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galdeza.theater.R;
import com.galdeza.theater.util.CommonUtils;

/**
 * 顶部刷新view
 *
 */
public class RefreshView extends FrameLayout implements RefreshControl, PullListener {
private ImageView refreshImage;
	
	private int[] frameResIds = { R.drawable.loading_1,
			R.drawable.loading_2, R.drawable.loading_3, R.drawable.loading_4,
			R.drawable.loading_5, R.drawable.loading_6, R.drawable.loading_7,
			R.drawable.loading_8, R.drawable.loading_9, R.drawable.loading_10,
			R.drawable.loading_11, R.drawable.loading_12};
	private int[] location = new int[2];

	/**
	 * This is true while the animation view is showing. It is set only by showLoading and cleared
	 * only by showPull.
	 */
	private boolean loading = false;
	
	private Context context;
	
	public static int refreshCount = 0;

	private ImageView animView;
	
	
	public ImageView getRefreshImageView() {
		return refreshImage;
	}

	public void setRefreshImageView(ImageView refreshImageView) {
		this.refreshImage = refreshImageView;
	}

	public RefreshView(Context context) {
		this(context, null);
	}

	public RefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	private void initView() {
		View.inflate(context, R.layout.item_refreshview2, this);
		refreshImage = (ImageView) findViewById(R.id.refreshImage);
		animView = (ImageView) findViewById(R.id.refreshAnim);
	}
	
	@Override
	public void onRelease() {
	}

	@Override
	public void onScroll(float dx, float dy) {
	}
	


	@Override
	public void onReset() {
		showPull();
	}

	@Override
	public void onLoading() {
		showPull();
		showLoading();
	}

	@Override
	public void onStop() {
		showPull();
	}

	

	@Override
	public void onClear() {
		this.clearAnimation();
	}

	/**
	 * For example, a pull of 5 dp shows loading_6 (index 5). A pull of 30 dp is past the 12
	 * frames, so the image keeps its previous frame. At 61 dp the animation starts once, and later
	 * moves past 60 dp return early.
	 */
	@Override
	public void onPullProgress(int location) {
		int dp = CommonUtils.px2dp(location);
		if (dp > 60) {// 搞一下位置的判断
			if (loading) {
				return;
			}
			showLoading();
		} else {
			if (loading) {
				showPull();
			}
			refreshImage.setVisibility(View.VISIBLE);
			// This guard keeps dp values past the last frame, and negative values, from indexing
			// out of the array.
			if (dp >= 0 && dp < frameResIds.length) {
				refreshImage.setImageResource(frameResIds[dp]);
			}
		}
	}
	
	private void showLoading() {
		loading = true;
		refreshImage.setVisibility(View.GONE);
		animView.setVisibility(View.VISIBLE);
		animView.setBackgroundResource(R.drawable.loading_anim);
		// The cast needs the loading_anim resource to be an animation list, since the background
		// was set just above.
		final AnimationDrawable anim = (AnimationDrawable) animView.getBackground();
		anim.start();
	}
	
	/**
	 * This resets the flag, so the next pull past 60 dp starts the animation again.
	 */
	private void showPull() {
		loading = false;
		animView.setVisibility(View.GONE);
		animView.clearAnimation();
		refreshImage.setVisibility(View.VISIBLE);
	}
}
