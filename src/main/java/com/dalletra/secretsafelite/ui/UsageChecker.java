/*
 * Tracks idle time shared by every activity through static fields. action records the latest user
 * interaction, and actionOnResume checks it against TIMEOUT. killThisTopActivity returns the user
 * to MasterKeyInput.
 */
package com.dalletra.secretsafelite.ui;

import android.app.Activity;
import android.content.Intent;

import com.dalletra.secretsafelite.MasterKeyInput;

public class UsageChecker 
{
	/**
	 * Idle limit in seconds, replaceable through setTimeout.
	 */
	private static int TIMEOUT = 120;
	private static long LastAction = System.currentTimeMillis ();
	private static boolean onTheWayBackToStart = false;
	
	public static void setTimeout (int timeout)
	{
		TIMEOUT = timeout;
	}
	
	public static void action (Activity activity)
	{
		LastAction = System.currentTimeMillis ();
		onTheWayBackToStart = false;
	}
	
	/**
	 * Returns true and sets onTheWayBackToStart once idle time, truncated to whole seconds,
	 * exceeds TIMEOUT. With 120, 120.9 s gives false and 121 s gives true. Otherwise it restarts
	 * the idle clock; only action clears the flag.
	 */
	public static boolean actionOnResume (Activity activity)
	{
		boolean rc = true;
		long now =  System.currentTimeMillis ();
		// TIMEOUT is compared in seconds
		if ((now - LastAction)/1000 > TIMEOUT)
		{
			onTheWayBackToStart = true;
		}
		else
		{
			LastAction =  System.currentTimeMillis ();
			rc = false;
		}
		return rc;
	}
	
	public static boolean isOnTheWayBackToStart ()
	{	
		return onTheWayBackToStart;
	}
	
	public static void killThisTopActivity (Activity activity)
	{			
		// Starts MasterKeyInput before finishing, so a screen is always open in its place.
		Intent intent = new Intent (Intent.ACTION_MAIN);
		intent.setClass (activity, MasterKeyInput.class);
		activity.startActivity (intent);
		activity.finish ( );
	}
	
	public static void killThisActivity (Activity activity)
	{
		activity.finish();
	}

	public static long getLastAction ()
	{
		return LastAction;
	}

	public static void setLastAction (long lastAction)
	{
		LastAction = lastAction;
	}
}
