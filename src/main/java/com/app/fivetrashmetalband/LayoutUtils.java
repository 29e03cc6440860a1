package com.app.fivetrashmetalband;

import android.content.Context;

/**
 * Layout settings read from resources.
 */
final class LayoutUtils
{
	private LayoutUtils()
	{
	}

	/**
	 * Whether grids pick their column count from the width they get.
	 */
	static boolean useAdaptiveColumns(Context context)
	{
		return context.getResources().getBoolean(R.bool.adaptive_columns);
	}

	/**
	 * The width, in pixels, that the requested columns of a grid share.
	 */
	static int getReferenceWidth(Context context)
	{
		return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
	}
}
