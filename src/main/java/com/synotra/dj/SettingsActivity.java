/*
 * Builds its screen from R.xml.preferences, whose keys include tilt_preference and
 * sound_preference; changes take effect only in a game created afterwards.
 */
package com.synotra.dj;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: tilt sensitivity and sound, read by each new GameView.
 */
public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
