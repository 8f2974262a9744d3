/*
 * Turns a URL into an Intent by its scheme and starts it, or only records the resolved form. The
 * constructor's options are defaults, and the chained setters change them for every later call
 * until clear restores them. resloverUrl resets its results and can turn a bare phone number into
 * tel: or smsto:. It then picks an intent by scheme and returns false whenever the caller should
 * handle the URL itself. When events are enabled and a call or message was started, it sends an
 * events-server URL built from the remembered number, then runs the success or failure action.
 */
package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import org.json.JSONObject;

import java.net.SocketTimeoutException;
import java.util.Locale;

/**
 * Opens the URLs of menu items, sliders and web pages by their kind: http(s) pages in a web screen (or the browser),
 * tel: in the dialer, sms:/smsto: in the messaging app, mailto: in the mail app, other schemes by any app that takes
 * them. It can make a bare phone number a tel: or sms: URL, and tells the Mirabex events server of calls and messages.
 */
public class UriContentController
{
	static final String EVENTS_URL = "http://radioadmin.example/ws/setEventMaster.php";

	/**
	 * A result action that only logs.
	 */
	public static class RunnableWithLog implements Runnable
	{
		private final Class<?> tag;
		private final String message;

		public RunnableWithLog(Class<?> tag, String message)
		{
			this.tag = tag;
			this.message = message;
		}

		@Override
		public void run()
		{
			LogFactory.get().i(tag, message);
		}
	}

	/**
	 * Default result actions for event requests; they only log.
	 */
	public final Runnable onTelSuccess = new RunnableWithLog(UriContentController.class, "Tel event sent");
	public final Runnable onTelFail = new RunnableWithLog(UriContentController.class, "Tel event failed");
	public final Runnable onSmsSuccess = new RunnableWithLog(UriContentController.class, "Sms event sent");
	public final Runnable onSmsFail = new RunnableWithLog(UriContentController.class, "Sms event failed");

	/**
	 * The default fields hold the constructor's options, and clear copies them into the working
	 * fields below.
	 */
	private final boolean defaultResloverHttp;
	private final boolean defaultOpenUnknownUrls;
	private final boolean defaultAutoComplete;
	private final Class<?> defaultWebActivity;
	private final String defaultUrlExtra;
	private final String defaultTitleExtra;
	private final String defaultTitle;
	private final MirabexHttpUtils mirabexHttpUtils;
	private final HandlerWrapper handler;

	private boolean resloverHttp;
	private boolean openUnknownUrls;
	private boolean autoCompleteToHttpAndOpen;
	private Class<?> webActivity;
	private String urlExtra;
	private String titleExtra;
	private String title;
	private boolean forcePhone;
	private boolean forceSms;
	private boolean sendEvents;
	private boolean justResolve;

	/**
	 * Results of the last resloverUrl call, reset when it starts. number is not reset, so it keeps
	 * the last tel or sms target for makeTelOrSmsUrl.
	 */
	private String reslovedUrl;
	private boolean telHandled;
	private boolean smsHandled;
	private String number;

	public UriContentController(boolean resloverHttp, boolean openUnknownUrls, boolean autoCompleteToHttpAndOpen,
			Class<?> webActivity, String urlExtra, String titleExtra, String title, MirabexHttpUtils mirabexHttpUtils,
			HandlerWrapper handler)
	{
		this.defaultResloverHttp = resloverHttp;
		this.defaultOpenUnknownUrls = openUnknownUrls;
		this.defaultAutoComplete = autoCompleteToHttpAndOpen;
		this.defaultWebActivity = webActivity;
		this.defaultUrlExtra = urlExtra;
		this.defaultTitleExtra = titleExtra;
		this.defaultTitle = title;
		this.mirabexHttpUtils = mirabexHttpUtils;
		this.handler = handler;
		// The working options start out equal to the defaults.
		clear();
	}

	// ================================================================ options

	/**
	 * Back to the options given at construction.
	 */
	public UriContentController clear()
	{
		resloverHttp = defaultResloverHttp;
		openUnknownUrls = defaultOpenUnknownUrls;
		autoCompleteToHttpAndOpen = defaultAutoComplete;
		webActivity = defaultWebActivity;
		urlExtra = defaultUrlExtra;
		titleExtra = defaultTitleExtra;
		title = defaultTitle;
		// These per-call switches have no constructor value and go back to false.
		forcePhone = false;
		forceSms = false;
		sendEvents = false;
		justResolve = false;
		return this;
	}

	public UriContentController resloverHttp(boolean value)
	{
		resloverHttp = value;
		return this;
	}

	public UriContentController setOpenUnknownUrls(boolean value)
	{
		openUnknownUrls = value;
		return this;
	}

	public UriContentController setAutoCompleteToHttpAndOpen(boolean value)
	{
		autoCompleteToHttpAndOpen = value;
		return this;
	}

	/** A bare number is called. */
	public UriContentController fourceUsePhone(boolean value)
	{
		forcePhone = value;
		return this;
	}

	/** A bare number gets a message. */
	public UriContentController fourceUseSms(boolean value)
	{
		forceSms = value;
		return this;
	}

	/** Calls and messages are told to the events server. */
	public UriContentController sendSmsOrPhoneEvents(boolean value)
	{
		sendEvents = value;
		return this;
	}

	/** The URL is only resolved ({@link #getReslovedUrl()}), nothing is opened. */
	public UriContentController justReslobeUrl(boolean value)
	{
		justResolve = value;
		return this;
	}

	public UriContentController webActiviy(Class<?> activity, String urlExtra)
	{
		// With no title extra, httpIntent puts no title on the intent.
		return setWebActiviy(activity, urlExtra, null, null);
	}

