// Stand-in for the Triton Digital mobile SDK banner view com.tritondigital.ads.BannerView (the SDK is not available here).
// It delivers no ad: each request is answered, on the main thread, with onBannerLoadFailed(ERROR_NO_INVENTORY).
package com.tritondigital.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout
{
	public static final int ERROR_NO_INVENTORY = 204;

	public interface BannerListener
	{
		void onBannerLoaded(BannerView view);

		void onBannerLoadFailed(BannerView view, int errorCode);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private BannerListener listener;

	public BannerView(Context context)
	{
		super(context);
	}

	public void setBannerListener(BannerListener listener)
	{
		this.listener = listener;
	}

	public void showAd(String adRequestUrl)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
				{
					listener.onBannerLoadFailed(BannerView.this, ERROR_NO_INVENTORY);
				}
			}
		});
	}

	public void release()
	{
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}
}
