/*
 * Stand-in for the Youmi ad SDK, which no package registry serves. Ad services are not rebuilt
 * here: init accepts Main's call and shows no ad.
 */
package net.youmi.android;

import android.content.Context;

/**
 * init ignores its credentials, interval and test flag entirely.
 */
public class AdManager
{
    public static void init(Context context, String appId, String appSecret, int requestInterval, boolean testMode)
    {
    }
}