	public UriContentController setWebActiviy(Class<?> activity, String urlExtra, String titleExtra, String title)
	{
		this.webActivity = activity;
		this.urlExtra = urlExtra;
		this.titleExtra = titleExtra;
		this.title = title;
		return this;
	}

	// ================================================================ resolving

	public String getReslovedUrl()
	{
		return reslovedUrl;
	}

	public boolean isTelHandled()
	{
		return telHandled;
	}

	public boolean isSmsHandled()
	{
		return smsHandled;
	}

	static boolean isPhoneNumber(String value)
	{
		// Three or more characters of digits, brackets, dash, dot or space, with an optional
		// leading +, and at least three digits: '+1 (555) 123' passes, while '---' and '12' fail.
		return value.matches("[+]?[0-9()\\-. ]{3,}") && value.replaceAll("[^0-9]", "").length() >= 3;
	}

	/**
	 * Opens (or with {@link #justReslobeUrl(boolean)} only resolves) the URL.
	 *
	 * @return whether the URL was taken; false leaves it to the caller (a web view loads it itself)
	 */
	public boolean resloverUrl(String url, Context context)
	{
		reslovedUrl = null;
		telHandled = false;
		smsHandled = false;
		if (TextUtils.isEmpty(url))
		{
			return false;
		}
		String value = url.trim();
		// A bare number is rewritten only when a force option is on; with both on, sms wins.
		if (isPhoneNumber(value) && (forcePhone || forceSms))
		{
			// Everything but digits and + is stripped, so '+1 (555) 123' becomes tel:+1555123.
			value = (forceSms ? "smsto:" : "tel:") + value.replaceAll("[^0-9+]", "");
		}
		// Schemes are compared in lower case with a fixed locale, so TEL: and tel: match whatever
		// the device language.
		String lower = value.toLowerCase(Locale.US);
		Intent intent;
		if (lower.startsWith("tel:"))
		{
			telHandled = true;
			// The number is taken from the value with its case kept.
			number = value.substring(4);
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse(value));
		}
		else if (lower.startsWith("sms:") || lower.startsWith("smsto:"))
		{
			smsHandled = true;
			// The text after the first colon is used, which covers both sms: and smsto:.
			number = value.substring(value.indexOf(':') + 1);
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(value));
		}
		else if (lower.startsWith("mailto:"))
		{
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(value));
		}
		else if (lower.startsWith("http://") || lower.startsWith("https://"))
		{
			if (!resloverHttp)
			{
				// The caller loads http(s) itself, as a web view does.
				return false;
			}
			intent = httpIntent(value, context);
		}
		else if (!lower.matches("^[a-z][a-z0-9+.\\-]*:.*"))
		{
			if (!autoCompleteToHttpAndOpen)
			{
				return false;
			}
			value = "http://" + value;
			intent = httpIntent(value, context);
		}
		else
		{
			if (!openUnknownUrls)
			{
				return false;
			}
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
		}
		// Set only when a branch takes the URL, so every false return above leaves it null.
		reslovedUrl = value;
		if (justResolve)
		{
			return true;
		}
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			LogFactory.get().w(UriContentController.class, "No app opens " + value);
			return false;
		}
		// Events go out only after the dialer or messaging app has actually started.
		if (sendEvents && (telHandled || smsHandled))
		{
			makeAdditionalRequest(makeTelOrSmsUrl(telHandled), telHandled ? onTelSuccess : onSmsSuccess,
					telHandled ? onTelFail : onSmsFail);
		}
		return true;
	}

	private Intent httpIntent(String url, Context context)
	{
		// Without a web screen, the system's handler for the URL opens it.
		if (webActivity == null)
		{
			return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		Intent intent = new Intent(context, webActivity);
		intent.putExtra(urlExtra, url);
		if (titleExtra != null)
		{
			intent.putExtra(titleExtra, title);
		}
		return intent;
	}

	// ================================================================ events

	/**
	 * @return the events-server URL telling of a call (or a message) to the last number resolved
	 */
	public String makeTelOrSmsUrl(boolean tel)
	{
		return createMirabexEventsUrl(tel ? "tel" : "sms", number == null ? "" : number);
	}

	public String createMirabexEventsUrl(String type, String name)
	{
		String url = MirabexHttpUtils.replaceParameter(EVENTS_URL, "type", type);
		url = MirabexHttpUtils.replaceParameter(url, "name", name);
		// Without the http utilities, the common dynamic parameters are not added.
		return mirabexHttpUtils == null ? url : mirabexHttpUtils.setCommonDynamicParameters(url);
	}

	/**
	 * Sends the request; the success action runs when the server answers with no error code.
	 */
	public void makeAdditionalRequest(final String url, final Runnable onSuccess, final Runnable onFail)
	{
		// With no utilities or no URL, the failure action runs at once on the calling thread.
		if (mirabexHttpUtils == null || TextUtils.isEmpty(url))
		{
			onFail.run();
			return;
		}
		mirabexHttpUtils.getJSONData(url, handler, new DataCallback<JSONObject>()
		{
			@Override
			public void onReady(JSONObject data)
			{
				// A null answer counts as failure with code -1; a missing err_code counts as 0,
				// which is success.
				int code = data == null ? -1 : data.optInt("err_code", 0);
				(code == 0 ? onSuccess : onFail).run();
			}

			@Override
			public void onError(Exception ex)
			{
				LogFactory.get().w(UriContentController.class, "Event request failed: " + ex);
				onFail.run();
			}

			@Override
			public void onTimeout(SocketTimeoutException ex)
			{
				LogFactory.get().w(UriContentController.class, "Event request timed out");
				onFail.run();
			}
		});
	}
}
