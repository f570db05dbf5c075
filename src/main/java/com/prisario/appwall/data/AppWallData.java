package com.prisario.appwall.data;

import com.prisario.appwall.GiftEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the gift wall's current data (the cross-promotion service is not rebuilt): always
 * an empty gift list.
 */
public class AppWallData
{
	private final List<GiftEntity> gifts = new ArrayList<GiftEntity>();

	public List<GiftEntity> getGifts()
	{
		return gifts;
	}
}
