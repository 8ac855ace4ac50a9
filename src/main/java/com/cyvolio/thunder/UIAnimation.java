/*
 * Builds 300 ms horizontal translations, measured in pixels of the given width. inFromRight for
 * the arriving view pairs with outToLeft for the leaving one, and inFromLeft pairs with outToRight
 * for the opposite direction.
 */
package com.cyvolio.thunder;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * The horizontal slides that the flipper shows when the lists are swiped.
 */
public class UIAnimation
{
	private static Animation slide(int fromX, int toX)
	{
		Animation animation = new TranslateAnimation(fromX, toX, 0, 0);
		animation.setDuration(300);
		return animation;
	}

	public static Animation inFromLeftAnimation(int width)
	{
		return slide(-width, 0);
	}

	public static Animation outToRightAnimation(int width)
	{
		return slide(0, width);
	}

	public static Animation inFromRightAnimation(int width)
	{
		return slide(width, 0);
	}

	public static Animation outToLeftAnimation(int width)
	{
		return slide(0, -width);
	}
}
