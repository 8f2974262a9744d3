// Stand-in for the YouTube Android Player API view com.google.android.youtube.player.YouTubePlayerView
// (the API is not available here). Without the YouTube service it reports SERVICE_MISSING on initialize, as the real
// view does on a device without the YouTube app.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class YouTubePlayerView extends ViewGroup implements YouTubePlayer.Provider
{
	public YouTubePlayerView(Context context)
	{
		super(context);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.SERVICE_MISSING);
			}
		});
	}

	/**
	 * Lays out nothing, unlike the real view with its player.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}
}
