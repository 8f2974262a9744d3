// Stand-in for the YouTube Android Player API class com.google.android.youtube.player.YouTubeBaseActivity
// (the API is not available here).
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity
{
}
