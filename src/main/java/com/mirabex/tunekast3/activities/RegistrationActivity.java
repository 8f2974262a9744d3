/*
 * Builds a form from a JSON asset, one EditText per named field, and returns the entered values to
 * the caller. onCreate loads the config, fills the fields list and wires the buttons. submit walks
 * that list in order and stops at the first empty required field; otherwise it finishes with
 * RESULT_OK and the values as a JSON string. Skip, back, and a missing or unreadable form all
 * finish with RESULT_CANCELED.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * The user registration form described by an asset (extra EXTRA_PATH_TO_REGISTRATION_CONFIG):
 * {"title": "...", "fields": [{"name": "email", "label": "Email", "required": true}, ...]}.
 * Answers RESULT_OK with SHARED_REGISTRATION_DATA (the values as a JSON object by field name), or RESULT_CANCELED when skipped.
 */
public class RegistrationActivity extends BaseActivity {
	public static final String EXTRA_PATH_TO_REGISTRATION_CONFIG = "EXTRA_PATH_TO_REGISTRATION_CONFIG";
	public static final String SHARED_REGISTRATION_DATA = "SHARED_REGISTRATION_DATA";

	@InjectView(R.id.registration_title)
	private TextView titleView;
	@InjectView(R.id.registration_fields)
	private LinearLayout fieldsLayout;
	@InjectView(R.id.registration_error)
	private TextView errorView;
	@InjectView(R.id.registration_continue_button)
	private Button continueButton;
	@InjectView(R.id.registration_skip_button)
	private Button skipButton;

	/**
	 * Filled once in onCreate in the config's order; submit checks and reads the fields in this
	 * same order.
	 */
	private final List<Field> fields = new ArrayList<>();

	private static class Field {
		String name;
		boolean required;
		EditText input;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JSONObject config = loadConfig(getIntent().getStringExtra(EXTRA_PATH_TO_REGISTRATION_CONFIG));
		// Closing before setContentView means the injected views are never touched when there is
		// no form.
		if (config == null || config.optJSONArray("fields") == null) {
			LogFactory.get().w(RegistrationActivity.class, "no registration form, closing");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setContentView(R.layout.activity_registration);
		titleView.setText(config.optString("title"));
		JSONArray array = config.optJSONArray("fields");
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			// Entries that are not objects or have no name are skipped, so they appear neither in
			// the form nor in the result.
			if (json == null || TextUtils.isEmpty(json.optString("name"))) {
				continue;
			}
			Field field = new Field();
			field.name = json.optString("name");
			field.required = json.optBoolean("required", false);
			field.input = new EditText(this);
			String label = json.optString("label", field.name);
			// A required field's hint gets the required marker, e.g. label Email becomes "Email ("
			// plus the marker plus ")"; without a label the field name is shown.
			field.input.setHint(field.required ? label + " (" + getString(R.string.user_info_required) + ")" : label);
			fieldsLayout.addView(field.input);
			fields.add(field);
		}
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Returns null for an empty path, an unreadable asset or text that is not a JSON object; the
	 * caller treats every null the same.
	 */
	private JSONObject loadConfig(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		String text = MirabexHttpUtils.loadStringFromFileInAssets(this, path);
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException ex) {
			LogFactory.get().e(RegistrationActivity.class, "bad registration form " + path, ex);
			return null;
		}
	}

	private void submit() {
		JSONObject data = new JSONObject();
		for (Field field : fields) {
			// Values are trimmed, so input of only spaces counts as empty for a required field.
			String value = field.input.getText().toString().trim();
			if (field.required && value.isEmpty()) {
				// The error shows the offending field's hint, marker included, and focus moves
				// there; nothing is returned until every required field is filled.
				errorView.setText(field.input.getHint());
				errorView.setVisibility(View.VISIBLE);
				field.input.requestFocus();
				return;
			}
			try {
				// Optional empty fields are still sent as empty strings; a name used twice keeps
				// the later field's value.
				data.put(field.name, value);
			} catch (JSONException ex) {
				LogFactory.get().e(RegistrationActivity.class, "fail to keep " + field.name, ex);
			}
		}
		Intent result = new Intent();
		result.putExtra(SHARED_REGISTRATION_DATA, data.toString());
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
