/*
 * Turns broadcasts that describe a user action into navigation inside the hosting activity. Each
 * broadcast is handled on the activity's UI thread. The handler reads the action type, URL and
 * display strings from the intent's extras and may log an analytics event. It then branches on the
 * action type. Web types are routed through a shared UriContentController, other types build an
 * explicit intent for a screen of this app, and "external" fires an implicit view intent. Nothing
 * is opened unless both action_type and action_url are non-empty; the controller is created once
 * and is reconfigured by each web branch before use.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.activities.VideoActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.activities.YoutubeEpisodeActivity;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.parsers.AdInterstitialDataParser;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DownloadsAudioIdGenerator;
import com.axhive.utils.StringUtils;

import roboguice.RoboGuice;

public class SliderOrCurrentMasterBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The receiver holds this activity for its whole life and uses it as the context for every
	 * intent and helper call.
	 */
	private BaseActivity activity;
	private ParserFactory parserFactory;
	private UriContentController uriController;

	/**
	 * The parser factory comes from the RoboGuice injector of the application context. The single
	 * controller is built here with the activity's HTTP utilities and handler wrapper, and every
	 * broadcast reuses it.
	 */
	public SliderOrCurrentMasterBroadcastReceiver(BaseActivity activity) {
		this.activity = activity;
		parserFactory = RoboGuice.getInjector(activity.getApplicationContext()).getInstance(ParserFactory.class);
		uriController = new UriContentController(true, true, false, WebControlsActivity.class, "content_url", null, null,
				activity.getMirabexHttpUtils(), activity.getHandlerWrapper());
	}

	@Override
	public void onReceive(final Context context, final Intent actionIntent) {

		// The work is posted to the activity's UI thread because it starts activities and touches
		// activity helpers. The intent is final so the runnable can read its extras there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Action type
				String action = actionIntent.getStringExtra("action_type");
				// Action url
				String actionUrl = actionIntent.getStringExtra("action_url");
				// Line 1
				String line1 = actionIntent.getStringExtra("line1");
				// Analytics event
				String analyticEvent = actionIntent.getStringExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT");
				// The analytics event is sent before the action check, so it is logged even when
				// no action follows.
				if (!TextUtils.isEmpty(analyticEvent)) {
					activity.getAnalyticsHelper().event(analyticEvent);
				}
				// Missing display and podcast extras become empty strings, so the setters and
				// putExtra calls below never receive null.
				if (StringUtils.isEmpty(line1)) {
					line1 = "";
				}
				String lineAdditonalName = actionIntent.getStringExtra("LINE_ADDITONAL_NAME");
				if (StringUtils.isEmpty(lineAdditonalName)) {
					lineAdditonalName = "";
				}
				String lineAdditonalDescription = actionIntent.getStringExtra("LINE_ADDITONAL_DESCRIPTION");
				if (StringUtils.isEmpty(lineAdditonalDescription)) {
					lineAdditonalDescription = "";
				}
				// Line 2
				String line2 = actionIntent.getStringExtra("line2");
				if (StringUtils.isEmpty(line2)) {
					line2 = "";
				}
				// Podcast id
				String podcastId = actionIntent.getStringExtra("podcast_id");
				if (StringUtils.isEmpty(podcastId)) {
					podcastId = "";
				}
				// Podcast url
				String podcastUrl = actionIntent.getStringExtra("podcast_url");
				if (StringUtils.isEmpty(podcastUrl)) {
					podcastUrl = "";
				}
				// Next screen url
				String nextScreenUrl = actionIntent.getStringExtra("next_screen_url");
				if (StringUtils.isEmpty(nextScreenUrl)) {
					nextScreenUrl = "";
				}
				// Podcast image url
				String podcastImgUrl = actionIntent.getStringExtra("img_url");
				if (StringUtils.isEmpty(podcastImgUrl)) {
					podcastImgUrl = "";
				}
				// Podcast image md5
				String podcastImgMd5 = actionIntent.getStringExtra("img_md5");
				if (StringUtils.isEmpty(podcastImgMd5)) {
					podcastImgMd5 = "";
				}

				// Both the type and the URL must be non-empty. If either is missing the broadcast
				// does nothing beyond the analytics event.
				if (StringUtils.isNotEmpty(action) && StringUtils.isNotEmpty(actionUrl)) {
					Intent openActivityIntent = new Intent();

					// Types are matched case-sensitively with equals, except "web4", which also
					// accepts "WEB4" and other casings.
					if (action.equals("web")) {
						// Each web branch sets the HTTP flag and target screen through chained
						// calls before resolving, because the controller keeps its configuration
						// from one broadcast to the next.
						uriController.resloverHttp(true).webActiviy(WebInfoActivity.class, "content_url")
								.resloverUrl(actionUrl, activity);
					} else if (action.equals("web1") || action.equals("webview")) {
						uriController.resloverHttp(true).webActiviy(WebControlsActivity.class, "content_url")
								.resloverUrl(actionUrl, activity);
					}
					// window titled with $Line2 value
					else if (action.equals("web2")) {
						uriController.resloverHttp(true)
								.setWebActiviy(WebContentActivity.class, "content_url", "content_title", line2)
								.resloverUrl(actionUrl, activity);
					} else if (action.equals("web3")) {
						// Only the HTTP flag is changed here, so the web screen set by an earlier
						// branch (or the constructor) stays in effect for this call.
						uriController.resloverHttp(false);
						// let the controller handle the url first, otherwise open it in the browser
						if (!uriController.resloverUrl(actionUrl, activity)) {
							if (!actionUrl.startsWith("http://") && !actionUrl.startsWith("https://")) {
								actionUrl = "http://" + actionUrl;
							}
							MirabexAppUtils.openBrowser(activity, actionUrl);
						}
					} else if (action.equalsIgnoreCase("web4")) {
						// window titled with $Line2 value
						openActivityIntent.setClass(activity, WebControlsActivity.class);
						// Restricting the intent to this app's package keeps the explicit screen
						// from being matched elsewhere.
						openActivityIntent.setPackage(activity.getPackageName());

						openActivityIntent.putExtra("content_title", line2);

						openActivityIntent.putExtra("content_url", actionUrl);

						MirabexAppUtils.openActivity(activity, WebControlsActivity.class, openActivityIntent);

					} else if (action.equals("normal") || action.equals("song_info")) {
						// song info
						openActivityIntent.putExtra("nxt_scrn_url", actionUrl);
						openActivityIntent.putExtra("nxt_scrn_title", line2);
						openActivityIntent.setClass(activity, SongInfoActivity.class);
						openActivityIntent.setPackage(activity.getPackageName());

						MirabexAppUtils.openActivity(activity, SongInfoActivity.class, openActivityIntent);

					} else if (action.equals("external")) {
						// This is the only branch that builds an implicit view intent. It is
						// started directly rather than through openActivity, so any installed app
						// may handle the URL.
						openActivityIntent.setAction(Intent.ACTION_VIEW);
						openActivityIntent.setData(Uri.parse(actionUrl));
						activity.startActivity(openActivityIntent);
					} else if (action.equals("audio") || action.equals("play_audio")) {

						Episode episode = new Episode();
						episode.setEpisodeTitle(line1);
						episode.setEpisodeDescription(line2);
						episode.setAudioUrl(actionUrl);

						String itemId = actionIntent.getStringExtra("item_id");
						// The episode id comes from the item_id extra when present. Otherwise it
						// is generated from the audio URL.
						episode.setId(TextUtils.isEmpty(itemId) ? DownloadsAudioIdGenerator.generateIdFrom(actionUrl) : itemId);

						openActivityIntent.setClass(activity, EpisodeActivity.class);
						openActivityIntent.setPackage(activity.getPackageName());
						DownloadItem downloadItem = new DownloadItem();
						downloadItem.setPodcastId(podcastId);
						// The podcast URL on the download item is taken from next_screen_url.
						downloadItem.setPodcastUrl(nextScreenUrl);
						downloadItem.setEpisode(episode);
						downloadItem.setPodcastImgUrl(podcastImgUrl);
						downloadItem.setPodcastImgMd5(podcastImgMd5);
						downloadItem.setPodcastImgHeight("");
						downloadItem.setPodcastImgWidth("");
						downloadItem.setPodcastName(lineAdditonalName);
						downloadItem.setPodcastDescription(lineAdditonalDescription);
						downloadItem.setTrackName("");

						String preRollVideoParams = actionIntent.getStringExtra("EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS");
						// Pre-roll video parameters are parsed into ad data only when the extra is
						// non-empty. Otherwise the item carries no ad data.
						if (!TextUtils.isEmpty(preRollVideoParams)) {
							AdInterstitialDataParser adInterstitialDataParser = (AdInterstitialDataParser) parserFactory
									.getParser(AdInterstitialData.class);
							AdInterstitialData adInterstitialData = adInterstitialDataParser.parse(preRollVideoParams);
							downloadItem.setAdInterstitialData(adInterstitialData);
						}
						String preRollAudioUrl = actionIntent.getStringExtra("EXTRA_PODCAST_PRE_ROLL_AUDIO_URL");
						downloadItem.setPodcastPreRollAudioUrl(preRollAudioUrl);
						// A missing pre-roll state defaults to -1 and a missing interval defaults
						// to 0. Both are stored on the item unchanged.
						int state = actionIntent.getIntExtra("EXTRA_PODCAST_PRE_ROLL_STATE", -1);
						downloadItem.setPodcastPreRollAudioVideoState(state);
						int preRollVideoPeriod = actionIntent.getIntExtra("EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL", 0);
						downloadItem.setPodcastPreRollVideoPeriod(preRollVideoPeriod);

						// The item is serialized with the DownloadItem parser and passed as a
						// string under the key "DownloadItem", its class's simple name. Downloads
						// use is switched off.
						openActivityIntent.putExtra("EXTRA_USE_DOWNLOADS", false);
						DownloadItemParser parser = (DownloadItemParser) parserFactory.getParser(DownloadItem.class);
						String downloadItemString = parser.serialize(downloadItem, null).toString();
						openActivityIntent.putExtra(DownloadItem.class.getSimpleName(), downloadItemString);

						MirabexAppUtils.openActivity(activity, EpisodeActivity.class, openActivityIntent);
					} else if (action.equals("video")
							|| action.equals("media")
							|| (action.equals("play_video"))) {

						// The video branch forwards the pre-roll extras under new key names
						// instead of building a download item.
						openActivityIntent.putExtra("finish_on_completion", true);
						openActivityIntent.putExtra(VideoActivity.URI_PARAMETER, actionUrl);

						String preRollVideoParams = actionIntent.getStringExtra("EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS");
						if (!TextUtils.isEmpty(preRollVideoParams)) {
							openActivityIntent.putExtra("PREROLL_VIDEO_PARAMETERS", preRollVideoParams);
						}
						// Type and reset timeout are forwarded only when the state extra exists,
						// so without it the video screen receives neither key.
						if (actionIntent.hasExtra("EXTRA_PODCAST_PRE_ROLL_STATE")) {
							int videoType = actionIntent.getIntExtra("EXTRA_PODCAST_PRE_ROLL_STATE", -1);
							openActivityIntent.putExtra("PREROLL_VIDEO_TYPE", videoType);
							int preRollVideoPeriod = actionIntent.getIntExtra("EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL", 0);
							openActivityIntent.putExtra("PREROLL_VIDEO_RESET_TIMEOUT", preRollVideoPeriod);
						}
						openActivityIntent.setClass(activity, VideoActivity.class);
						openActivityIntent.setPackage(activity.getPackageName());

						MirabexAppUtils.openActivity(activity, EpisodeActivity.class, openActivityIntent);
					} else if (action.equals("video_episode")) {

						// The video id comes from action_guid. action_url must still be non-empty
						// to reach this branch, but this branch does not forward it.
						openActivityIntent.putExtra("EXTRA_VIDEO_ID", actionIntent.getStringExtra("action_guid"));
						openActivityIntent.putExtra("EXTRA_NEED_TO_SHOW_AD_VIDEO", true);
						openActivityIntent.setClass(activity, YoutubeEpisodeActivity.class);
						openActivityIntent.setPackage(activity.getPackageName());

						MirabexAppUtils.openActivity(activity, YoutubeEpisodeActivity.class, openActivityIntent);
					}
				}
			}
		});
	}

}
