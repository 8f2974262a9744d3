/*
 * Builds three icons in the car-mode player view. Play/pause is a centred square a third of the
 * screen width, with weather and traffic icons half that size on the left and right edges. The
 * play/pause image is set from the audio controller at setup, then switched by player messages:
 * 10, 25 and 50 show the pause image, 20 and 30 the play image. A tap on it pauses or starts audio
 * through the audio controller. The side icons send a local broadcast carrying a menu item name,
 * an event, a title and, for weather, the station's weather url.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

import roboguice.RoboGuice;

/**
 * The big icons of the car-mode player: play/pause (it shows whether the audio plays and toggles it), weather and
 * traffic (they open the station's weather and traffic reports as the menu does).
 */
public class CarModeIconsControl extends UiControl
{
	private ImageView playPause;
	private ImageView weather;
	private ImageView traffic;

	public CarModeIconsControl(UiController player, int id)
	{
		super(player, id);
	}

	@Override
	public void initialize()
	{
		super.initialize();
		// Each code registered here needs a case in onMessage to have any effect on the icon.
		player.registerListener(this, 10, 20, 25, 30, 50);
	}

	@Override
	public void setupView(UiCalculations calculations, View view)
	{
		super.setupView(calculations, view);
		playPause = new ImageView(view.getContext());
		playPause.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Integer division, so a width under 3 gives 0, and play/pause then falls back to
		// WRAP_CONTENT in both directions.
		int size = calculations.getScreenWidth() / 3;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size > 0 ? size
				: ViewGroup.LayoutParams.WRAP_CONTENT, size > 0 ? size : ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		((ViewGroup) view).addView(playPause, lp);
		playPause.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggle();
			}
		});
		weather = addIcon(view, R.drawable.tk8_weather_icon, size / 2, RelativeLayout.ALIGN_PARENT_LEFT);
		weather.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The url is read from the injected DataManager's station profile at tap time, so
				// a profile changed after setup is picked up.
				String url = RoboGuice.getInjector(v.getContext()).getInstance(DataManager.class).getStationProfile().getWeatherUrl();
				openMenuItem(v, MenuActions.WEATHER_MENU_NAME, MenuActions.EVENT_WEATHER, R.string.weather_title, url);
			}
		});
		traffic = addIcon(view, R.drawable.tk8_traffic_icon, size / 2, RelativeLayout.ALIGN_PARENT_RIGHT);
		traffic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openMenuItem(v, MenuActions.TRAFFIC_NAME, MenuActions.EVENT_TRAFFIC, R.string.traffic_title, null);
			}
		});
		AudioServiceController audio = player.getAudioController();
		// The first image is pause only if an audio controller exists, its service context belongs
		// to this player, and it is playing or buffering; otherwise it is play.
		show(audio != null && player.isMyContext(audio.getRawAudioServiceContext()) && audio.isPlayingOrBuffering());
	}

	private static ImageView addIcon(View view, int image, int size, int side)
	{
		ImageView icon = new ImageView(view.getContext());
		icon.setImageResource(image);
		// Each side is at least 1 px; e.g. a 720 px width gives 240 for play/pause and 120 for
		// these icons.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Math.max(size, 1), Math.max(size, 1));
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(side);
		((ViewGroup) view).addView(icon, lp);
		return icon;
	}

	private static void openMenuItem(View v, String name, String event, int title, String url)
	{
		Intent intent = new Intent("com.mirabex.WKIMFM.menuItemClicked");
		intent.putExtra("com.mirabex.WKIMFM.USE_NAME", true);
		intent.putExtra("com.mirabex.WKIMFM.menuItemExtras", name);
		intent.putExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", event);
		// The title resource is turned into text with the tapped view's context before sending.
		intent.putExtra("nxt_scrn_title", v.getContext().getString(title));
		intent.putExtra("nxt_scrn_url", url);
		LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
	}

	private void toggle()
	{
		AudioServiceController audio = player.getAudioController();
		if (audio == null)
		{
			return;
		}
		// Category 25 always takes the episode path: pausing uses pauseEpisode and starting uses
		// runNextPlay. Other categories pause an episode only when isEpisode is true, and start
		// with playRadio.
		boolean podcastStation = player.getCategory() == 25;
		if (audio.isPlayingOrBuffering())
		{
			if (podcastStation || audio.isEpisode())
			{
				audio.pauseEpisode();
			}
			else
			{
				audio.pauseRadio();
			}
			LogFactory.get().i(CarModeIconsControl.class, "Pause");
		}
		else
		{
			if (podcastStation)
			{
				audio.runNextPlay();
			}
			else
			{
				audio.playRadio();
			}
			LogFactory.get().i(CarModeIconsControl.class, "Play");
		}
	}

	@Override
	public void onMessage(int category, int what, Bundle data)
	{
		// Codes without a case leave the icon as it is.
		switch (what)
		{
			case 10:
			case 25:
			case 50:
				show(true);
				break;
			case 20:
			case 30:
				show(false);
				break;
		}
	}

	private void show(boolean playing)
	{
		// Messages can arrive before setupView or after finalize has cleared playPause; then they
		// change nothing.
		if (playPause != null)
		{
			playPause.setImageResource(playing ? R.drawable.tk8_pause : R.drawable.tk8_play);
		}
	}

	@Override
	public HashMap<String, View> listUsedViews()
	{
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("playPause", playPause);
		views.put("weather", weather);
		views.put("traffic", traffic);
		return views;
	}

	@Override
	public String getName()
	{
		return "Car mode icons";
	}

	@Override
	public void finalize()
	{
		// Detaches all three icons from the view; playPause is nulled because show checks it.
		super.finalize();
		removeFromParent(playPause);
		removeFromParent(weather);
		removeFromParent(traffic);
		playPause = null;
	}
}
