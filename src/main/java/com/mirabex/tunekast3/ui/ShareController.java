/*
 * Builds a bottom sheet of share buttons in the given layout and starts the matching external
 * activity when one is tapped. The constructor fixes the subject and text once: a given text is
 * used as it is, otherwise one is composed from the track, podcast, episode and station names and
 * the link. The buttons exist only after createView has run. open and close switch the visibility
 * and the open flag, and that flag also decides whether the back key is consumed. Every button
 * closes the sheet after its action, whether or not an app was found.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The share sheet: shares the station (app) or an episode on Facebook, on Twitter, by e-mail or through any app that
 * takes a text.
 */
public class ShareController extends UiController
{
	public static final int TYPE_APP = 1;
	public static final int TYPE_EPISODE = 2;

	/**
	 * Share activities start with this request code, and onActivityResult recognises their results
	 * by it.
	 */
	static final int REQUEST_SHARE = 0x5A;

	private final Activity activity;
	private final RelativeLayout layout;
	private final String subject;
	private final String text;
	private final String shareUrl;
	private LinearLayout sheet;
	/**
	 * True between open() and close(); while it is false, close does nothing.
	 */
	private boolean open;

	public ShareController(Activity activity, RelativeLayout layout, int type, String trackName, String imageUrl,
			String shareUrl, String text, String stationName, String podcastName, String episodeTitle)
	{
		this.activity = activity;
		this.layout = layout;
		this.shareUrl = shareUrl;
		// An episode share uses the episode title as the subject when there is one. Every other
		// case uses the station name.
		this.subject = type == TYPE_EPISODE && !TextUtils.isEmpty(episodeTitle) ? episodeTitle : stationName;
		this.text = TextUtils.isEmpty(text) ? composeText(type, trackName, stationName, podcastName, episodeTitle, shareUrl)
				: text;
		// The image URL is only logged; no share action uses it.
		LogFactory.get().i(ShareController.class, "Share " + (type == TYPE_EPISODE ? "episode" : "app")
				+ (imageUrl == null ? "" : " with image " + imageUrl));
	}

	static String composeText(int type, String trackName, String stationName, String podcastName, String episodeTitle,
			String shareUrl)
	{
		StringBuilder sb = new StringBuilder();
		// Empty parts are skipped together with their separators. Example: track "Intro", podcast
		// "Daily", episode "Ep 5", station "Radio X" and link "u" give "Intro - Daily - Ep 5:
		// Radio X u". An app share gives "Radio X u".
		if (type == TYPE_EPISODE)
		{
			append(sb, trackName, " - ");
			append(sb, podcastName, " - ");
			append(sb, episodeTitle, ": ");
			append(sb, stationName, " ");
		}
		else
		{
			append(sb, stationName, " ");
		}
		append(sb, shareUrl, "");
		// trim removes the separator left after the last non-empty part, e.g. "Radio X " becomes
		// "Radio X" when the link is empty.
		return sb.toString().trim();
	}

	private static void append(StringBuilder sb, String part, String separator)
	{
		if (!TextUtils.isEmpty(part))
		{
			sb.append(part).append(separator);
		}
	}

	static String encode(String value)
	{
		try
		{
			// Null becomes an empty parameter. The value is form-encoded, so spaces become "+" and
			// reserved characters are escaped.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return "";
		}
	}

	static Intent facebookIntent(String url)
	{
		// Facebook gets only the link, while Twitter gets the whole text.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + encode(url)));
	}

	static Intent twitterIntent(String text)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + encode(text)));
	}

	@Override
	public int getCategory()
	{
		return UiManager.CATEGORY_SHARE;
	}

	@Override
	public View createView(View parent)
	{
		// The sheet must exist before addButton runs. Buttons appear top to bottom in call order,
		// with cancel last.
		sheet = new LinearLayout(activity);
		sheet.setOrientation(LinearLayout.VERTICAL);
		sheet.setBackgroundColor(Color.argb(230, 255, 255, 255));
		sheet.setGravity(Gravity.CENTER_HORIZONTAL);
		addButton(R.string.share_facebook, new Runnable()
		{
			@Override
			public void run()
			{
				start(facebookIntent(shareUrl));
			}
		});
		addButton(R.string.share_twitter, new Runnable()
		{
			@Override
			public void run()
			{
				start(twitterIntent(text));
			}
		});
		addButton(R.string.share_email, new Runnable()
		{
			@Override
			public void run()
			{
				Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				mail.putExtra(Intent.EXTRA_SUBJECT, subject);
				mail.putExtra(Intent.EXTRA_TEXT, text);
				start(mail);
			}
		});
		addButton(R.string.share_other, new Runnable()
		{
			@Override
			public void run()
			{
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_SUBJECT, subject);
				send.putExtra(Intent.EXTRA_TEXT, text);
				start(Intent.createChooser(send, activity.getString(R.string.share_other)));
			}
		});
		addButton(R.string.cancel_button, new Runnable()
		{
			@Override
			public void run()
			{
				close();
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Without a layout the sheet is built but never attached; only setView receives it.
		if (layout != null)
		{
			layout.addView(sheet, lp);
		}
		setView(sheet);
		return sheet;
	}

	private void addButton(int label, final Runnable action)
	{
		Button button = new Button(activity);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				action.run();
			}
		});
		sheet.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void start(Intent intent)
	{
		try
		{
			// If no app takes the intent, the failure is only logged, and the sheet is closed
			// either way.
			activity.startActivityForResult(intent, REQUEST_SHARE);
		}
		catch (ActivityNotFoundException e)
		{
			LogFactory.get().w(ShareController.class, "No app to share with: " + e.getMessage());
		}
		close();
	}

	public void open()
	{
		open = true;
		// The sheet stays null until createView runs, so opening earlier only shows the layout.
		if (layout != null)
		{
			layout.setVisibility(View.VISIBLE);
		}
		if (sheet != null)
		{
			sheet.setVisibility(View.VISIBLE);
		}
	}

	public void close()
	{
		// This makes repeated closes harmless, e.g. a share action followed by the back key.
		if (!open)
		{
			return;
		}
		open = false;
		if (sheet != null)
		{
			sheet.setVisibility(View.GONE);
		}
		if (layout != null)
		{
			layout.setVisibility(View.GONE);
		}
	}

	public boolean isOpen()
	{
		return open;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results of other requests are ignored here.
		if (requestCode == REQUEST_SHARE)
		{
			LogFactory.get().i(ShareController.class, "Share finished with result " + resultCode);
		}
	}

	@Override
	public int handleBackPressed(Activity from)
	{
		// Back is consumed only for this controller's own activity, and only while the sheet is
		// open.
		if (from == activity && open)
		{
			close();
			return BACK_HANDLED;
		}
		return BACK_NOT_HANDLED;
	}

	@Override
	public void finalize()
	{
		super.finalize();
		// Views are touched only on the main thread. On any other thread the sheet reference is
		// just dropped and the view stays in the layout.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			close();
			if (sheet != null && layout != null)
			{
				layout.removeView(sheet);
			}
		}
		sheet = null;
	}
}
