/*
 * Plays the traffic reports as one item. resumeOrStart sends the buffering message, fetches the
 * report list on a background thread, then continues on the handler. There it either stores the
 * list in the audio controller's traffic helper and starts play-all, or falls back to a single
 * traffic audio url. While play-all runs, next and previous step through the helper's list, and
 * the display subtitle numbers the current report. The helper is shared with the audio controller,
 * which itself starts the next report when one completes.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.TrafficHelper;

/**
 * The traffic reports: one playable item; the reports are loaded and played one after the other (next and previous
 * move between them).
 */
public class TrafficMediaItemController extends MediaItemController
{
	public static final String MEDIA_ID = "traffic";

	/**
	 * The menu's url, used only when the profile has no traffic audio url.
	 */
	private final String trafficUrl;

	public TrafficMediaItemController(AutoUiController ui, int id, String trafficUrl, String title, String iconUrl)
	{
		super(ui, id, MEDIA_ID, title, iconUrl);
		this.trafficUrl = trafficUrl;
	}

	@Override
	public boolean isMatch(String id)
	{
		return MEDIA_ID.equals(id);
	}

	private TrafficHelper trafficHelper()
	{
		return audio().getTrafficHelper();
	}

	private boolean isTrafficPlaying()
	{
		AudioServiceController audio = audio();
		// Both conditions must hold, so paused or stopped traffic counts as not playing and a tap
		// loads the reports again.
		return audio.getRawAudioServiceContext() == AudioServiceController.CONTEXT_TRAFFIC && audio.isPlayingOrBuffering();
	}

	@Override
	public void playPauseWithId(String id)
	{
		if (isTrafficPlaying())
		{
			pauseOrStop();
		}
		else
		{
			resumeOrStart();
		}
	}

	/**
	 * Loads the station's traffic reports (in the background) and plays them all from the first; without reports it
	 * plays the station's traffic audio.
	 */
	@Override
	public void resumeOrStart()
	{
		// The buffering message goes out before the network fetch starts.
		onMessage(50, 50, null);
		// Read on the calling thread; the worker and the posted runnable both use this captured
		// value.
		final StationProfile profile = ui.getStationProfile();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String serviceUrl = profile == null ? null : profile.getTrafficServiceUrl();
				TrafficMaster master = null;
				if (!TextUtils.isEmpty(serviceUrl))
				{
					MirabexHttpUtils http = ui.getMirabexHttpUtils();
					// getDataSync blocks until the reports arrive, which is why it runs on the
					// AutoTraffic thread.
					master = http.getDataSync(http.setCommonDynamicParameters(serviceUrl), TrafficMaster.class, ui.getHandler());
				}
				final TrafficMaster loaded = master;
				// The helper and audio calls run back on the handler.
				ui.getHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						// profile is non-null here, because loaded is only set when a non-null
						// profile supplied the service url.
						if (loaded != null && loaded.getItems() != null && !loaded.getItems().isEmpty())
						{
							trafficHelper().setTrafficUrl(profile.getTrafficServiceUrl());
							trafficHelper().setTrafficMaster(loaded);
							play(trafficHelper().startPlayAll());
						}
						else
						{
							// Fallback order is the profile's traffic audio url, then the menu's
							// trafficUrl. If both are empty, playAudio shows the error.
							playAudio(profile == null || TextUtils.isEmpty(profile.getTrafficAudioUrl())
									? trafficUrl : profile.getTrafficAudioUrl());
						}
					}
				});
			}
		}, "AutoTraffic").start();
	}

	private void play(TrafficItem item)
	{
		// When startPlayAll gives no item, the helper's playing state is cleared and
		// playAudio(null) only shows the error.
		if (item == null)
		{
			trafficHelper().onAudioStopped();
			playAudio(null);
			return;
		}
		LogFactory.get().i(TrafficMediaItemController.class, "play traffic report " + item.getId());
		// playTraffic makes the item id the helper's current traffic id.
		audio().playTraffic(true, item.getId(), item.getAudioUrl());
	}

	private void playAudio(String url)
	{
		if (TextUtils.isEmpty(url))
		{
			LogFactory.get().w(TrafficMediaItemController.class, "no traffic report to play");
			showError();
			return;
		}
		LogFactory.get().i(TrafficMediaItemController.class, "play traffic audio " + url);
		// MEDIA_ID serves as the traffic id when a single audio url plays.
		audio().playTraffic(true, MEDIA_ID, url);
	}

	@Override
	public void pauseOrStop()
	{
		// false: stopping from the car does not restart the stream, even if traffic interrupted
		// it.
		audio().stopTraffic(false);
	}

	@Override
	public boolean supportSwitchTo(boolean next)
	{
		// Next and previous are offered only during play-all in the traffic context; the direction
		// is not checked.
		return audio().getRawAudioServiceContext() == AudioServiceController.CONTEXT_TRAFFIC && trafficHelper().isPlayAll();
	}

	@Override
	public void switchTo(boolean next)
	{
		TrafficItem item = next ? trafficHelper().getNextPlayAllItem() : trafficHelper().getPreviousPlayAllItem();
		// A null item leaves the current report playing.
		if (item != null)
		{
			audio().playTraffic(true, item.getId(), item.getAudioUrl());
		}
	}

	@Override
	protected int getErrorTitle()
	{
		return R.string.auto_error_traffic_title;
	}

	@Override
	protected DisplayInfo getDisplayInfo()
	{
		TrafficHelper helper = trafficHelper();
		TrafficItem item = helper.isPlayAll() ? helper.getCurrentPlayAllPlaying() : null;
		String subtitle = null;
		if (item != null && helper.getTrafficMaster().getItems() != null)
		{
			// The label number is 1-based: the third report in the list gives 3. An item not found
			// in the list gives 0.
			subtitle = ui.getService().getString(R.string.traffic_report_label, helper.getTrafficMaster().getItems().indexOf(item) + 1);
		}
		return new DisplayInfo(MEDIA_ID, title, subtitle, iconUrl);
	}
}
