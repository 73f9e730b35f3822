// Stand-in for RoundedCornerImageView: the library isn't part of this build.
// An ImageView whose image is clipped to rounded corners (fixed 16dp radius).
package com.comix.rounded;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedCornerImageView extends ImageView {
	public RoundedCornerImageView(Context context) {
		super(context);
	}

	public RoundedCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = 16 * getResources().getDisplayMetrics().density;
		Path path = new Path();
		path.addRoundRect(0, 0, getWidth(), getHeight(), r, r, Path.Direction.CW);
		canvas.clipPath(path);
		super.onDraw(canvas);
	}
}
