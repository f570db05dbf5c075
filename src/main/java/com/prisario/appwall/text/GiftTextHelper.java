package com.prisario.appwall.text;

import android.content.Context;

/**
 * Stand-in for the gift wall's text helper (the cross-promotion service is not rebuilt): the
 * description as it is.
 */
public class GiftTextHelper
{
	public static CharSequence formatDescription(Context context, String description)
	{
		return description == null ? "" : description;
	}
}
