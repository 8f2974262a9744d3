// Stand-in for the YouTube Android Player API enum com.google.android.youtube.player.YouTubeInitializationResult
// (the API is not available here).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult
{
	SUCCESS, SERVICE_MISSING
}
