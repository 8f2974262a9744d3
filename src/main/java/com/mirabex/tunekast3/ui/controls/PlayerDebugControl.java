/*
 * Puts a long-click listener on the player's text area that logs a one-line summary. The summary
 * holds the player class, the audio service's raw context and state, the episode position and
 * duration, and the name and id of each control. Without that view, nothing is bound.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * For testing: a long press on the player's texts logs the state of the audio service and the player's controls.
 */
public class PlayerDebugControl extends UiControl
{
	private View target;

	public PlayerDebugControl(UiController player, int id)
	{
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations calculations, View view)
	{
		super.setupView(calculations, view);
		target = view.findViewById(R.id.player_text_layout);
		if (target == null)
		{
			return;
		}
		target.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				LogFactory.get().i(PlayerDebugControl.class, describe());
				// Returning true consumes the long press, so no normal click follows.
				return true;
			}
		});
	}

	String describe()
	{
		// The result reads like "Player X: context 2, state 1, position 1000/60000, controls Mute
		// control (3) ". The audio part is left out when there is no audio controller.
		StringBuilder sb = new StringBuilder("Player ").append(player.getClass().getSimpleName());
		AudioServiceController audio = player.getAudioController();
		if (audio != null)
		{
			sb.append(": context ").append(audio.getRawAudioServiceContext())
					.append(", state ").append(audio.getRawAudioServiceState())
					.append(", position ").append(audio.getEpisodePosition())
					.append("/").append(audio.getEpisodeDuration());
		}
		sb.append(", controls ");
		for (UiControl control : player.getControls().values())
		{
			sb.append(control.getName()).append(" (").append(control.getId()).append(") ");
		}
		return sb.toString();
	}

	@Override
	public HashMap<String, View> listUsedViews()
	{
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("target", target);
		return views;
	}

	@Override
	public String getName()
	{
		return "Player debug";
	}
}
