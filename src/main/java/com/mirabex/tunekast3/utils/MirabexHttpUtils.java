/*
 * Builds station request URLs and performs HTTP requests on a pool of four threads. Most document
 * methods pick a model class, and some first add the shared device and session parameters with
 * setCommonDynamicParameters. They then pass through getData, which fetches the text with
 * request(), parses it with the factory's parser for that class and posts onReady, onTimeout or
 * onError through the HandlerWrapper. The two uploads take the same worker path, but read a file
 * into a base64 form field and pick a plain Runnable to post. Each instance makes one random
 * session id, and two one-shot flags mark the next multistation and ad-id requests.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.models.WideOrbitPreroll;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser.UploadAudioResult;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The station's web services: requests run off the main thread, answers are parsed by the ParserFactory parsers
 * and handed back (result or failure) through the given HandlerWrapper.
 */
@Singleton
public class MirabexHttpUtils
{
	public static final String STATION_PROFILE_URL_KEY = "stationProfileUrl";
	public static final String RECORD_FILE_NAME = "record_for_upload.aac";
	/**
	 * 15 s to connect and 30 s per blocking read; either one expiring raises
	 * SocketTimeoutException.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private final Context context;
	private final Config config;
	private final ParserFactory parserFactory;
	private final Provider<LogCollector> logCollector;
	/**
	 * Four workers; further requests wait in the executor's queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(4);
	/**
	 * One id per instance, sent with every request that gets the common parameters.
	 */
	private final String session = UUID.randomUUID().toString();

	/**
	 * One-shot: set by callers and cleared by the next URL built in setCommonDynamicParameters.
	 */
	private volatile boolean firstRequestForMultistation = false;
	private volatile boolean firstRequestForAdId = false;

	@Inject
	public MirabexHttpUtils(android.app.Application context, Config config, ParserFactory parserFactory,
			Provider<LogCollector> logCollector)
	{
		this.context = context;
		this.config = config;
		this.parserFactory = parserFactory;
		this.logCollector = logCollector;
	}

	// ---- URLs

