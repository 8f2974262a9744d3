/*
 * Plays one alarm intro from a URL with alarm usage and reports once to the given listener whether
 * it completed or failed. Only one MediaPlayer is held, and play and stop release the previous one
 * and drop its listener, so finish ignores later events from a replaced player. isPlaying is true
 * from play, including while preparing, until finish or stop.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;

public class AlarmIntroHelper
{
	public interface AlarmIntroListener
	{
		void onComplete();

		void onError();
	}

	private MediaPlayer player;
	private AlarmIntroListener listener;

	public synchronized void play(Context context, String url, AlarmIntroListener listener)
	{
		// A previous intro is stopped silently and its listener is never called.
		stop();
		if (TextUtils.isEmpty(url))
		{
			LogFactory.get().i(AlarmIntroHelper.class, "no alarm intro");
			// An empty URL completes at once on the caller's thread, and the listener must not be
			// null.
			listener.onComplete();
			return;
		}
		this.listener = listener;
		final MediaPlayer mediaPlayer = new MediaPlayer();
		player = mediaPlayer;
		mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_ALARM)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.build());
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				LogFactory.get().i(AlarmIntroHelper.class, "alarm intro started");
				mp.start();
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				finish(mp, false);
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				LogFactory.get().w(AlarmIntroHelper.class, "alarm intro error " + what + "/" + extra);
				finish(mp, true);
				// Returning true marks the error as handled, so the completion listener is not
				// also called.
				return true;
			}
		});
		try
		{
			mediaPlayer.setDataSource(context, Uri.parse(url));
			mediaPlayer.prepareAsync();
		}
		catch (Exception ex)
		{
			LogFactory.get().e(AlarmIntroHelper.class, "fail to play alarm intro " + url, ex);
			// A bad URL or data source reports the error synchronously through finish.
			finish(mediaPlayer, true);
		}
	}

	public synchronized boolean isPlaying()
	{
		return player != null;
	}

	public synchronized void stop()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		listener = null;
	}

	private void finish(MediaPlayer mediaPlayer, boolean error)
	{
		AlarmIntroListener current;
		synchronized (this)
		{
			// Events from a player that was already stopped or replaced end here without a
			// callback.
			if (player != mediaPlayer)
			{
				return;
			}
			player = null;
			current = listener;
			listener = null;
		}
		// The lock is held only to take ownership; the release and the callback run outside it.
		mediaPlayer.release();
		if (current != null)
		{
			if (error)
			{
				current.onError();
			}
			else
			{
				current.onComplete();
			}
		}
	}
}
