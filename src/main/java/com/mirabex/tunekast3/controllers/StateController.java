/*
 * Holds per-session playback, alarm and ad flags in memory and mirrors them to a private
 * SharedPreferences file, so they survive a process restart. The constructor loads the stored
 * values. Plain setters change only memory until save writes every persisted field at once, while
 * setBreakingNewsLastPlayed and onAdVideoDisplayed write immediately. onStart opens a new session
 * by resetting the ad and news state and saving. Persisted state is guarded by the instance lock;
 * the stream metadata is volatile, kept only in memory and read without the lock.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class StateController
{
	private static final String PREFERENCES = "StateController";
	private static final String CALLED_FOR_ALARM = "calledForAlarm";
	private static final String CALLED_FOR_PRE_ALARM = "calledForPreAlarm";
	private static final String AUDIO_AD_PLAYED = "audioAdPlayed";
	private static final String PRE_ROLL_AUDIO_STATE = "preRollAudioState";
	private static final String BREAKING_NEWS_STATE = "breakingNewsState";
	private static final String BREAKING_NEWS_LAST_PLAYED = "breakingNewsLastPlayed";
	private static final String AD_VIDEO_DISPLAYED = "adVideoDisplayed";

	private final SharedPreferences preferences;

	private boolean calledForAlarm;
	private boolean calledForPreAlarm;
	private boolean audioAdPlayed;
	private int preRollAudioState;
	private int breakingNewsState;
	private String breakingNewsLastPlayed;
	private long adVideoDisplayed;
	/**
	 * Never stored. Being volatile, a write on one thread is seen by readers on other threads
	 * without the lock.
	 */
	private volatile String streamMetadata;

	@Inject
	public StateController(android.app.Application application)
	{
		preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		load();
	}

	public synchronized void load()
	{
		calledForAlarm = preferences.getBoolean(CALLED_FOR_ALARM, false);
		calledForPreAlarm = preferences.getBoolean(CALLED_FOR_PRE_ALARM, false);
		audioAdPlayed = preferences.getBoolean(AUDIO_AD_PLAYED, false);
		preRollAudioState = preferences.getInt(PRE_ROLL_AUDIO_STATE, 0);
		breakingNewsState = preferences.getInt(BREAKING_NEWS_STATE, 0);
		breakingNewsLastPlayed = preferences.getString(BREAKING_NEWS_LAST_PLAYED, null);
		adVideoDisplayed = preferences.getLong(AD_VIDEO_DISPLAYED, 0);
	}

	public synchronized void save()
	{
		// commit writes synchronously on the calling thread while the lock is held.
		preferences.edit()
				.putBoolean(CALLED_FOR_ALARM, calledForAlarm)
				.putBoolean(CALLED_FOR_PRE_ALARM, calledForPreAlarm)
				.putBoolean(AUDIO_AD_PLAYED, audioAdPlayed)
				.putInt(PRE_ROLL_AUDIO_STATE, preRollAudioState)
				.putInt(BREAKING_NEWS_STATE, breakingNewsState)
				.putString(BREAKING_NEWS_LAST_PLAYED, breakingNewsLastPlayed)
				.putLong(AD_VIDEO_DISPLAYED, adVideoDisplayed)
				.commit();
	}

	public synchronized void onStart()
	{
		LogFactory.get().i(StateController.class, "new session, alarm=" + calledForAlarm + ", preAlarm=" + calledForPreAlarm);
		// Only the per-session values reset; both alarm flags and the last played breaking news id
		// carry into the new session.
		audioAdPlayed = false;
		preRollAudioState = 0;
		breakingNewsState = 0;
		adVideoDisplayed = 0;
		streamMetadata = null;
		save();
	}

	public synchronized void loadBreakingNewsLastPlayed()
	{
		// Re-reads only this key, picking up a value written to the preferences after load without
		// touching the other fields in memory.
		breakingNewsLastPlayed = preferences.getString(BREAKING_NEWS_LAST_PLAYED, null);
	}

	public synchronized String getBreakingNewsLastPlayed()
	{
		return breakingNewsLastPlayed;
	}

	public synchronized void setBreakingNewsLastPlayed(String breakingNewsId)
	{
		breakingNewsLastPlayed = breakingNewsId;
		// Written at once, unlike the plain setters, which wait for save.
		preferences.edit().putString(BREAKING_NEWS_LAST_PLAYED, breakingNewsId).commit();
	}

	public synchronized boolean isCalledForAlarm()
	{
		return calledForAlarm;
	}

	public synchronized void setCalledForAlarm(boolean calledForAlarm)
	{
		this.calledForAlarm = calledForAlarm;
	}

	public synchronized boolean isCalledForPreAlarm()
	{
		return calledForPreAlarm;
	}

	public synchronized void setCalledForPreAlarm(boolean calledForPreAlarm)
	{
		this.calledForPreAlarm = calledForPreAlarm;
	}

	public synchronized boolean isStartedForAlarm()
	{
		return calledForAlarm || calledForPreAlarm;
	}

	public synchronized boolean isAudioAdPlayed()
	{
		return audioAdPlayed;
	}

	public synchronized void setAudioAdPlayed(boolean audioAdPlayed)
	{
		this.audioAdPlayed = audioAdPlayed;
	}

	public synchronized int getPreRollAudioState()
	{
		return preRollAudioState;
	}

	public synchronized void setPreRollAudioState(int preRollAudioState)
	{
		this.preRollAudioState = preRollAudioState;
	}

	public synchronized int getBreakingNewsState()
	{
		return breakingNewsState;
	}

	public synchronized void setBreakingNewsState(int breakingNewsState)
	{
		this.breakingNewsState = breakingNewsState;
	}

	public synchronized void onAdVideoDisplayed()
	{
		// Stores the wall-clock time and saves. isAdVideoDisplayed only compares this value with
		// 0, which onStart restores.
		adVideoDisplayed = System.currentTimeMillis();
		save();
	}

	public synchronized boolean isAdVideoDisplayed()
	{
		return adVideoDisplayed != 0;
	}

	public String getStreamMetadata()
	{
		return streamMetadata;
	}

	public void setStreamMetadata(String streamMetadata)
	{
		this.streamMetadata = streamMetadata;
	}
}
