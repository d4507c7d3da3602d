/*
 * Holds a by and a to scroll value, each with a flag saying whether it was set.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

class ScrollState {
	
	public float byValue;
	public float toValue;
	public boolean hasByValue;
	public boolean hasToValue;
			
}//class ScrollState
