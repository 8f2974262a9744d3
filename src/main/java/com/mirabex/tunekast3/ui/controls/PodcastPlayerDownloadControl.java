/*
 * Finds the download area and the circular progress view in the player's layout, adds an icon to
 * the area and tracks one of three states. A tap on the area queues the player's current episode
 * with its downloader, but only from the not-started state. The three show methods set the state
 * and swap between the icon and the progress view.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.ImageView;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.CircleProgressView;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * The episode's download button: shows whether the episode is not downloaded, downloading (with its progress) or
 * downloaded, and starts the download.
 */
public class PodcastPlayerDownloadControl extends UiControl
{
	private static final int NOT_STARTED = 0;
	private static final int IN_PROGRESS = 1;
	private static final int COMPLETE = 2;

	private View layout;
	private CircleProgressView progressView;
	private ImageView icon;
	/**
	 * The state starts as NOT_STARTED, so the first tap downloads. Later taps are ignored until
	 * showDownloadNotStarted resets it.
	 */
	private int state = NOT_STARTED;

	public PodcastPlayerDownloadControl(UiController player, int id)
	{
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations calculations, View view)
	{
		super.setupView(calculations, view);
		layout = view.findViewById(R.id.player_download_layout);
		progressView = (CircleProgressView) view.findViewById(R.id.player_downloads_progress_view);
		if (layout == null || progressView == null)
		{
			LogFactory.get().w(PodcastPlayerDownloadControl.class, "No download button in the player");
			// Setup stops before the icon is created, so the show methods below change only the
			// state.
			return;
		}
		progressView.setProgressColor(view.getResources().getColor(R.color.podcast_download_progress_color));
		// A maximum of 100 lets progress be given in percent.
		progressView.setMaxValue(100);
		icon = new ImageView(view.getContext());
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The icon is attached only when the area can hold child views.
		if (layout instanceof android.view.ViewGroup)
		{
			((android.view.ViewGroup) layout).addView(icon);
		}
		layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startDownload();
			}
		});
		layout.setVisibility(View.VISIBLE);
		showDownloadNotStarted();
	}

	private void startDownload()
	{
		PodcastPlayer podcastPlayer = (PodcastPlayer) player;
		DownloadItem item = podcastPlayer.getDownloadItem();
		// The tap is ignored while a download is shown as running or done, or when the player has
		// no episode.
		if (state != NOT_STARTED || item == null)
		{
			return;
		}
		LogFactory.get().i(PodcastPlayerDownloadControl.class, "Download of episode " + item.getId() + " requested");
		podcastPlayer.getDownloader().addItem(item);
		// Progress shows 0 at once, before the downloader reports anything.
		showDownloadInProgress(0);
	}

	public void showDownloadNotStarted()
	{
		state = NOT_STARTED;
		// icon is set only when setup completed, and that also means progressView is set.
		if (icon != null)
		{
			icon.setImageResource(R.drawable.podcast_download);
			icon.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
		}
	}

	/**
	 * @param progress from 0 to 100
	 */
	public void showDownloadInProgress(float progress)
	{
		state = IN_PROGRESS;
		if (icon != null)
		{
			icon.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			progressView.setProgress(progress);
		}
	}

	public void showDownloadComplete()
	{
		state = COMPLETE;
		if (icon != null)
		{
			icon.setImageResource(R.drawable.tk8_podcast_download_added);
			icon.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
		}
	}

	@Override
	public HashMap<String, View> listUsedViews()
	{
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("layout", layout);
		views.put("progress", progressView);
		views.put("icon", icon);
		return views;
	}

	@Override
	public String getName()
	{
		return "Episode download";
	}
}
