// Stand-in for the YouTube Android Player API interface com.google.android.youtube.player.YouTubePlayer
// (the API is not available here).
package com.google.android.youtube.player;

public interface YouTubePlayer
{
	interface Provider
	{
	}

	interface OnInitializedListener
	{
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}

	void loadVideo(String videoId);

	boolean isPlaying();

	void pause();

	void release();
}
