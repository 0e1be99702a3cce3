/*
 * initSounds must run before the other two methods, because it creates the pool, the index map and
 * the audio manager they use. addSound loads a raw resource and records the pool's id under the
 * caller's own index; playSound looks that id up.
 */
package com.synotra.dj;

import java.util.HashMap;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Plays the game's short sounds through a SoundPool, each under the index given to addSound.
 */
public class SoundManager
{
	/**
	 * At most four of these sounds play at the same time.
	 */
	private static final int MAX_STREAMS = 4;

	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	private AudioManager mAudioManager;
	private Context mContext;

	public void initSounds(Context context)
	{
		mContext = context;
		mSoundPool = new SoundPool.Builder().setMaxStreams(MAX_STREAMS).build();
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void addSound(int index, int rawRes)
	{
		mSoundPoolMap.put(index, mSoundPool.load(mContext, rawRes, 1));
	}

	public void playSound(int index)
	{
		// play at the media volume the player has set
		float volume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Priority 1, no loop, normal rate.
		mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, 0, 1f);
	}
}
