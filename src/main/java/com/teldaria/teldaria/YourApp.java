/*
 * Entry activity that keeps all of MeAndroidPlayerActivity's behaviour unchanged.
 */
package com.teldaria.teldaria;

import com.selvetra.meAndroidPlayer.MeAndroidPlayerActivity;

public class YourApp extends MeAndroidPlayerActivity
{
}
