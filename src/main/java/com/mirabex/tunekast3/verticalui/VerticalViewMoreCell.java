/*
 * Turns a tap on a "more" cell into a local "menuItemClicked" broadcast, but only after
 * setReady(true). The type of the bound data picks the branch. Weather and traffic open their
 * named menu entries, with a URL from the station profile and the next-screen title. Every other
 * case, including null data, forwards destType with url, srcUrl, line1 and optional extended data.
 * clearBlockData drops readiness, so the cell ignores taps until it is refilled and marked ready
 * again.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.UiManager;

import java.io.Serializable;

public class VerticalViewMoreCell extends VerticalItemView {
	private String url = "";
	private String srcUrl = "";
	private String destType = "";
	private String line1 = "";
	private String line2 = "";
	private String imgUrl = "";
	private String imgMd5 = "";
	private String nextScreenTitle = "";
	private Serializable extendedData;
	/**
	 * Gates the click handler; callers set it after filling the fields.
	 */
	private boolean isReady = false;

	public VerticalViewMoreCell(Context context) {
		super(context);
	}

	public VerticalViewMoreCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalViewMoreCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void initialize() {
		super.initialize();

		setClickable(true);

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps on a cell that is not ready are ignored silently.
				if (isReady) {
					// The block type is looked up on every tap. With data null, both checks fail
					// and the generic branch runs.
					if (data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == BlockFactory.LayoutContentTypes.WEATHER) {
						Intent i = new Intent();

						i.setAction("com.mirabex.WKIMFM.menuItemClicked");
						i.putExtra("com.mirabex.WKIMFM.USE_NAME", true);
						i.putExtra("com.mirabex.WKIMFM.menuItemExtras",
							MenuActions.WEATHER_MENU_NAME);
						i.putExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_WEATHER);

						// The URL comes from the station profile at tap time rather than from the
						// url field, and the title comes from setNextScreenTitle.
						i.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getWeatherUrl());
						i.putExtra("nxt_scrn_title", nextScreenTitle);


						if (analyticsEvent != null && analyticsEvent.supported()) {
							i.putExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
						}

						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
					} else if (data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == BlockFactory.LayoutContentTypes.TRAFFIC) {
						Intent i = new Intent();

						i.setAction("com.mirabex.WKIMFM.menuItemClicked");
						i.putExtra("com.mirabex.WKIMFM.USE_NAME", true);
						i.putExtra("com.mirabex.WKIMFM.menuItemExtras", MenuActions.TRAFFIC_NAME);
						i.putExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_TRAFFIC);
						i.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getTrafficUrl());
						i.putExtra("nxt_scrn_title", nextScreenTitle);


						if (analyticsEvent != null && analyticsEvent.supported()) {
							i.putExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
						}

						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
					} else {
						Intent i = new Intent();

						i.setAction("com.mirabex.WKIMFM.menuItemClicked");
						i.putExtra("com.mirabex.WKIMFM.USE_NAME", true);
						// destType serves as both the menu name and the app reference name.
						i.putExtra("com.mirabex.WKIMFM.menuItemExtras", destType);
						i.putExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", destType);
						i.putExtra("nxt_scrn_url", url);
						i.putExtra("src_url", srcUrl);
						// This branch titles the next screen with line1, not nextScreenTitle, and
						// also sends url as view_type.
						i.putExtra("nxt_scrn_title", line1);
						i.putExtra("view_type", url);

						if (analyticsEvent != null && analyticsEvent.supported()) {
							i.putExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
						}

						// EXTENDED_DATA is added only when set, so receivers must allow for it
						// being absent.
						if (extendedData != null) {
							i.putExtra("EXTENDED_DATA", extendedData);
						}

						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
					}
				}
			}
		});

		controller.getUiManager().getCustomFont(0);

		getResources().getDimension(R.dimen.vui_item_more_text_size);

		int bkgndAccent = controller.getUiManager().asColor(UiManager.COLOR_ACCENT);

		new ColorDrawable(bkgndAccent);
	}

	public void setExtendedData(Serializable extendedData) {
		this.extendedData = extendedData;
	}

	public Serializable getExtendedData() {
		return this.extendedData;
	}

	public String getUrl() {
		return url;
	}

	public void setReady(boolean isReady) {
		this.isReady = isReady;
	}

	public void setNextScreenTitle(String title) {
		this.nextScreenTitle = title;
	}

	public void setSrcUrl(String srcUrl) {
		this.srcUrl = srcUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDestType() {
		return destType;
	}

	public void setDestType(String destType) {
		this.destType = destType;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getImgMd5() {
		return imgMd5;
	}

	public void setImgMd5(String imgMd5) {
		this.imgMd5 = imgMd5;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	@Override
	public void clearBlockData() {
		super.clearBlockData();

		isReady = false;
		url = "";
		srcUrl = "";
		destType = "";
		line1 = "";
		line2 = "";
		imgUrl = "";
		imgMd5 = "";

		// Nulling the payload keeps a reused cell from forwarding the previous item's extended
		// data.
		extendedData = null;
	}


}
