// Stand-in for OneSignal 3.x: push delivery needs OneSignal's servers and Google's messaging, which can't be reached here.
// Init hands out a local device id and token; postNotification only logs.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

public class OneSignal {
	static boolean subscription;
	static String userId, pushToken;

	public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

	public interface PostNotificationResponseHandler {
		void onSuccess(JSONObject response);
		void onFailure(JSONObject response);
	}

	public static class Builder {
		public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
			return this;
		}

		public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
			return this;
		}

		public void init() {
			if (userId == null) {
				userId = UUID.randomUUID().toString();
				pushToken = UUID.randomUUID().toString().replace("-", "");
			}
		}
	}

	public static Builder startInit(Context context) {
		return new Builder();
	}

	public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
		return new OSPermissionSubscriptionState();
	}

	public static void setSubscription(boolean enable) {
		subscription = enable;
	}

	public static void postNotification(JSONObject json, PostNotificationResponseHandler handler) {
		Log.i("OneSignal", "postNotification " + json);
		if (handler != null) handler.onSuccess(new JSONObject());
	}
}
