package com.mirabex.tunekast3.ui;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.mirabex.media.IMediaNotifications;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.parsers.DownloadItemParser;

import org.json.JSONObject;

import roboguice.RoboGuice;

/**
 * The status-bar player: gives the media service the text of its notification (the stream's or the episode's) and
 * remembers what played last so the app can start it again.
 */
public class NotificationPlayer extends UiController
{
	public static final int TYPE_RADIO = 0;
	public static final int TYPE_EPISODE = 1;

	/**
	 * Keeps the status-bar player's state in a private preferences file and serves it to the media
	 * service through the notification callback registered in initialize. Static update methods
	 * store the notification text and image for each player type (radio or episode) and drop
	 * episode updates for another episode; text updates ask the media service to redraw the
	 * notification. Play events set or clear a resume flag. The last player type and episode are
	 * saved, the episode as JSON, so the app can start them again.
	 */
	private static final String PREFERENCES = "notification_player";
	/**
	 * The player type is appended to the text and image keys, so radio and episode values are kept
	 * apart: the episode text is stored under "text_1".
	 */
	private static final String KEY_TEXT = "text_";
	private static final String KEY_IMAGE_URL = "image_url_";
	private static final String KEY_IMAGE_MD5 = "image_md5_";
	private static final String KEY_PODCAST_ID = "podcast_id";
	private static final String KEY_NEED_RESUME = "need_resume";
	private static final String KEY_LAST_TYPE = "last_type";
	private static final String KEY_LAST_PODCAST = "last_podcast";

	/**
	 * The media service calls this object to draw its notification, and each call reads the stored
	 * values again.
	 */
	private final IMediaNotifications.Stub notifications = new IMediaNotifications.Stub()
	{
		@Override
		public int getTargetLayoutId()
		{
			return 0;
		}

		@Override
		public int getNotificationIconId()
		{
			return R.drawable.icon_notifications;
		}

		@Override
		public String getNotificationTitle()
		{
			// The title is the station's display name from the injector's DataManager. Without an
			// Application context or a station profile it is null.
			Context app = getAppContext();
			StationProfile profile = app instanceof Application
					? RoboGuice.getBaseApplicationInjector((Application) app).getInstance(DataManager.class).getStationProfile()
					: null;
			return profile == null ? null : profile.getDisplayStationName();
		}

		@Override
		public String getNotificationMessage()
		{
			return currentText(getAppContext());
		}
	};

	@Override
	public void initialize()
	{
		super.initialize();
		// The callback is registered only when both the audio controller and its media service
		// facade exist.
		if (audioController != null && audioController.getMediaServiceFacade() != null)
		{
			audioController.getMediaServiceFacade().setMediaNotifications(notifications);
		}
	}

	@Override
	public int getCategory()
	{
		return UiManager.CATEGORY_RADIO;
	}

	@Override
	public boolean isMyCategory(int category)
	{
		return category == UiManager.CATEGORY_RADIO || category == UiManager.CATEGORY_EPISODE
				|| category == UiManager.CATEGORY_PODCAST_APP;
	}

	@Override
	public boolean isMyContext(int context)
	{
		// Only context 0 belongs to this player.
		return context == 0;
	}

	@Override
	public void onMessage(int category, int what, Bundle extras)
	{
		super.onMessage(category, what, extras);
		Context context = getAppContext();
		switch (what)
		{
			// Events 10 and 25 set the resume flag and redraw the notification. Events 20 and 30
			// clear the flag without redrawing. Other events only reach the superclass.
			case 10:
			case 25:
				saveNeedResumeLastPlayerState(context, true);
				refresh(context);
				break;
			case 20:
			case 30:
				saveNeedResumeLastPlayerState(context, false);
				break;
		}
	}

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static String currentText(Context context)
	{
		// Without a context there is nothing to read, so the message is null.
		if (context == null)
		{
			return null;
		}
		SharedPreferences preferences = preferences(context);
		// The episode text is used only when the last player was an episode and that text is
		// non-empty. Otherwise the radio text, possibly null, is shown. For example, last type 1
		// with an empty "text_1" falls back to "text_0".
		if (getLastPlayerType(context) == TYPE_EPISODE)
		{
			String text = preferences.getString(KEY_TEXT + TYPE_EPISODE, null);
			if (!TextUtils.isEmpty(text))
			{
				return text;
			}
		}
		return preferences.getString(KEY_TEXT + TYPE_RADIO, null);
	}

	private static void refresh(Context context)
	{
		// The injector needs an Application, so with any other application context the redraw is
		// skipped.
		Context app = context.getApplicationContext();
		if (app instanceof Application)
		{
			RoboGuice.getBaseApplicationInjector((Application) app).getInstance(MediaServiceFacade.class).updateNotification();
		}
	}

	private static boolean isForCurrentEpisode(Context context, String id, int type)
	{
		// Radio updates and episode updates without an id always pass. An episode update with an
		// id passes only if it equals the id saved by setCurrentPodcastIdForNotificationPlayer:
		// with "42" stored, an update for "7" is dropped.
		return type != TYPE_EPISODE || TextUtils.isEmpty(id)
				|| id.equals(preferences(context).getString(KEY_PODCAST_ID, null));
	}

	public static void setCurrentPodcastIdForNotificationPlayer(Context context, String id)
	{
		preferences(context).edit().putString(KEY_PODCAST_ID, id).apply();
	}

	public static void updateNotificationText(Context context, String text, String id, int type)
	{
		if (!isForCurrentEpisode(context, id, type))
		{
			return;
		}
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so the refresh below already reads the new text.
		preferences(context).edit().putString(KEY_TEXT + type, text).apply();
		refresh(context);
	}

	public static void updateNotificationImage(Context context, String url, String md5, String id, int type)
	{
		if (!isForCurrentEpisode(context, id, type))
		{
			return;
		}
		// Unlike the text, a new image is only stored and does not trigger a redraw.
		preferences(context).edit().putString(KEY_IMAGE_URL + type, url).putString(KEY_IMAGE_MD5 + type, md5).apply();
	}

	public static void saveLastPlayer(Context context, int type, DownloadItem episode)
	{
		// A null episode leaves any earlier saved episode in place, so getLastPlayerPodcast can
		// still return it after a radio is saved.
		SharedPreferences.Editor editor = preferences(context).edit().putInt(KEY_LAST_TYPE, type);
		if (episode != null)
		{
			editor.putString(KEY_LAST_PODCAST, new DownloadItemParser().serialize(episode, null).toString());
		}
		editor.apply();
	}

	public static void saveNeedResumeLastPlayerState(Context context, boolean needResume)
	{
		preferences(context).edit().putBoolean(KEY_NEED_RESUME, needResume).apply();
	}

	public static boolean isNeedStartLastPlayerState(Context context)
	{
		return preferences(context).getBoolean(KEY_NEED_RESUME, false);
	}

	public static int getLastPlayerType(Context context)
	{
		// Radio is the default when nothing has been saved.
		return preferences(context).getInt(KEY_LAST_TYPE, TYPE_RADIO);
	}

	public static DownloadItem getLastPlayerPodcast(Context context)
	{
		String json = preferences(context).getString(KEY_LAST_PODCAST, null);
		if (json == null)
		{
			return null;
		}
		try
		{
			// A stored value that is not valid JSON, or that the parser rejects, is logged and
			// treated as no episode.
			return new DownloadItemParser().parse(new JSONObject(json));
		}
		catch (Exception ex)
		{
			LogFactory.get().e(NotificationPlayer.class, "Last episode unreadable", ex);
			return null;
		}
	}
}
