/*
 * Exposes the display cutout held by MainActivity to static callers as plain ints and booleans.
 * Each static method reaches the helper through MainActivity.instance.cutoutHelper and falls back
 * to 0, false or four zeros when the activity, the helper or the cutout is missing. Inset lookups
 * take a side code 0 to 3 for left, right, top, bottom; any other code yields 0.
 */
package com.solsatra.android.ANMP.Gloft5DHM.GLUtils;

import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;

import com.solsatra.android.ANMP.Gloft5DHM.MainActivity;

import java.util.List;

public class CutoutHelper
{
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private DisplayCutout cutout;

	/**
	 * Read once when the helper is built; if MainActivity.instance is still null, the
	 * constructor's first call fails and is caught.
	 */
	private MainActivity activity = MainActivity.instance;

	public CutoutHelper(DisplayCutout cutout)
	{
		try
		{
			// Runs before the cutout is stored, so if this throws the cutout stays null and
			// hasCutout reports false.
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			this.cutout = cutout;
		}
		catch(Exception ex)
		{

		}
	}

	// position: 0 = left, 1 = right, 2 = top, 3 = bottom
	public static int CutoutSafeInset(int position)
	{
		MainActivity activity = MainActivity.instance;
		CutoutHelper helper = null;
		if(activity!=null)
		{
			helper = activity.cutoutHelper;
		}
		int result = 0;
		if(helper!=null)
		{
			if(helper.hasCutout())
			{
				DisplayCutout cutout = helper.getCutout();
				switch (position)
				{
					case 0:
						result = cutout.getSafeInsetLeft();
						break;
					case 1:
						result = cutout.getSafeInsetRight();
						break;
					case 2:
						result = cutout.getSafeInsetTop();
						break;
					case 3:
						result = cutout.getSafeInsetBottom();
						break;
				}
			}
		}
		return result;
	}

	// position: 0 = left, 1 = right, 2 = top, 3 = bottom
	public static int WaterfallSafeInset(int position)
	{
		MainActivity activity = MainActivity.instance;
		CutoutHelper helper = null;
		if(activity!=null)
		{
			helper = activity.cutoutHelper;
		}
		int result = 0;
		if(helper!=null)
		{
			// Waterfall insets need API level R (30); older devices always get 0.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
			{
				if(helper.hasCutout())
				{
					DisplayCutout cutout = helper.getCutout();
					switch (position)
					{
						case 0:
							result = cutout.getWaterfallInsets().left;
							break;
						case 1:
							result = cutout.getWaterfallInsets().right;
							break;
						case 2:
							result = cutout.getWaterfallInsets().top;
							break;
						case 3:
							result = cutout.getWaterfallInsets().bottom;
							break;
					}
				}
			}
		}
		return result;
	}

	public static boolean DeviceHasCutout()
	{
		MainActivity activity = MainActivity.instance;
		CutoutHelper helper = null;
		if(activity!=null)
		{
			helper = activity.cutoutHelper;
		}
		if(helper!=null)
		{
			// Requires API level P (28); below that the answer is false even with a stored cutout.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
			{
				return helper.hasCutout();
			}
		}
		return false;
	}

	// Returns left, right, top, bottom for each bounding rectangle.
	public static int[] GetBoundingRectangles()
	{
		MainActivity activity = MainActivity.instance;
		CutoutHelper helper = null;
		if(activity!=null)
		{
			helper = activity.cutoutHelper;
		}
		// Default when there is no cutout; callers cannot tell it apart from one zero-sized
		// rectangle.
		int[] result = new int[] {0, 0, 0, 0};
		if(helper!=null)
		{
			if(helper.hasCutout())
			{
				List<Rect> boundingRectangles = helper.getBoundingRects();
				// Four ints per rectangle in left, right, top, bottom order: two rectangles give
				// an array of 8 with the second starting at index 4, and an empty list gives
				// length 0.
				result = new int[boundingRectangles.size() * 4];
				int pointer = 0;
				for (Rect rectangle:
						boundingRectangles) {
					result[pointer++] = rectangle.left;
					result[pointer++] = rectangle.right;
					result[pointer++] = rectangle.top;
					result[pointer++] = rectangle.bottom;
				}
			}
		}
		return result;
	}

	public List<Rect> getBoundingRects()
	{
		return cutout.getBoundingRects();
	}

	public boolean hasCutout()
	{
		// A null cutout, whether passed in or left by a failed constructor, is the only case that
		// gives false.
		return cutout != null;
	}

	public DisplayCutout getCutout()
	{
		return cutout;
	}

	public enum PointTransformation
	{
		ViewportToScreen,
		ScreenToViewport
	}
}
