package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * The big play/pause icon of the car-mode player: it shows whether the audio plays and toggles it.
 */
public class CarModeIconsControl extends UiControl
{
	private ImageView playPause;

	public CarModeIconsControl(UiController player, int id)
	{
		super(player, id);
	}

	@Override
	public void initialize()
	{
		super.initialize();
		player.registerListener(this, 10, 20, 25, 30, 50);
	}

	@Override
	public void setupView(UiCalculations calculations, View view)
	{
		super.setupView(calculations, view);
		playPause = new ImageView(view.getContext());
		playPause.setScaleType(ImageView.ScaleType.FIT_CENTER);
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
		AudioServiceController audio = player.getAudioController();
		show(audio != null && player.isMyContext(audio.getRawAudioServiceContext()) && audio.isPlayingOrBuffering());
	}

	private void toggle()
	{
		AudioServiceController audio = player.getAudioController();
		if (audio == null)
		{
			return;
		}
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
		super.finalize();
		removeFromParent(playPause);
		playPause = null;
	}
}
