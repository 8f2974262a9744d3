/*
 * A list cell that shows a title, with a smaller orange subtitle appended after it, in one
 * auto-ellipsizing text view beside a rounded image. Setters store the destination fields (url,
 * destination type, image url and md5, next-screen title and url, an optional extra Bundle), and
 * the click handler reads them. On click, a station cell in a multistation app switches station;
 * any other cell sends those fields in a local broadcast. initialize must run before the text
 * setters, because updateText writes into the text view. The line budgets must be set before the
 * texts, since they are read only while rendering.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.logging.LogFactory;

public class VerticalViewPlaylistCell extends VerticalItemView {

	/**
	 * Line budgets passed to getCuttedTextForSizesForLines; changing them does not reflow text
	 * that is already set until a text setter or clearText runs again.
	 */
	private int linesInTitle = 0;
	private int linesInSubtitle = 0;
	/**
	 * Serves as the station identifier for ChangeStationTo on station cells and as action_url in
	 * the broadcast for all others.
	 */
	private String url = "";
	private String destType = "";

	/**
	 * Starts as an empty spannable so the TextUtils.isEmpty check in updateText holds before any
	 * title is set.
	 */
	private SpannableString title = new SpannableString("");
	private SpannableString subtitle = new SpannableString("");
	/**
	 * Sent as line2 in the broadcast; it is never shown in this cell.
	 */
	private String nextScreenTitle = "";

	private AutoEllipsizedTextView textView;
	private ImageView titleImageView; 
	private RoundedImageView imageView;
	private String imgUrl = "";
	private String imgMd5 = "";
    private String nextScreenUrl = "";
    /**
     * Defaults to 0 and is only compared with BlockFactory.LayoutContentTypes.STATIONS.
     */
    private int contentType;
    /**
     * Optional; merged after the fixed extras, so a key such as action_url in this Bundle replaces
     * the value put before it.
     */
    private Bundle additionalIntentParameters;

	public VerticalViewPlaylistCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalViewPlaylistCell(Context context) {
		super(context);
	}

	public VerticalViewPlaylistCell(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void initialize() {
		super.initialize();
		// One radius serves the image corners and the text background, and a quarter of it in
		// pixels becomes the text's left padding.
		final float radius = controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);
		textView = (AutoEllipsizedTextView) findViewById(R.id.vertical_view_playlist_text);
		textView.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(getContext(), radius, Color.WHITE, false, false, true, true));
		// Integer division truncates; for example, a 18px radius gives 4px of left padding.
		textView.setPadding(controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius)/4, 0, 0, 0);
		titleImageView = (ImageView) findViewById(R.id.vertical_view_playlist_title_image);
		imageView = (RoundedImageView) findViewById(R.id.vertical_view_playlist_image);
		imageView.setRadius(radius);
		imageView.setCornersEnabled(true, true, true, true);
		setClickable(true);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

                // Station cells switch the current station when the app is multistation
                if(contentType == BlockFactory.LayoutContentTypes.STATIONS && controller.getChangeMultistationHelper().isMultistation())
                {
                    // A failing station change is only logged, and no broadcast is sent as a
                    // fallback.
                    try {
                        controller.getChangeMultistationHelper().ChangeStationTo(getContext(), controller.getHandler(), url);

                    } catch (Exception e) {
                        LogFactory.get().e(VerticalViewPlaylistCell.class, "Fail to parse next station id");
                    }
                }else{

                    // Extras are read from the fields at click time, so setters called after
                    // binding still take effect.
                    Intent intent = new Intent();
                    intent.setAction("com.mirabex.WKIMFM.sliderOrCurrentMasterItemClicked");
                    intent.putExtra("action_type", destType);
                    intent.putExtra("action_url", url);
                    intent.putExtra("img_url", imgUrl);
                    intent.putExtra("img_md5", imgMd5);
                    // toString drops any spans, so receivers get the plain title.
                    intent.putExtra("line1", title.toString());
                    intent.putExtra("line2", nextScreenTitle);
                    intent.putExtra("next_screen_url", nextScreenUrl);
                    if(additionalIntentParameters!=null) {
                        intent.putExtras(additionalIntentParameters);
                    }
                    // The analytics event name is added only when the inherited analyticsEvent
                    // exists and reports itself as supported.
                    if(analyticsEvent !=null && analyticsEvent.supported()){
                        intent.putExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                    }
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
			}
		});
		
	}

    public void setNextScreenUrl(String nextScreenUrl){
        this.nextScreenUrl = nextScreenUrl;
    }

    public void setAdditionalIntentParameters(Bundle additionalIntentParameters){
        this.additionalIntentParameters = additionalIntentParameters;
    }

	public void setTitleText(String text) {
		// Each text setter re-renders everything; updateText replaces subtitle with its cut copy,
		// so a later call cuts the already-cut subtitle again.
		this.title = SpannableString.valueOf(text);
		updateText();
	}

	public void setSubtitleText(String text) {
		this.subtitle = SpannableString.valueOf(text);
		updateText();
	}

	public void setNextScreenTitle(String nextScreenTitle) {
		this.nextScreenTitle = nextScreenTitle;
	}

	public RoundedImageView getImageView() {
		return imageView;
	}

	public ImageView getTitleImageView() {
		return titleImageView;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDestType(String destType) {
		this.destType = destType;
	}

	public void setContentType(int contentType){
		this.contentType = contentType;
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
		// Resets the reused image before the next binding.
		controller.refreshImageBackground(imageView);
		this.textView.setText("");
		url = "";
		destType = "";
		title = SpannableString.valueOf("");
		nextScreenTitle = "";
		subtitle = SpannableString.valueOf("");
		imgUrl = "";
        // clear() empties the Bundle object itself, so a caller still holding it also sees it
        // emptied.
        if(additionalIntentParameters!=null) {
            additionalIntentParameters.clear();
            additionalIntentParameters = null;
        }
		imgMd5 = "";
	}

	/**
	 * With no title, the subtitle is shown as-is, with no cutting or spans. Otherwise the title is
	 * cut to linesInTitle and the subtitle to linesInSubtitle, both at the view's current width
	 * and height; then the subtitle is colored, sized and appended.
	 */
	private void updateText()
	{
		if(TextUtils.isEmpty(title))
			textView.setText(subtitle);
		else
		{
			String str = textView.getCuttedTextForSizesForLines(title.toString(), textView.getWidth(), textView.getHeight(), linesInTitle);
			textView.setText(str);
			// The original subtitle is not kept; the field now holds the cut text that receives
			// the spans below.
			subtitle = SpannableString.valueOf(textView.getCuttedTextForSizesForLines(subtitle.toString(), textView.getWidth(), textView.getHeight(), linesInSubtitle));
			subtitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_orange_player_subtitle)), 0, subtitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			subtitle.setSpan(new AbsoluteSizeSpan(controller.getCalculations().dimenInPixels(R.dimen.vui_item_subtitle_text_size)), 0, subtitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
			textView.append(subtitle);
		}
	}

	public void clearText() {
		title = SpannableString.valueOf("");
		nextScreenTitle = "";
		subtitle = SpannableString.valueOf("");
		// With the title empty, this shows the now-empty subtitle, which blanks the view.
		updateText();
	}

	public void setLinesInTitle(int linesInTitle) {
		this.linesInTitle = linesInTitle;
	}

	public void setLinesInSubtitle(int linesInSubtitle) {
		this.linesInSubtitle = linesInSubtitle;
	}

	/**
	 * Setting the minimum, maximum and exact line count to one value fixes the text height at that
	 * many lines.
	 */
	public void setMaxTextViewLines(int maxLines) {
		textView.setMaxLines(maxLines);
		textView.setMinLines(maxLines);
		textView.setLines(maxLines);
	}
	
	

}