	/**
	 * Sets the parameters every station request carries: device type, format, screen, device id, app version,
	 * language, session and local time; the first station request after a start also says so.
	 */
	public String setCommonDynamicParameters(String url)
	{
		if (url == null || url.length() == 0)
		{
			return url;
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		String version = "";
		// A missing version name is tolerated; app_ver is then empty.
		try
		{
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception ex)
		{
			LogFactory.get().w(MirabexHttpUtils.class, "no package version: " + ex);
		}
		// ANDROID_ID can be null, which is sent as an empty uid.
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Each call replaces an existing value or appends the parameter, so a URL that already has
		// did=ios ends up with did=andr.
		url = replaceParameter(url, "did", "andr");
		url = replaceParameter(url, "msg_fmt", "json");
		url = replaceParameter(url, "scrn", metrics.widthPixels + "x" + metrics.heightPixels);
		url = replaceParameter(url, "uid", deviceId == null ? "" : deviceId);
		url = replaceParameter(url, "app_ver", version == null ? "" : version);
		// The three-letter code, for example "eng" for English.
		url = replaceParameter(url, "lang", Locale.getDefault().getISO3Language());
		url = replaceParameter(url, "sess", session);
		// Seconds since the epoch.
		url = replaceParameter(url, "lts", Long.toString(System.currentTimeMillis() / 1000));
		// Only the first URL built after the flag was set gets first_ms=1, whether or not that
		// request succeeds.
		if (firstRequestForMultistation)
		{
			firstRequestForMultistation = false;
			url = replaceParameter(url, "first_ms", "1");
		}
		if (firstRequestForAdId)
		{
			firstRequestForAdId = false;
			url = replaceParameter(url, "first_adid", "1");
		}
		return url;
	}

	/**
	 * @return the url with the query parameter set to the value (added when the url has no such parameter)
	 */
	public static String replaceParameter(String url, String name, String value)
	{
		if (url == null)
		{
			return null;
		}
		// The value is URL-encoded, with null treated as empty; the name goes in as is.
		String encoded = encode(value == null ? "" : value);
		// Matches the first "?name=" or "&name=" with its value, up to the next & or #; quoting
		// keeps names with regex characters literal.
		Matcher matcher = Pattern.compile("([?&])" + Pattern.quote(name) + "=[^&#]*").matcher(url);
		if (matcher.find())
		{
			return url.substring(0, matcher.start()) + matcher.group(1) + name + "=" + encoded + url.substring(matcher.end());
		}
		int hash = url.indexOf('#');
		String head = hash < 0 ? url : url.substring(0, hash);
		String tail = hash < 0 ? "" : url.substring(hash);
		String separator = head.indexOf('?') < 0 ? "?" : head.endsWith("?") || head.endsWith("&") ? "" : "&";
		return head + separator + name + "=" + encoded + tail;
	}

	public void setFirstRequestForMultistation(boolean value)
	{
		firstRequestForMultistation = value;
	}

	public void setFirstRequestForAdId(boolean value)
	{
		firstRequestForAdId = value;
	}

	/**
	 * Returns null on any failure, including a missing asset; the text is read as UTF-8.
	 */
	public static String loadStringFromFileInAssets(Context context, String path)
	{
		try
		{
			InputStream in = context.getAssets().open(path);
			try
			{
				return new String(readAll(in), "UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception ex)
		{
			LogFactory.get().w(MirabexHttpUtils.class, "no asset " + path + ": " + ex);
			return null;
		}
	}

	// ---- station documents

	public StationProfile getStationProfileSync(HandlerWrapper handler)
	{
		// The profile URL comes from Config under stationProfileUrl; the Sync variants block the
		// calling thread and return null on failure.
		return getStationProfileNoInitMasterSync(config.getProperty(STATION_PROFILE_URL_KEY), handler);
	}

	public StationProfile getStationProfileNoInitMasterSync(String url, HandlerWrapper handler)
	{
		return getDataSync(setCommonDynamicParameters(url), StationProfile.class, handler);
	}

	public void getStationProfile(HandlerWrapper handler, DataCallback<StationProfile> callback)
	{
		getStationProfileNoInitMaster(config.getProperty(STATION_PROFILE_URL_KEY), handler, callback);
	}

	public void getStationProfileNoInitMaster(String url, HandlerWrapper handler, DataCallback<StationProfile> callback)
	{
		getData(setCommonDynamicParameters(url), StationProfile.class, handler, callback);
	}

	/**
	 * This and the following document requests use the url as given; only the station profile, ad
	 * SDK master and local multistation requests get the common parameters.
	 */
	public void getPageMaster(String url, HandlerWrapper handler, DataCallback<PageMaster> callback)
	{
		getData(url, PageMaster.class, handler, callback);
	}

	public void getAdItemsCells(String url, HandlerWrapper handler, DataCallback<AdCellMaster> callback)
	{
		getData(url, AdCellMaster.class, handler, callback);
	}

	public void getAdSdkMaster(String url, HandlerWrapper handler, DataCallback<AdMaster> callback)
	{
		getData(setCommonDynamicParameters(url), AdMaster.class, handler, callback);
	}

	public void getPodcast(String url, HandlerWrapper handler, DataCallback<Podcast> callback)
	{
		getData(url, Podcast.class, handler, callback);
	}

	public void getPodcastEpisodes(String url, HandlerWrapper handler, DataCallback<PodcastEpisode> callback)
	{
		getData(url, PodcastEpisode.class, handler, callback);
	}

	public void serachPodcastsEpisodes(String url, String text, HandlerWrapper handler,
			DataCallback<PodcastEpisode> callback)
	{
		// The search text replaces any existing search parameter or is appended.
		getData(replaceParameter(url, "search", text), PodcastEpisode.class, handler, callback);
	}

	public void getPlaylist(String url, HandlerWrapper handler, DataCallback<Playlist> callback)
	{
		getData(url, Playlist.class, handler, callback);
	}

	public void getSchedule(String url, HandlerWrapper handler, DataCallback<Schedule> callback)
	{
		getData(url, Schedule.class, handler, callback);
	}

	public void getLocalSchedule(String url, String lon, String lat, String localTime, HandlerWrapper handler,
			DataCallback<Schedule> callback)
	{
		// lon, lat and local_time are each replaced if present or appended.
		String localUrl = replaceParameter(replaceParameter(url, "lon", lon), "lat", lat);
		getData(replaceParameter(localUrl, "local_time", localTime), Schedule.class, handler, callback);
	}

	public void getLocalMultistations(String url, String lon, String lat, HandlerWrapper handler,
			DataCallback<MultistationMaster> callback)
	{
		// The common parameters are set before the position.
		String localUrl = replaceParameter(replaceParameter(setCommonDynamicParameters(url), "lon", lon), "lat", lat);
		getData(localUrl, MultistationMaster.class, handler, callback);
	}

	public void getWideOrbitPreroll(String url, String callsign, String genre, HandlerWrapper handler,
			DataCallback<WideOrbitPreroll> callback)
	{
		getData(replaceParameter(replaceParameter(url, "callsign", callsign), "genre", genre), WideOrbitPreroll.class,
				handler, callback);
	}

	public void getJSONData(final String url, HandlerWrapper handler, DataCallback<JSONObject> callback)
	{
		run(handler, callback, new Callable<JSONObject>()
		{
			@Override
			public JSONObject call() throws Exception
			{
				// Text that is not a JSON object throws, which reaches the callback as onError.
				return new JSONObject(request(url, null));
			}
		});
	}

	public void sendText(final String url, String message, String firstName, String lastName, String email,
			String telephone, HandlerWrapper handler, DataCallback<TextStation> callback)
	{
		// The linked map keeps the fields in this order in the POST body; null values are sent as
		// empty.
		final Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("message", message);
		form.put("firstName", firstName);
		form.put("lastName", lastName);
		form.put("email", email);
		form.put("telephone", telephone);
		run(handler, callback, new Callable<TextStation>()
		{
			@Override
			public TextStation call() throws Exception
			{
				return parserFactory.getParser(TextStation.class).parseDocument(request(url, form), url);
			}
		});
	}

	/**
	 * Sends the recorded message (getExternalCacheDir()/record_for_upload.aac) with the user's contacts.
	 *
	 * @param onSuccess the server took the message
	 * @param onFail    the server refused it, or there is no record
	 * @param onNetworkError the server could not be reached
	 */
	public void uploadRecordedAudio(final HandlerWrapper handler, final UserInfo userInfo, final String url,
			final Runnable onSuccess, final Runnable onFail, final Runnable onNetworkError)
	{
		uploadRecordedAudio(handler, userInfo, url, null, null, onSuccess, onFail, onNetworkError);
	}

	/**
	 * Sends the recording (null: the one above) with the user's contacts; fileName, when given, is the name the station
	 * keeps it under.
	 */
	public void uploadRecordedAudio(final HandlerWrapper handler, final UserInfo userInfo, final String url,
			final File recording, final String fileName, final Runnable onSuccess, final Runnable onFail,
			final Runnable onNetworkError)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Starts as onFail, so a missing file or a refused or unparsable answer ends in
				// onFail. Only other IOExceptions switch to onNetworkError, and these include an
				// HTTP error status and a missing url.
				Runnable result = onFail;
				try
				{
					File dir = context.getExternalCacheDir();
					File record = recording != null ? recording
							: new File(dir == null ? context.getCacheDir() : dir, RECORD_FILE_NAME);
					Map<String, String> form = new LinkedHashMap<String, String>();
					if (userInfo != null)
					{
						form.put("firstName", userInfo.getFirstName());
						form.put("lastName", userInfo.getLastName());
						form.put("email", userInfo.getEmail());
						form.put("telephone", userInfo.getTelephone());
					}
					if (fileName != null)
					{
						form.put("fileName", fileName);
					}
					// The whole recording is read into memory and base64-encoded without line
					// breaks, as one form value.
					form.put("audio", Base64.encodeToString(readAll(new FileInputStream(record)), Base64.NO_WRAP));
					UploadAudioResult answer = parseUploadResult(url, form);
					LogFactory.get().i(MirabexHttpUtils.class, "audio message sent, ref: " + answer.getRefNumber());
					result = answer.isSuccess() ? onSuccess : onFail;
				}
				catch (java.io.FileNotFoundException ex)
				{
					// FileNotFoundException is an IOException, so it is caught first to end in
					// onFail rather than onNetworkError.
					LogFactory.get().e(MirabexHttpUtils.class, "no recorded audio to send", ex);
				}
				catch (IOException ex)
				{
					LogFactory.get().e(MirabexHttpUtils.class, "audio message upload failed: " + url, ex);
					result = onNetworkError;
				}
				catch (Exception ex)
				{
					LogFactory.get().e(MirabexHttpUtils.class, "audio message refused: " + url, ex);
				}
				// post() skips a null outcome Runnable, and with a null handler it runs the
				// Runnable on this worker thread.
				post(handler, result);
			}
		});
	}

