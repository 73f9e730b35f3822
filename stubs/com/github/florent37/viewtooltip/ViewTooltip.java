// Stand-in for ViewTooltip: the library isn't part of this build.
// A small working version: a bubble with an arrow under the anchor, added to the decor view; a tap removes it. Sizes in dp.
package com.github.florent37.viewtooltip;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewTooltip {
	/**
	 * Only BOTTOM exists in this stub, while the ViewTooltip library's Position also offers LEFT,
	 * RIGHT and TOP.
	 */
	public enum Position { BOTTOM }

	private final Activity activity;
	private final View anchor;
	private String text;
	private int color, textColor, corner, arrowWidth, arrowHeight, distance;

	private ViewTooltip(Activity activity, View anchor) {
		this.activity = activity;
		this.anchor = anchor;
	}

	public static ViewTooltip on(Activity activity, View anchor) {
		return new ViewTooltip(activity, anchor);
	}

	public ViewTooltip text(String text) {
		this.text = text;
		return this;
	}

	public ViewTooltip color(int color) {
		this.color = color;
		return this;
	}

	public ViewTooltip textColor(int color) {
		textColor = color;
		return this;
	}

	public ViewTooltip corner(int radius) {
		corner = radius;
		return this;
	}

	/**
	 * This stub ignores the argument and always places the bubble below the anchor, while the
	 * library places it on the side it is given.
	 */
	public ViewTooltip position(Position position) {
		return this;
	}

	public ViewTooltip arrowWidth(int width) {
		arrowWidth = width;
		return this;
	}

	public ViewTooltip arrowHeight(int height) {
		arrowHeight = height;
		return this;
	}

	public ViewTooltip distanceWithView(int distance) {
		this.distance = distance;
		return this;
	}

	public void show() {
		float dp = activity.getResources().getDisplayMetrics().density;
		final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		final LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		View arrow = new View(activity) {
			@Override
			protected void onDraw(Canvas canvas) {
				Path p = new Path();
				p.moveTo(0, getHeight());
				p.lineTo(getWidth() / 2f, 0);
				p.lineTo(getWidth(), getHeight());
				p.close();
				canvas.drawPath(p, paint);
			}
		};
		TextView tv = new TextView(activity);
		tv.setText(text);
		tv.setTextColor(textColor);
		tv.setPadding((int) (12 * dp), (int) (6 * dp), (int) (12 * dp), (int) (6 * dp));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(color);
		bg.setCornerRadius(corner * dp);
		tv.setBackground(bg);
		int aw = (int) (arrowWidth * dp);
		LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(aw, (int) (arrowHeight * dp));
		box.addView(arrow, alp);
		box.addView(tv);
		View.OnClickListener close = v -> decor.removeView(box);
		box.setOnClickListener(close);
		tv.setOnClickListener(close);
		// Centre the bubble under the anchor, kept on screen; the arrow points at the anchor's centre
		box.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int[] at = new int[2];
		anchor.getLocationInWindow(at);
		int cx = at[0] + anchor.getWidth() / 2, w = box.getMeasuredWidth();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = Math.max(0, Math.min(cx - w / 2, decor.getWidth() - w));
		lp.topMargin = at[1] + anchor.getHeight() + (int) (distance * dp);
		alp.leftMargin = cx - lp.leftMargin - aw / 2;
		decor.addView(box, lp);
	}
}
