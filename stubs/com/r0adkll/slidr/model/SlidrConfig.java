// Stand-in for Slidr's settings (see Slidr.java). Sizes are in dp, velocity in px/s.
package com.r0adkll.slidr.model;

public class SlidrConfig {
	public int primaryColor, secondaryColor, scrimColor;
	public float sensitivity = 1, scrimStartAlpha, scrimEndAlpha, velocityThreshold, distanceThreshold, edgeSize;
	public boolean edge;

	public static class Builder {
		private final SlidrConfig c = new SlidrConfig();

		public Builder primaryColor(int color) {
			c.primaryColor = color;
			return this;
		}

		public Builder secondaryColor(int color) {
			c.secondaryColor = color;
			return this;
		}

		/**
		 * The position argument is ignored and nothing is stored in this stub, unlike Slidr, whose
		 * builder records the chosen edge in the config.
		 */
		public Builder position(SlidrPosition position) {
			return this;
		}

		public Builder sensitivity(float sensitivity) {
			c.sensitivity = sensitivity;
			return this;
		}

		public Builder scrimColor(int color) {
			c.scrimColor = color;
			return this;
		}

		public Builder scrimStartAlpha(float alpha) {
			c.scrimStartAlpha = alpha;
			return this;
		}

		public Builder scrimEndAlpha(float alpha) {
			c.scrimEndAlpha = alpha;
			return this;
		}

		public Builder velocityThreshold(float threshold) {
			c.velocityThreshold = threshold;
			return this;
		}

		public Builder distanceThreshold(float threshold) {
			c.distanceThreshold = threshold;
			return this;
		}

		public Builder edge(boolean edge) {
			c.edge = edge;
			return this;
		}

		public Builder edgeSize(float size) {
			c.edgeSize = size;
			return this;
		}

		public SlidrConfig build() {
			return c;
		}
	}
}
