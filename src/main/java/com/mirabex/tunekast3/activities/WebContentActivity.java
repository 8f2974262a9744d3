/*
 * Shows a web page in BaseWebActivity's web view with a title header and a banner ad. The subclass
 * supplies the layout, web view and back-button ids. It reads the page from the content_url extra
 * and the title from content_title, and turns on DOM storage with a transparent background before
 * the URL loads. After super.onCreate it sizes the header, sets the title and creates the banner
 * place whose wrapper getAdView returns.
 */
package com.mirabex.tunekast3.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;

import roboguice.inject.InjectView;

public class WebContentActivity extends BaseWebActivity{

	@InjectView(R.id.header_title_textview)
	private TextView headerTextView;

	private AdManager.AdBannerPlace adPlace;
	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;

	private String title;

	@Override
	protected int getLayoutId() {
		return R.layout.web_content_layout;
	}

	@Override
	protected int getWebViewId() {
		return R.id.content;
	}

	@Override
	protected Integer getCloseButtonViewId() {
		return R.id.header_back_button;
	}

	@Override
	protected void setupWebViewBeforeLoadUrl() {
		super.setupWebViewBeforeLoadUrl();
		webView.getSettings().setDomStorageEnabled(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		RelativeLayout topBarLayout = (RelativeLayout) findViewById(R.id.header_layout);
		// The header is sized only if the layout contains one.
		if (topBarLayout != null) {
			uiCalculations.calculateAndSetup(R.dimen.p_new_top_bar_height, CalculationTypes.Height, topBarLayout);
		}
		title = getIntent().getStringExtra("content_title");
		headerTextView.setText(title);



		adPlace = adBannerRequestController.createPlace("web_content", "banner", this, adBannerContainer);
		initializeAdBanner();
	}

	@Override
	protected AdBannerRequestController.AdBannerWrapper getAdView() {
		// Null until onCreate has created the place.
		return adPlace != null ? adPlace.getWrapper() : null;
	}

	@Override
	public ViewGroup getAdBannerContainer() {
		return adBannerContainer;
	}

	@Override
	protected String getUrlFromIntent() {
		return getIntent().getStringExtra("content_url");
	}
}
