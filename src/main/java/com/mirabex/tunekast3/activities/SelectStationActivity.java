/*
 * Lists the stations handed over in a SelectMultistationParameters extra and returns the picked
 * station's id to the caller. A tap reads the row's ViewHolder from the clicked view's tag and
 * finishes with RESULT_SELECTED and EXTRA_ID. Back, the back button and a missing extra all finish
 * with RESULT_BACK. atlasCache is given to the adapter, activated in onResume and cancelAll is
 * called on it in onPause.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;
import com.mirabex.tunekast3.utils.StationListAdapter;

import roboguice.inject.InjectView;

/**
 * The stations of a genre or a city (extra SelectMultistationParameters, titled by extra name); the chosen station's id goes
 * back to MultistationActivity.
 */
public class SelectStationActivity extends BaseActivity {

	@Inject
	private AtlasCache atlasCache;

	@InjectView(R.id.select_station_title)
	private TextView titleView;
	@InjectView(R.id.select_station_back_button)
	private ImageView backButton;
	@InjectView(R.id.select_station_list)
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra is keyed by the class's simple name.
		SelectMultistationParameters parameters = (SelectMultistationParameters) getIntent()
				.getSerializableExtra(SelectMultistationParameters.class.getSimpleName());
		if (parameters == null) {
			LogFactory.get().w(SelectStationActivity.class, "no stations to choose from, closing");
			setResult(MultistationActivity.ActivityResults.RESULT_BACK);
			finish();
			return;
		}
		setContentView(R.layout.activity_select_station);
		titleView.setText(getIntent().getStringExtra("name"));
		StationListAdapter adapter = new StationListAdapter(this, R.layout.select_station_item, parameters.getItems());
		adapter.setProperties(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StationListAdapter.ViewHolder holder = (StationListAdapter.ViewHolder) v.getTag();
				// A view without a holder, or a row without an id, ignores the tap.
				if (holder != null && holder.id != null) {
					select(holder.id);
				}
			}
		}, atlasCache);
		listView.setAdapter(adapter);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routed through onBackPressed so both back paths set RESULT_BACK.
				onBackPressed();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// activate here and cancelAll in onPause bracket the time the screen is in front.
		atlasCache.activate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		atlasCache.cancelAll();
	}

	private void select(String stationId) {
		LogFactory.get().i(SelectStationActivity.class, "station chosen: " + stationId);
		Intent data = new Intent();
		data.putExtra(MultistationActivity.ActivityResults.EXTRA_ID, stationId);
		setResult(MultistationActivity.ActivityResults.RESULT_SELECTED, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(MultistationActivity.ActivityResults.RESULT_BACK);
		super.onBackPressed();
	}
}
