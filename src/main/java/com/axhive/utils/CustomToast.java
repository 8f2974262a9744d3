/*
 * Shows a toast on the main thread whichever thread calls it. Each time it asks the optional
 * carModeInformationProvider whether to use a centered long toast with a large custom TextView
 * instead of a plain short one.
 */
package com.axhive.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a toast from any thread; in car mode it shows a long toast with large text.
 */
public class CustomToast
{
	public interface CarModeInformationProvider
	{
		boolean isCarMode(Context context);
	}

	public static volatile CarModeInformationProvider carModeInformationProvider;

	private static final float CAR_MODE_TEXT_SIZE_SP = 28;

	public static void showToast(Context context, int textResId)
	{
		// The string is resolved on the calling thread, before any posting.
		showToast(context, context.getString(textResId));
	}

	public static void showToast(final Context context, final String text)
	{
		// Toasts are made and shown on the main looper; calls from other threads are posted there.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			show(context, text);
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					show(context, text);
				}
			});
		}
	}

	private static void show(Context context, String text)
	{
		// Read once into a local, since the field may be replaced from another thread.
		CarModeInformationProvider provider = carModeInformationProvider;
		if (provider != null && provider.isCarMode(context))
		{
			TextView view = new TextView(context);
			view.setText(text);
			view.setTextColor(Color.WHITE);
			// Black at alpha 0xCC, which is 204 of 255, or about 80% opaque.
			view.setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, CAR_MODE_TEXT_SIZE_SP);
			// 16 dp converted to pixels, for example 32 px at a density of 2.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
			view.setPadding(padding, padding, padding, padding);
			view.setGravity(Gravity.CENTER);
			Toast toast = new Toast(context);
			toast.setView(view);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else
		{
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}
}
