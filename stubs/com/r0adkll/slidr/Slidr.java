// Stand-in for Slidr (swipe right to close an activity): the library isn't part of this build.
// A small working version: the content follows a drag from the left edge; far or fast enough finishes the activity.
package com.r0adkll.slidr;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.r0adkll.slidr.model.SlidrConfig;

public class Slidr {
	/**
	 * This stub returns nothing, while the library's attach returns a SlidrInterface for locking
	 * and unlocking the slide.
	 */
	public static void attach(final Activity activity, final SlidrConfig c) {
		final Window win = activity.getWindow();
		final ViewGroup decor = (ViewGroup) win.getDecorView();
		final View content = decor.getChildAt(0);
		final View scrim = new View(activity);
		scrim.setBackgroundColor(c.scrimColor);
		final float edgePx = c.edgeSize * activity.getResources().getDisplayMetrics().density;
		final float slop = ViewConfiguration.get(activity).getScaledTouchSlop() / c.sensitivity;
		FrameLayout panel = new FrameLayout(activity) {
			final VelocityTracker vt = VelocityTracker.obtain();
			float x0, y0;
			boolean inZone, dragging;
			int barColor;

			@Override
			public boolean dispatchTouchEvent(MotionEvent e) {
				int action = e.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN) {
					vt.clear();
					x0 = e.getX();
					y0 = e.getY();
					inZone = !c.edge || x0 < edgePx;
					dragging = false;
				}
				vt.addMovement(e);
				float dx = Math.max(0, e.getX() - x0);
				if (!dragging) {
					if (action != MotionEvent.ACTION_MOVE || !inZone || dx <= slop || dx < Math.abs(e.getY() - y0)) {
						return super.dispatchTouchEvent(e) || inZone;
					}
					// Take the gesture over: the children get a cancel
					dragging = true;
					MotionEvent cancel = MotionEvent.obtain(e);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
					barColor = win.getStatusBarColor();
				}
				if (action == MotionEvent.ACTION_MOVE) {
					float f = Math.min(1, dx / getWidth());
					content.setTranslationX(dx);
					scrim.setAlpha(c.scrimStartAlpha + (c.scrimEndAlpha - c.scrimStartAlpha) * f);
					win.setStatusBarColor((int) new ArgbEvaluator().evaluate(f, c.primaryColor, c.secondaryColor));
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					dragging = false;
					win.setStatusBarColor(barColor);
					vt.computeCurrentVelocity(1000);
					if (action == MotionEvent.ACTION_UP && (dx > c.distanceThreshold * getWidth() || vt.getXVelocity() > c.velocityThreshold)) {
						activity.finish();
					} else {
						content.setTranslationX(0);
					}
				}
				return true;
			}
		};
		decor.removeView(content);
		panel.addView(scrim);
		panel.addView(content);
		decor.addView(panel, 0);
	}
}
