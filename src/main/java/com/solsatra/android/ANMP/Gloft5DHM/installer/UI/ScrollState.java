package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

/**
 * A mutable holder. The floats start at 0 and the flags start false until set.
 */
class ScrollState {
	
	public float x;
	public float y;
	public boolean locked;
	public boolean animating;
			
}//class ScrollState
