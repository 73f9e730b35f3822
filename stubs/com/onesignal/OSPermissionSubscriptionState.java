// Stand-in for OneSignal 3.x's state snapshot (see OneSignal.java): taken when asked for.
package com.onesignal;

public class OSPermissionSubscriptionState {
	private final OSPermissionState permission = new OSPermissionState();
	private final OSSubscriptionState subscription = new OSSubscriptionState();

	public OSPermissionState getPermissionStatus() {
		return permission;
	}

	public OSSubscriptionState getSubscriptionStatus() {
		return subscription;
	}

	public static class OSPermissionState {
		private final boolean enabled = OneSignal.userId != null;

		public boolean getEnabled() {
			return enabled;
		}
	}

	public static class OSSubscriptionState {
		private final boolean setting = OneSignal.subscription;
		private final String userId = OneSignal.userId, pushToken = OneSignal.pushToken;

		public boolean getSubscribed() {
			return setting && userId != null;
		}

		public boolean getUserSubscriptionSetting() {
			return setting;
		}

		public String getUserId() {
			return userId;
		}

		public String getPushToken() {
			return pushToken;
		}
	}
}
