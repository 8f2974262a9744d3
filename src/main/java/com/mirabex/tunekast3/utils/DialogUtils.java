/*
 * Static helpers that build AlertDialogs with one OK button or an OK/Cancel pair. Every one-button
 * overload ends in the four-argument showMessageBox, which returns null instead of showing on a
 * finishing activity or a null context. The two-button builder leaves showing to the caller and
 * runs the chosen runnable through post.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.axhive.logging.LogFactory;

/**
 * Simple message boxes.
 */
public class DialogUtils
{
	public static AlertDialog showMessageBox(Context context, String message)
	{
		return showMessageBox(context, null, message, null);
	}

	public static AlertDialog showMessageBox(Context context, String title, String message)
	{
		return showMessageBox(context, title, message, null);
	}

	public static AlertDialog showMessageBox(Context context, String message, Runnable onClose)
	{
		return showMessageBox(context, null, message, onClose);
	}

	public static AlertDialog showMessageBox(Context context, String title, String message, final Runnable onClose)
	{
		// Callers must expect null when nothing is shown.
		if (!canShow(context))
		{
			LogFactory.get().w(DialogUtils.class, "Message not shown, its screen is closing: " + message);
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null)
		{
			builder.setTitle(title);
		}
		builder.setMessage(message);
		// Back cannot dismiss the box, so it closes only through OK, which runs onClose.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				if (onClose != null)
				{
					onClose.run();
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	public static AlertDialog showMessageBoxAndFinish(String message, final Activity activity)
	{
		return showMessageBox(activity, null, message, new Runnable()
		{
			@Override
			public void run()
			{
				activity.finish();
			}
		});
	}

	/**
	 * Builds (does not show) a two-button box; the chosen button's runnable is posted through the handler.
	 */
	public static AlertDialog showOkCancelMessageBox(Context context, String title, String message, String okLabel,
			String cancelLabel, boolean cancelable, final Runnable onOk, final Runnable onCancel,
			final HandlerWrapper handler)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// When cancelable, dismissing with back runs neither runnable.
		builder.setCancelable(cancelable);
		builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				post(handler, onOk);
			}
		});
		builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				post(handler, onCancel);
			}
		});
		return builder.create();
	}

	private static void post(HandlerWrapper handler, Runnable runnable)
	{
		if (runnable == null)
		{
			return;
		}
		// Without a handler, the runnable runs at once on the click's thread; a null runnable is
		// skipped.
		if (handler != null)
		{
			handler.post(runnable);
		}
		else
		{
			runnable.run();
		}
	}

	private static boolean canShow(Context context)
	{
		// Non-activity contexts can show a box, while a finishing activity cannot.
		return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
	}
}
