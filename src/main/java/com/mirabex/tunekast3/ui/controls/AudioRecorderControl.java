/*
 * Adds a record button to the radio player's button row when the player supports audio recording.
 * A tap starts the recorder activity for a result, passing the station profile's audio message
 * duration and upload url. The recorderVisible flag keeps a second recorder from opening: it is
 * set just before the activity starts and cleared when handleMedia or cancelHandleMedia sees this
 * control's request code, or when cancelRecordAudio closes the recorder. Subclasses swap the
 * request code and recorder activity through getRequestCode and getRecorderActivity, so every
 * check here goes through those methods and never the constant.
 */
package com.mirabex.tunekast3.ui.controls;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.AudioRecorderActivity;
import com.mirabex.tunekast3.activities.NewAudioRecorderActivity;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * The radio player's "record a message" button: opens the recorder for the station's audio messages and follows it
 * until it returns its result.
 */
public class AudioRecorderControl extends UiControl
{
	/**
	 * Request code for startActivityForResult; the result handlers ignore any other code.
	 */
	public static final int REQUEST_RECORD = 400;

	private ImageView button;
	/**
	 * True from the moment the recorder is started until a matching result, a cancel, or
	 * cancelRecordAudio.
	 */
	private boolean recorderVisible;

	public AudioRecorderControl(UiController player, int id)
	{
		super(player, id);
	}

	/**
	 * Subclasses override this so that several recorder buttons can tell their results apart; for
	 * example, NewRecordAudioControl answers 401 here, so a 400 result leaves its flag alone.
	 */
	protected int getRequestCode()
	{
		return REQUEST_RECORD;
	}

	protected Class<? extends Activity> getRecorderActivity()
	{
		return AudioRecorderActivity.class;
	}

	@Override
	public void setupView(UiCalculations calculations, View view)
	{
		super.setupView(calculations, view);
		NewRadioPlayer radio = (NewRadioPlayer) player;
		ViewGroup buttons = (ViewGroup) view.findViewById(R.id.player_buttons_layout);
		// Without the row or recording support no button is created and button stays null, and
		// that null is what listUsedViews then reports.
		if (buttons == null || !radio.isSupportAudioRecording())
		{
			return;
		}
		button = new ImageView(view.getContext());
		button.setImageResource(R.drawable.tk8_record_mic_button);
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		buttons.addView(button);
		// The size comes from the shared calculations under the recording button size id, applied
		// after the button is in the row.
		calculations.setup(R.id.recording_button_size_id, button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openRecorder();
			}
		});
	}

	private void openRecorder()
	{
		NewRadioPlayer radio = (NewRadioPlayer) player;
		Activity activity = radio.getActivity();
		// Nothing happens without an activity or while a recorder is already open, so a double tap
		// starts only one recorder.
		if (activity == null || recorderVisible)
		{
			return;
		}
		StationProfile profile = radio.getStationProfile();
		Intent intent = new Intent(activity, getRecorderActivity());
		// The duration is put as a long, so the recorder has to read this extra as a long.
		intent.putExtra(NewAudioRecorderActivity.SHARED_MAX_RECORD_DURATION, (long) profile.getAudioMessageDuration());
		intent.putExtra(NewAudioRecorderActivity.UPLOAD_MESSAGE_URL, profile.getAudioMessageUrl());
		// The flag is set before the start so that a tap arriving in the meantime is turned away
		// by the check above.
		recorderVisible = true;
		activity.startActivityForResult(intent, getRequestCode());
		LogFactory.get().i(AudioRecorderControl.class, "Recorder opened (" + getRequestCode() + ")");
	}

	public boolean isRecorderVisible()
	{
		return recorderVisible;
	}

	/**
	 * The recorder returned a result.
	 */
	public void handleMedia(int typeId, Intent data)
	{
		// Only a result for this control's own request code clears the flag.
		if (typeId == getRequestCode())
		{
			recorderVisible = false;
			LogFactory.get().i(AudioRecorderControl.class, "Recorder finished with a message");
		}
	}

	/**
	 * The recorder was left without a result.
	 */
	public void cancelHandleMedia(int typeId)
	{
		if (typeId == getRequestCode())
		{
			recorderVisible = false;
			LogFactory.get().i(AudioRecorderControl.class, "Recorder cancelled");
		}
	}

	public void cancelRecordAudio()
	{
		// finishActivity is sent only while this control thinks its recorder is open, and the flag
		// is cleared even when no activity is left to finish it.
		if (recorderVisible)
		{
			recorderVisible = false;
			Activity activity = ((NewRadioPlayer) player).getActivity();
			if (activity != null)
			{
				activity.finishActivity(getRequestCode());
			}
		}
	}

	@Override
	public HashMap<String, View> listUsedViews()
	{
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("button", button);
		return views;
	}

	@Override
	public String getName()
	{
		return "Audio recorder";
	}
}
