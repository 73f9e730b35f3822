// Stand-in for Slidr's edge choice (see Slidr.java): only the left edge is supported.
package com.r0adkll.slidr.model;

public enum SlidrPosition { LEFT }
