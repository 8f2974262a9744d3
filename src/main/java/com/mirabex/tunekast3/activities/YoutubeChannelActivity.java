/*
 * Lists the videos of a YouTube channel and opens a tapped one in YoutubeEpisodeActivity. onCreate
 * takes the channel id from the test-channel preference when one is stored and from the intent
 * otherwise, then builds the feed URL and calls load. load fetches and parses the feed on a
 * background thread and posts show back through handlerWrapper. show keeps only entries whose link
 * carries a video id and fills the videos list and the adapter's titles side by side, so a click
 * position picks the matching entry.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.parsers.RssChannelParser;
import com.mirabex.tunekast3.utils.MirabexAppUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

/**
 * The videos of a YouTube channel (extra nxt_scrn_url: the channel id), from the channel's feed; a tap plays one.
 */
public class YoutubeChannelActivity extends BaseActivity {
	public static final String SHARED_YOUTUBE_DEVELOPER_KEY = "SHARED_YOUTUBE_DEVELOPER_KEY";
	public static final String SHARED_YOUTUBE_TEST_CHANNEL = "SHARED_YOUTUBE_TEST_CHANNEL";
	public static final String CHANNEL_FEED_URL = "http://www.youtube.com/feeds/videos.xml?channel_id=";
	public static final int MAX_VIDEOS = 50;
	/**
	 * Finds an id in the path: youtube.com/channel/UCabc_1-x gives UCabc_1-x. The id ends at the
	 * first character that is not a letter, digit, _ or -.
	 */
	private static final Pattern CHANNEL_IN_PATH = Pattern.compile("youtube\\.com/channel/([A-Za-z0-9_-]+)");
	/**
	 * Finds channel_id as a query parameter of any youtube.com URL:
	 * youtube.com/feeds/videos.xml?channel_id=UCx gives UCx.
	 */
	private static final Pattern CHANNEL_IN_QUERY = Pattern.compile("youtube\\.com/.*[?&]channel_id=([A-Za-z0-9_-]+)");
	/**
	 * Takes v from a watch link: watch?v=abc123&t=5 gives abc123.
	 */
	private static final Pattern VIDEO_IN_LINK = Pattern.compile("[?&]v=([A-Za-z0-9_-]+)");

	@InjectView(R.id.youtube_channel_header_title)
	private TextView headerTitle;
	@InjectView(R.id.youtube_channel_back_button)
	private ImageView backButton;
	@InjectView(R.id.youtube_channel_list)
	private ListView listView;
	@InjectView(R.id.youtube_channel_empty_text)
	private TextView emptyText;
	@InjectView(R.id.youtube_channel_indicator)
	private ImageView indicator;

	private final List<RssItem> videos = new ArrayList<>();
	private ArrayAdapter<String> adapter;

	public static void storeYoutubeDeveloperKey(Context context, String key) {
		// commit writes synchronously, so the value is stored when this returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_YOUTUBE_DEVELOPER_KEY, key).commit();
	}

	public static String loadYoutubeDeveloperKey(Context context) {
		// An empty string means no key is stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_YOUTUBE_DEVELOPER_KEY, "");
	}

	/**
	 * A channel that replaces every channel of the menu while testing.
	 */
	public static void storeYoutubeTestChannel(Context context, String channelId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_YOUTUBE_TEST_CHANNEL, channelId).commit();
	}

	/**
	 * @return the channel id of a YouTube channel URL (/channel/ID or channel_id=ID), or null for any other URL
	 */
	public static String getChannelId(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		// The path form is tried first, so a URL that matches both forms yields the path id.
		Matcher matcher = CHANNEL_IN_PATH.matcher(url);
		if (matcher.find()) {
			return matcher.group(1);
		}
		matcher = CHANNEL_IN_QUERY.matcher(url);
		return matcher.find() ? matcher.group(1) : null;
	}

	static String getVideoId(RssItem item) {
		if (item.getLink() != null) {
			Matcher matcher = VIDEO_IN_LINK.matcher(item.getLink());
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A stored test channel wins over the id in the intent.
		String channelId = PreferenceManager.getDefaultSharedPreferences(this).getString(SHARED_YOUTUBE_TEST_CHANNEL, "");
		if (TextUtils.isEmpty(channelId)) {
			channelId = getIntent().getStringExtra("nxt_scrn_url");
		}
		if (TextUtils.isEmpty(channelId)) {
			LogFactory.get().w(YoutubeChannelActivity.class, "no channel to show, closing");
			finish();
			return;
		}
		setContentView(R.layout.activity_youtube_channel);
		headerTitle.setText(getIntent().getStringExtra("nxt_scrn_title"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(videos.get(position));
			}
		});
		load(CHANNEL_FEED_URL + channelId);
	}

	private void load(final String feedUrl) {
		showIndicator(indicator);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The channel is created before the try, so show always gets a channel, even after
				// a failure.
				final RssChannel channel = new RssChannel();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
					// Connect and read each give up after 15 seconds, so a stalled server ends in
					// the catch and the list screen still settles.
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					InputStream in = connection.getInputStream();
					try {
						new RssChannelParser().parserChannelFromStream(in, feedUrl, channel, MAX_VIDEOS);
					} finally {
						in.close();
						connection.disconnect();
					}
				} catch (Exception ex) {
					LogFactory.get().e(YoutubeChannelActivity.class, "fail to load channel feed " + feedUrl, ex);
				}
				// Views may only be changed on the main thread, so show is posted through
				// handlerWrapper.
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						show(channel);
					}
				});
			}
		}, "YoutubeChannelLoader").start();
	}

	private void show(RssChannel channel) {
		hideIndicator(indicator);
		videos.clear();
		adapter.clear();
		for (RssItem item : channel.getItems()) {
			// Entries without a video id are left out, so a tap never opens a null id.
			if (getVideoId(item) != null) {
				videos.add(item);
				adapter.add(item.getTitle());
			}
		}
		emptyText.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void play(RssItem video) {
		Intent intent = new Intent();
		intent.setClass(this, YoutubeEpisodeActivity.class);
		intent.setPackage(getPackageName());
		intent.putExtra("EXTRA_VIDEO_ID", getVideoId(video));
		intent.putExtra(YoutubeEpisodeActivity.EXTRA_NEED_TO_SHOW_AD_VIDEO, true);
		MirabexAppUtils.openActivity(this, YoutubeEpisodeActivity.class, intent);
	}
}
