// Stand-in for EasyAndroidAnimations' HighlightAnimation (not served by any registry): a yellow highlight over
// the view that fades in and out again.
package com.easyandroidanimations.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

public class HighlightAnimation {

	private final View view;
	private long duration = 500;

	public HighlightAnimation(View view) {
		this.view = view;
	}

	public HighlightAnimation setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	public void animate() {
		final ColorDrawable highlight = new ColorDrawable(0xAAFFFF00);
		highlight.setBounds(0, 0, view.getWidth(), view.getHeight());
		highlight.setAlpha(0);
		view.getOverlay().add(highlight);
		ValueAnimator animator = ValueAnimator.ofInt(0, 255, 0);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				highlight.setAlpha((Integer) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.getOverlay().remove(highlight);
			}
		});
		animator.start();
	}
}
