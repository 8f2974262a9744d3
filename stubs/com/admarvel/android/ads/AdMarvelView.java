// Stand-in for the AdMarvel (Opera Mediaworks) SDK banner view com.admarvel.android.ads.AdMarvelView.
// The SDK is not available here: every request is answered, on the main thread, with onFailedToReceiveAd (no ad found).
package com.admarvel.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Map;

public class AdMarvelView extends View
{
	public static final int ERROR_NO_AD_FOUND = 204;

	public interface AdMarvelViewListener
	{
		void onReceiveAd(AdMarvelView view);

		void onFailedToReceiveAd(AdMarvelView view, int errorCode, String errorReason);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdMarvelViewListener listener;

	public AdMarvelView(Context context)
	{
		super(context);
	}

	public void setListener(AdMarvelViewListener listener)
	{
		this.listener = listener;
	}

	public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
				{
					listener.onFailedToReceiveAd(AdMarvelView.this, ERROR_NO_AD_FOUND, "NO_AD_FOUND");
				}
			}
		});
	}

	public void destroy()
	{
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}
}
