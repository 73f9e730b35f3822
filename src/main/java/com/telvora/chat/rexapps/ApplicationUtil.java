/*
 * Holds two static helpers: a short toast drawn as a rounded, padded TextView whose sizes scale
 * with screen density, and a check for a connected active network.
 */
package com.telvora.chat.rexapps;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class ApplicationUtil {

	/**
	 * Callers pass this as the vertical position for CustomToast, which adds horizontal centring
	 * itself.
	 */
	public static final int BOTTOM = Gravity.BOTTOM;

	public static void CustomToast(Context context, String message, int textColor, int textSize, int backgroundColor, int cornerRadius, int position) {
		// Corner radius, padding and offset are given in dp and multiplied by density, so a radius
		// of 5 on a density of 2 becomes 10 px; the text size goes to setTextSize unscaled.
		float density = context.getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		background.setColor(backgroundColor);
		background.setCornerRadius(cornerRadius * density);
		TextView text = new TextView(context);
		text.setText(message);
		text.setTextColor(textColor);
		text.setTextSize(textSize);
		text.setBackground(background);
		text.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (8 * density));
		Toast toast = new Toast(context);
		toast.setView(text);
		toast.setDuration(Toast.LENGTH_SHORT);
		// The caller's gravity is combined with horizontal centring, and the toast sits 64 dp in
		// from that edge.
		toast.setGravity(position | Gravity.CENTER_HORIZONTAL, 0, (int) (64 * density));
		toast.show();
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that counts as not
		// connected.
		return info != null && info.isConnected();
	}
}