	/**
	 * Sends the app's log dump; onResult gets the server's answer (with its reference), onFail runs when it can't be sent.
	 */
	public void uploadLogs(final HandlerWrapper handler, final String url, final String sender,
			final RunnableWithParams<UploadAudioResult> onResult, final Runnable onFail)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The log counts as sent only when the server reports success.
					File log = logCollector.get().saveLog(false);
					Map<String, String> form = new LinkedHashMap<String, String>();
					form.put("sender", sender);
					form.put("fileName", log.getName());
					form.put("log", Base64.encodeToString(readAll(new FileInputStream(log)), Base64.NO_WRAP));
					UploadAudioResult answer = parseUploadResult(url, form);
					if (answer.isSuccess())
					{
						logCollector.get().addToSentLogs(log);
					}
					// onResult gets every parsed answer, successful or not; onFail runs only when
					// an exception stops the upload.
					onResult.setParam(answer);
					post(handler, onResult);
				}
				catch (Exception ex)
				{
					LogFactory.get().e(MirabexHttpUtils.class, "log upload failed: " + url, ex);
					post(handler, onFail);
				}
			}
		});
	}

	private UploadAudioResult parseUploadResult(String url, Map<String, String> form) throws Exception
	{
		return parserFactory.getParser(UploadAudioResult.class).parseDocument(request(url, form), url);
	}

	// ---- loading

	/**
	 * Loads and parses a document on the calling thread (never the main thread).
	 *
	 * @return the model, or null when it could not be loaded or parsed
	 */
	public <T> T getDataSync(String url, Class<T> modelClass, HandlerWrapper handler)
	{
		try
		{
			// Blocks the calling thread; every failure, including a timeout, becomes null.
			return load(url, modelClass);
		}
		catch (Exception ex)
		{
			LogFactory.get().e(MirabexHttpUtils.class, "fail to load " + modelClass.getSimpleName() + " from " + url, ex);
			return null;
		}
	}

	public <T> void getData(final String url, final Class<T> modelClass, HandlerWrapper handler,
			DataCallback<T> callback)
	{
		run(handler, callback, new Callable<T>()
		{
			@Override
			public T call() throws Exception
			{
				return load(url, modelClass);
			}
		});
	}

	private <T> T load(String url, Class<T> modelClass) throws Exception
	{
		return parserFactory.getParser(modelClass).parseDocument(request(url, null), url);
	}

	private <T> void run(final HandlerWrapper handler, final DataCallback<T> callback, final Callable<T> work)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Exactly one of onReady, onTimeout and onError is delivered per request.
				Runnable delivery;
				try
				{
					final T result = work.call();
					delivery = new Runnable()
					{
						@Override
						public void run()
						{
							callback.onReady(result);
						}
					};
				}
				catch (final SocketTimeoutException ex)
				{
					// Caught before Exception, since SocketTimeoutException is an IOException; it
					// covers both connect and read timeouts.
					LogFactory.get().e(MirabexHttpUtils.class, "request timeout", ex);
					delivery = new Runnable()
					{
						@Override
						public void run()
						{
							callback.onTimeout(ex);
						}
					};
				}
				catch (final Exception ex)
				{
					LogFactory.get().e(MirabexHttpUtils.class, "request failed", ex);
					delivery = new Runnable()
					{
						@Override
						public void run()
						{
							callback.onError(ex);
						}
					};
				}
				// Delivery goes through post(), so the callback runs wherever the handler runs it,
				// or on the worker when the handler is null.
				post(handler, delivery);
			}
		});
	}

	private static void post(HandlerWrapper handler, Runnable runnable)
	{
		if (runnable == null)
		{
			return;
		}
		if (handler == null)
		{
			runnable.run();
		}
		else
		{
			handler.post(runnable);
		}
	}

	/**
	 * GET the url, or POST the form (application/x-www-form-urlencoded) when there is one.
	 *
	 * @return the answer's text
	 * @throws IOException when the server can't be reached or answers with an error status
	 */
	private static String request(String url, Map<String, String> form) throws IOException
	{
		// A missing url fails like an unreachable server, with an IOException.
		if (url == null || url.length() == 0)
		{
			throw new IOException("no url");
		}
		LogFactory.get().i(MirabexHttpUtils.class, (form == null ? "GET " : "POST ") + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			if (form != null)
			{
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> field : form.entrySet())
				{
					// Keys go in unencoded, values UTF-8 URL-encoded, joined with &; for example,
					// message "hi there" and email null give "message=hi+there&...&email=".
					body.append(body.length() == 0 ? "" : "&").append(field.getKey()).append('=')
							.append(encode(field.getValue() == null ? "" : field.getValue()));
				}
				byte[] bytes = body.toString().getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The exact length is known, so the body streams with a Content-Length header
				// instead of being buffered by the connection.
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				out.write(bytes);
				out.close();
			}
			// getResponseCode() sends the request. Any status outside 200 to 299 becomes an
			// IOException, which getData reports as onError and the audio upload as a network
			// error.
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300)
			{
				throw new IOException("HTTP " + status + " from " + url);
			}
			InputStream in = connection.getInputStream();
			try
			{
				return new String(readAll(in), "UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			// The connection is released on every path, including exceptions.
			connection.disconnect();
		}
	}

	private static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException ex)
		{
			// Every Java platform supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(ex);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// read() returns -1 at the end of the stream, which ends the loop.
			while ((count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
		finally
		{
			// The stream is closed here, so callers need not close it again.
			in.close();
		}
	}
}
