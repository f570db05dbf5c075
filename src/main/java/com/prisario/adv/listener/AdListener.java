package com.prisario.adv.listener;

/**
 * Stand-in for the ad module's screen callbacks (ads are not rebuilt); only the gift screen calls
 * them.
 */
public interface AdListener
{
	void onResult(boolean success);

	void onAdOpened();

	void onAdClosed();
}
