/*
 * Turns a layout area of the player into a share button that opens the episode activity's share
 * menu. setupView finds the area, adds an icon when the area is an empty group, attaches the click
 * listener and shows it; listUsedViews reports the area and the icon.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.ImageView;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Opens the share sheet for the player's episode.
 */
public class PodcastPlayerShareButton extends UiControl
{
	private View layout;
	private ImageView icon;

	public PodcastPlayerShareButton(UiController player, int id)
	{
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations calculations, View view)
	{
		super.setupView(calculations, view);
		layout = view.findViewById(R.id.player_share_layout);
		// When the layout is missing, both fields stay null and listUsedViews reports them as
		// null.
		if (layout == null)
		{
			LogFactory.get().w(PodcastPlayerShareButton.class, "No share button in the player");
			return;
		}
		// The icon is created only for an empty group, so with an existing child, icon stays null.
		if (layout instanceof android.view.ViewGroup && ((android.view.ViewGroup) layout).getChildCount() == 0)
		{
			icon = new ImageView(view.getContext());
			icon.setImageResource(R.drawable.tk8_share);
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			((android.view.ViewGroup) layout).addView(icon);
		}
		layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EpisodeActivity activity = ((PodcastPlayer) player).getEpisodeActivity();
				// The share menu opens only while the player is attached to an activity and holds
				// a download item; otherwise the tap is ignored.
				if (activity != null && ((PodcastPlayer) player).getDownloadItem() != null)
				{
					activity.openShareMenu();
				}
			}
		});
		// The area is made visible only after its listener is attached.
		layout.setVisibility(View.VISIBLE);
	}

	@Override
	public HashMap<String, View> listUsedViews()
	{
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("layout", layout);
		views.put("icon", icon);
		return views;
	}

	@Override
	public String getName()
	{
		return "Episode share";
	}
}
