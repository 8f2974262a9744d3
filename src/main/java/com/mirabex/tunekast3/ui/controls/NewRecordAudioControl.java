package com.mirabex.tunekast3.ui.controls;

import android.app.Activity;

import com.mirabex.tunekast3.activities.NewAudioRecorderActivity;
import com.mirabex.tunekast3.ui.UiController;

/**
 * The "record a message" button of the new player: opens the new recorder screen.
 */
public class NewRecordAudioControl extends AudioRecorderControl
{
	public static final int REQUEST_NEW_RECORD = 401;

	public NewRecordAudioControl(UiController player, int id)
	{
		super(player, id);
	}

	@Override
	protected int getRequestCode()
	{
		return REQUEST_NEW_RECORD;
	}

	@Override
	protected Class<? extends Activity> getRecorderActivity()
	{
		return NewAudioRecorderActivity.class;
	}

	@Override
	public String getName()
	{
		return "New audio recorder";
	}
}
