/*
 * Shows a station's traffic reports as a numbered list and plays them through the audio service.
 * onCreate reads the service URL from the intent and closes at once when it is empty. Otherwise it
 * wires the list, play-all and back controls, hands the URL to the injected TrafficHelper and
 * calls load. load fetches a TrafficMaster and stores a non-null result in the helper; on success,
 * error or timeout alike, show renders whatever master the helper holds at that moment. The items
 * list and the adapter's labels are rebuilt together by position, which the click handler relies
 * on.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.TrafficHelper;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * The traffic reports of the station's traffic service (extra nxt_scrn_url); a tap plays one, "play all" plays them in turn.
 */
public class TrafficActivity extends BaseActivity {
	public static final String NXT_SCRN_URL = "nxt_scrn_url";

	@Inject
	private TrafficHelper trafficHelper;

	@InjectView(R.id.traffic_back_button)
	private ImageView backButton;
	@InjectView(R.id.traffic_list)
	private ListView listView;
	@InjectView(R.id.traffic_empty_text)
	private TextView emptyText;
	@InjectView(R.id.traffic_indicator)
	private ImageView indicator;
	@InjectView(R.id.traffic_play_all_button)
	private View playAllButton;

	/**
	 * Kept parallel to the adapter: index i here is the item behind label i, so a click position
	 * maps straight to a TrafficItem.
	 */
	private final List<TrafficItem> items = new ArrayList<>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String url = getIntent().getStringExtra(NXT_SCRN_URL);
		// Without a URL there is nothing to load, so the screen finishes and returns before
		// setContentView and never touches the injected views.
		if (TextUtils.isEmpty(url)) {
			LogFactory.get().w(TrafficActivity.class, "no traffic service, closing");
			finish();
			return;
		}
		setContentView(R.layout.activity_traffic);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(items.get(position));
			}
		});
		playAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result of startPlayAll goes to play, which ignores null, so play-all does
				// nothing when the helper yields no item.
				play(trafficHelper.startPlayAll());
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		trafficHelper.setTrafficUrl(url);
		load(url);
	}

	private void load(final String url) {
		showIndicator(indicator);
		mirabexHttpUtils.getData(url, TrafficMaster.class, handlerWrapper, new DataCallback<TrafficMaster>() {
			@Override
			public void onReady(TrafficMaster master) {
				// A null result leaves the helper's earlier master in place instead of overwriting
				// it.
				if (master != null) {
					trafficHelper.setTrafficMaster(master);
				}
				show(trafficHelper.getTrafficMaster());
			}

			@Override
			public void onError(Exception ex) {
				LogFactory.get().e(TrafficActivity.class, "fail to load traffic from " + url, ex);
				show(trafficHelper.getTrafficMaster());
			}

			@Override
			public void onTimeout(SocketTimeoutException ex) {
				LogFactory.get().e(TrafficActivity.class, "timeout loading traffic from " + url, ex);
				show(trafficHelper.getTrafficMaster());
			}
		});
	}

	private void show(TrafficMaster master) {
		hideIndicator(indicator);
		items.clear();
		if (master.getItems() != null) {
			items.addAll(master.getItems());
		}
		adapter.clear();
		for (int i = 0; i < items.size(); i++) {
			// Labels carry only the 1-based index, so three items become report labels 1, 2 and 3,
			// formatted from the string resource.
			adapter.add(getString(R.string.traffic_report_label, i + 1));
		}
		// The empty text and the play-all button both follow the item count: an empty list shows
		// the hint and disables play-all.
		emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		playAllButton.setEnabled(!items.isEmpty());
	}

	private void play(TrafficItem item) {
		if (item == null) {
			return;
		}
		// Whether live radio pauses comes from the user's preferences through TrafficHelper; the
		// item's id and audio URL go to the audio service.
		audioServiceController.playTraffic(TrafficHelper.isPauseLiveRadio(preferences), item.getId(), item.getAudioUrl());
	}
}
