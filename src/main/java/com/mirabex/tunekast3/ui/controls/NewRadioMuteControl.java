/*
 * Binds a mute button in the player's layout and creates one among the player's buttons when the
 * layout has none. A tap switches the audio controller's volume between 0 and a remembered level.
 * Muted simply means a volume of 0, so on event 301 the icon is read again from the current
 * volume, including changes made elsewhere.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Mutes and unmutes the stream of the radio player, restoring the volume it had.
 */
public class NewRadioMuteControl extends UiControl
{
	private View layout;
	private ImageView button;
	/**
	 * The last non-zero volume seen when muting. It is kept after unmuting and used again on the
	 * next unmute.
	 */
	private int volumeBeforeMute;

	public NewRadioMuteControl(UiController player, int id)
	{
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations calculations, View view)
	{
		super.setupView(calculations, view);
		layout = view.findViewById(R.id.player_mute_layout);
		button = (ImageView) view.findViewById(R.id.player_mute_image_view);
		if (button == null)
		{
			// the main screen's player has no mute button of its own: it goes with the player's buttons
			ViewGroup buttons = (ViewGroup) view.findViewById(R.id.player_buttons_layout);
			if (buttons == null)
			{
				LogFactory.get().w(NewRadioMuteControl.class, "No place for the mute button in the player");
				// With neither place available, the control stays unbound: no listener is set and
				// showState has no button to update.
				return;
			}
			button = new ImageView(view.getContext());
			button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			buttons.addView(button);
		}
		if (layout == null)
		{
			// When there is no separate layout, the button takes its place, so the listener and
			// the visibility change both land on the button.
			layout = button;
		}
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleMute();
			}
		};
		layout.setOnClickListener(listener);
		button.setOnClickListener(listener);
		layout.setVisibility(View.VISIBLE);
		calculations.setup(R.id.ui_main_player_button_size_little_bit_larger, button);
		showState();
	}

	private boolean isMuted()
	{
		AudioServiceController audio = player.getAudioController();
		// With no audio controller, the player counts as not muted.
		return audio != null && audio.getVolume() == 0;
	}

	/**
	 * Synchronized on the control, so concurrent toggles do not interleave reading and writing the
	 * volume.
	 */
	private synchronized void toggleMute()
	{
		AudioServiceController audio = player.getAudioController();
		if (audio == null)
		{
			return;
		}
		int volume = audio.getVolume();
		if (volume > 0)
		{
			volumeBeforeMute = volume;
			audio.setVolume(0);
			LogFactory.get().i(NewRadioMuteControl.class, "Muted, volume was " + volume);
		}
		else
		{
			// If no volume was remembered, half the maximum is used, but at least 1: a maximum of
			// 15 gives 7, and a maximum of 1 gives 1.
			int restore = volumeBeforeMute > 0 ? volumeBeforeMute : Math.max(1, audio.getMaxVolume() / 2);
			audio.setVolume(restore);
			LogFactory.get().i(NewRadioMuteControl.class, "Unmuted to " + restore);
		}
		showState();
	}

	private void showState()
	{
		if (button != null)
		{
			button.setImageResource(isMuted() ? R.drawable.mute_button_selector : R.drawable.speaker_button_selector);
		}
	}

	@Override
	public void onMessage(int category, int what, Bundle data)
	{
		// the volume may have been changed outside the app while the screen was paused
		if (what == 301)
		{
			showState();
		}
	}

	@Override
	public HashMap<String, View> listUsedViews()
	{
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("layout", layout);
		views.put("button", button);
		return views;
	}

	@Override
	public String getName()
	{
		return "Mute control";
	}
}
