/*
 * A cell for feed-style items: a rounded image, a publication date on a white rounded background,
 * and body text fixed at four lines. A click sends a local broadcast chosen by the item type of
 * the inherited data. Weather and traffic items open their menu screens with URLs from the station
 * profile. Every other item opens the stored url, either as a video episode when the source is
 * youtube and a guid exists, or as a web page with its image url and md5. Setters store fields
 * that only the click reads, and clearBlockData empties them so the cell can be reused.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.views.EllipsizingTextView;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.logging.LogFactory;

public class VerticalViewRssCell extends VerticalItemView {
	public EllipsizingTextView contentView;
	private TextView pubDateTexView;
	private ImageView titleImageView;
	private RoundedImageView imageView;
	private String url = "";
	private String source = "";
	private String guid = "";
	private String imgUrl = "";
	private String imgMd5 = "";
	/**
	 * After setNextScreenTitle this field is never empty; only clearBlockData sets it back to
	 * empty.
	 */
	private String nextScreenTitle = "";

	public VerticalViewRssCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalViewRssCell(Context context) {
		super(context);
	}

	public VerticalViewRssCell(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void initialize() {
		super.initialize();

		final float radius = controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);

		imageView = (RoundedImageView) findViewById(R.id.vertical_view_rss_image);
		imageView.setRadius(radius);
		imageView.setCornersEnabled(true, true, true, true);

		titleImageView = (ImageView) findViewById(R.id.vertical_view_rss_title_image);
		pubDateTexView = (TextView) findViewById(R.id.vertical_view_rss_pubdate);
		pubDateTexView.setTypeface(controller.getMainActivity().getUiManager()
				.getDefaultTypeface(), Typeface.NORMAL);

		contentView = (EllipsizingTextView) findViewById(R.id.vertical_view_rss_content);
		contentView.setTypeface(
				controller.getMainActivity().getUiManager()
						.getDefaultTypeface(), Typeface.NORMAL);

		pubDateTexView.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(getContext(), radius, Color.WHITE, false, false, true, true));

		// Starts the body blank until setContentText is called.
		contentView.setText("");

		// Fixes the body height at exactly four lines.
		setMaxLines(4);

		setClickable(true);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The type is checked on the data bound at click time; null data falls through to
				// the generic branch.
				if(data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == BlockFactory.LayoutContentTypes.WEATHER){
					Intent intent = new Intent();
					intent.setAction("com.mirabex.WKIMFM.menuItemClicked");
					intent.putExtra("com.mirabex.WKIMFM.USE_NAME", true);

					intent.putExtra("com.mirabex.WKIMFM.menuItemExtras", MenuActions.WEATHER_MENU_NAME);
					intent.putExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_WEATHER);
					// The screen URL comes from the station profile, not from this cell's url
					// field.
					intent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getWeatherUrl());
					intent.putExtra("nxt_scrn_title",  nextScreenTitle);
					if(analyticsEvent != null && analyticsEvent.supported()){
						intent.putExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
					}

					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

				} else if(data != null && BlockFactory.getItemTypeFromLocalId(data.getType())==BlockFactory.LayoutContentTypes.TRAFFIC){
					Intent intent = new Intent();
					intent.setAction("com.mirabex.WKIMFM.menuItemClicked");
					intent.putExtra("com.mirabex.WKIMFM.USE_NAME", true);

					intent.putExtra("com.mirabex.WKIMFM.menuItemExtras", MenuActions.TRAFFIC_NAME);
					intent.putExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_TRAFFIC);
					// The traffic branch mirrors the weather branch, but uses the traffic menu
					// name, event and profile URL.
					intent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getTrafficUrl());
					intent.putExtra("nxt_scrn_title", nextScreenTitle);
					if(analyticsEvent != null && analyticsEvent.supported()){
						intent.putExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
					}

					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

				} else {
					Intent intent = new Intent();
					intent.setAction("com.mirabex.WKIMFM.sliderOrCurrentMasterItemClicked");

					// The match ignores case, so "YouTube" qualifies, but only when a guid is also
					// present.
					if (!TextUtils.isEmpty(source)
							&& "youtube".equalsIgnoreCase(source)
							&& !TextUtils.isEmpty(guid)) {
						// The video branch sends no image url or md5.
						intent.putExtra("action_type", "video_episode");
						intent.putExtra("line2", nextScreenTitle);
						intent.putExtra("action_url", url);
						intent.putExtra("action_guid", guid);
					} else {
						// The web branch sends the title twice, as line2 and as nxt_scrn_title,
						// together with the image fields.
						intent.putExtra("action_type", "web4");
						intent.putExtra("action_url", url);
						intent.putExtra("line2", nextScreenTitle);
						intent.putExtra("nxt_scrn_title", nextScreenTitle);
						intent.putExtra("img_url", imgUrl);
						intent.putExtra("img_md5", imgMd5);
					}

					if(analyticsEvent !=null && analyticsEvent.supported()){
						intent.putExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
					}

					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				}
			}
		});
	}

	public void setNextScreenTitle(String nextScreenTitle){
		// Null or empty falls back to a string resource: the weather title when the bound data is
		// WEATHER, otherwise the default title. That makes the result depend on data being bound
		// before this call.
		if(TextUtils.isEmpty(nextScreenTitle)){
			if(data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == BlockFactory.LayoutContentTypes.WEATHER){
				this.nextScreenTitle = getResources().getString(R.string.weather_title);
			} else {
				this.nextScreenTitle = getContext().getString(R.string.default_title_for_rss_view_cell);
			}
		} else {
			this.nextScreenTitle = nextScreenTitle;
		}
	}

	public ImageView getImageView() {
		return imageView;
	}

	public ImageView getTitleImageView() {
		return titleImageView;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * text must not be null, because lastIndexOf is called on it directly. For example, "News
	 * (Mon)" yields "(Mon)", while "a (b) c" yields "" since it does not end with ")". The result
	 * is only logged, and the full text is shown unchanged.
	 */
	public void setContentText(String text) {
		// Trailing "(...)" part of the text, only logged
		int bracketBegin = text.lastIndexOf("(");
		String date = "";
		if(bracketBegin!=-1)
		{
			if(text.endsWith(")"))
			{
				date = text.substring(bracketBegin);
			}
		}
		LogFactory.get().i("TESTSTRINGS", "dateString = "+date);
		LogFactory.get().i("textsizetest", "texts="+contentView.getTextSize());

		contentView.setText(text);
	}

	public void setPubDateText(String text) {
		LogFactory.get().i("textsizetest", "pubDate="+pubDateTexView.getTextSize());
		pubDateTexView.setText(text);
	}

	public void setImgMd5(String imgMd5) {
		this.imgMd5 = imgMd5;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	@Override
	public void clearBlockData() {
		super.clearBlockData();
		contentView.setText("");
		// Resets the reused image before the next binding.
		controller.refreshImageBackground(imageView);
		url = "";
		source = "";
		guid = "";
		nextScreenTitle = "";
		imgUrl = "";
		imgMd5 = "";
	}

	/**
	 * Empties only the body text; url, guid and the other click fields are kept.
	 */
	public void clearText() {
		contentView.setText("");
	}

	/**
	 * The minimum, maximum and exact line counts are set to the same value, so the body is always
	 * that many lines tall.
	 */
	public void setMaxLines(int lines) {
		contentView.setMinLines(lines);
		contentView.setMaxLines(lines);
		contentView.setLines(lines);
	}
}
