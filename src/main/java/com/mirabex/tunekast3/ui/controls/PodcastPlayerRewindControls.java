/*
 * Wires two tap areas of the player layout to fixed-step seeks backwards and forwards. setupView
 * finds the views and attaches their listeners, and each tap calls seekBy with a signed step.
 * seekBy reads the position and duration from the audio controller, clamps the target, and hands
 * it to the control registered under SEEK_CONTROLS. listUsedViews reports both views, and either
 * may be null when the layout lacks it.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Rewinds and fast-forwards the episode: a tap on the elapsed time goes back, a tap on the remaining time goes
 * forward, by {@link #STEP_MS}.
 */
public class PodcastPlayerRewindControls extends UiControl
{
	/**
	 * The step is in milliseconds and is subtracted for rewind and added for forward.
	 */
	public static final int STEP_MS = 15000;

	private View rewind;
	private View forward;

	public PodcastPlayerRewindControls(UiController player, int id)
	{
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations calculations, View view)
	{
		super.setupView(calculations, view);
		rewind = view.findViewById(R.id.player_left_seek_layout);
		forward = view.findViewById(R.id.player_right_seek_layout);
		// Each view is optional, and a missing one simply gets no listener.
		if (rewind != null)
		{
			rewind.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					seekBy(-STEP_MS);
				}
			});
		}
		if (forward != null)
		{
			forward.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					seekBy(STEP_MS);
				}
			});
		}
	}

	private void seekBy(int offset)
	{
		AudioServiceController audio = player.getAudioController();
		// Nothing happens without an audio controller or a current episode; the cast requires the
		// controller to be a PodcastPlayer.
		if (audio == null || !((PodcastPlayer) player).whetherAnCurrentEpisodeToPlayer())
		{
			return;
		}
		int duration = audio.getEpisodeDuration();
		// The lower bound is zero: at 10000 ms, a rewind gives -5000 and is clamped to 0.
		int target = Math.max(0, audio.getEpisodePosition() + offset);
		if (duration > 0)
		{
			// With a 600000 ms duration at 590000 ms, a forward step gives 605000, which is
			// clamped to 599999. A duration of 0 or less only applies the lower bound.
			target = Math.min(target, duration - 1);
		}
		LogFactory.get().i(PodcastPlayerRewindControls.class, "Seek by " + offset + " to " + target);
		// The seek goes through the seek control, and if none is registered the tap has no effect.
		PodcastPlayerSeekControl seek = (PodcastPlayerSeekControl) player.getControl(PodcastPlayer.Controls.SEEK_CONTROLS);
		if (seek != null)
		{
			seek.tryToSeekOn(target);
		}
	}

	@Override
	public HashMap<String, View> listUsedViews()
	{
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("rewind", rewind);
		views.put("forward", forward);
		return views;
	}

	@Override
	public String getName()
	{
		return "Episode rewind";
	}
}
