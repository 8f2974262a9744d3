/*
 * Fetches every feed URL given in the intent at once and merges their items into one list. After
 * the last feed answers, it sorts the list newest first and cuts it to the headline limit.
 * pendingFeeds counts outstanding requests; each callback, success or failure, calls onFeedDone
 * once. Only the call that brings the count to zero sorts, trims, hides the indicator and decides
 * the empty text. Tapping an item with a link opens it in WebContentActivity.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MirabexAppUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * The headlines of one or more RSS feeds (extra SHARED_RSS_URL, feeds separated by new lines), newest first.
 */
public class RssActivity extends BaseActivity {
	public static final String SHARED_RSS_URL = "SHARED_RSS_URL";
	public static final String SHARED_RSS_TITLE = "SHARED_RSS_TITLE";
	public static final String SHARED_RSS_STATION_NAME = "SHARED_RSS_STATION_NAME";
	public static final String SHARED_RSS_HEADLINES = "SHARED_RSS_HEADLINES";
	public static final String SHARED_RSS_FOLLOW_US_URL = "SHARED_RSS_FOLLOW_US_URL";
	/**
	 * Headline limit when the intent gives none; a value of zero or less turns trimming off.
	 */
	public static final int DEFAULT_HEADLINES = 20;

	@InjectView(R.id.rss_header_title)
	private TextView headerTitle;
	@InjectView(R.id.rss_back_button)
	private ImageView backButton;
	@InjectView(R.id.rss_list)
	private ListView listView;
	@InjectView(R.id.rss_empty_text)
	private TextView emptyText;
	@InjectView(R.id.rss_indicator)
	private ImageView indicator;
	@InjectView(R.id.rss_follow_us_button)
	private View followUsButton;

	private final List<RssItem> items = new ArrayList<>();
	private ArrayAdapter<RssItem> adapter;
	/**
	 * Maximum number of items kept after the final sort.
	 */
	private int headlines;
	/**
	 * Requests still outstanding; set to the feed count before any request is made.
	 */
	private int pendingFeeds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> feeds = splitFeeds(getIntent().getStringExtra(SHARED_RSS_URL));
		// Without a usable URL the screen closes before setContentView.
		if (feeds.isEmpty()) {
			LogFactory.get().w(RssActivity.class, "no feed to show, closing");
			finish();
			return;
		}
		setContentView(R.layout.activity_rss);
		String title = getIntent().getStringExtra(SHARED_RSS_TITLE);
		// The station name stands in when no title is passed.
		headerTitle.setText(TextUtils.isEmpty(title) ? getIntent().getStringExtra(SHARED_RSS_STATION_NAME) : title);
		headlines = getIntent().getIntExtra(SHARED_RSS_HEADLINES, DEFAULT_HEADLINES);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setupFollowUs(getIntent().getStringExtra(SHARED_RSS_FOLLOW_US_URL));
		// Two-line rows: the title on top and getsPubDate's text below.
		adapter = new ArrayAdapter<RssItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				RssItem item = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
				((TextView) view.findViewById(android.R.id.text2)).setText(item.getsPubDate());
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openItem(items.get(position));
			}
		});
		loadFeeds(feeds);
	}

	/**
	 * Splits on new lines, trims and drops blanks: "a\n\n b " gives [a, b]. Null gives an empty
	 * list.
	 */
	static List<String> splitFeeds(String urls) {
		List<String> feeds = new ArrayList<>();
		if (urls != null) {
			for (String url : urls.split("\n")) {
				if (!TextUtils.isEmpty(url.trim())) {
					feeds.add(url.trim());
				}
			}
		}
		return feeds;
	}

	private void setupFollowUs(final String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		followUsButton.setVisibility(View.VISIBLE);
		followUsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MirabexAppUtils.openBrowser(RssActivity.this, url);
			}
		});
	}

	private void loadFeeds(List<String> feeds) {
		showIndicator(indicator);
		// Set before the loop, so a callback that answers early cannot bring the count to zero
		// while other feeds are still to be requested.
		pendingFeeds = feeds.size();
		for (final String url : feeds) {
			mirabexHttpUtils.getData(url, RssChannel.class, handlerWrapper, new DataCallback<RssChannel>() {
				@Override
				public void onReady(RssChannel channel) {
					if (channel != null && channel.getItems() != null) {
						// Items show as they arrive, unsorted, until the final pass in onFeedDone.
						items.addAll(channel.getItems());
						adapter.notifyDataSetChanged();
					}
					onFeedDone();
				}

				@Override
				public void onError(Exception ex) {
					LogFactory.get().e(RssActivity.class, "fail to load feed " + url, ex);
					onFeedDone();
				}

				@Override
				public void onTimeout(SocketTimeoutException ex) {
					LogFactory.get().e(RssActivity.class, "timeout loading feed " + url, ex);
					onFeedDone();
				}
			});
		}
	}

	private void onFeedDone() {
		// Every call but the last only decrements; with three feeds, the third answer, whichever
		// feed it comes from, runs the rest.
		if (--pendingFeeds > 0) {
			return;
		}
		Collections.sort(items, new Comparator<RssItem>() {
			@Override
			public int compare(RssItem a, RssItem b) {
				// Items without a date go after all dated ones: a null and b dated returns 1,
				// placing a later; two nulls compare equal.
				if (a.getPubDate() == null || b.getPubDate() == null) {
					return a.getPubDate() == null ? (b.getPubDate() == null ? 0 : 1) : -1;
				}
				// Comparing b to a reverses the order, so the newest date comes first.
				return b.getPubDate().compareTo(a.getPubDate());
			}
		});
		// Removes from the end, so the oldest items go: 45 items with a limit of 20 keeps the 20
		// newest.
		while (headlines > 0 && items.size() > headlines) {
			items.remove(items.size() - 1);
		}
		hideIndicator(indicator);
		emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	private void openItem(RssItem item) {
		// Items without a link do nothing when tapped.
		if (TextUtils.isEmpty(item.getLink())) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, WebContentActivity.class);
		intent.setPackage(getPackageName());
		intent.putExtra(BaseWebActivity.CONTENT_URL, item.getLink());
		intent.putExtra(BaseWebActivity.CONTENT_TITLE, item.getTitle());
		MirabexAppUtils.openActivity(this, WebContentActivity.class, intent);
	}
}
