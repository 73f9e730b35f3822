// Stand-in for OneSignal 3.x's state snapshot (see OneSignal.java): taken when asked for.
package com.onesignal;

public class OSPermissionSubscriptionState {
	private final OSSubscriptionState subscription = new OSSubscriptionState();

	public OSSubscriptionState getSubscriptionStatus() {
		return subscription;
	}

	public static class OSSubscriptionState {
		private final boolean setting = OneSignal.subscription;
		private final String userId = OneSignal.userId, pushToken = OneSignal.pushToken;

		public boolean getSubscribed() {
			// This stub needs only the setting and a user id, while OneSignal 3.x also requires a
			// push token and granted notification permission.
			return setting && userId != null;
		}

		public String getUserId() {
			return userId;
		}

		public String getPushToken() {
			return pushToken;
		}
	}
}
