/*
 * Displays one carousel page as a rounded image, a title and a counter, and turns a tap into a
 * local "sliderOrCurrentMasterItemClicked" broadcast. initialize must run first: it finds the
 * child views, styles them with the cell image radius and installs the click listener. Setters
 * fill the destination fields that the listener reads at tap time. When pauseAudio is set and a
 * CarouselBlockController is attached, a tap first pauses playback and records which kind was
 * paused on the CarouselBlockData. clearBlockData blanks the text and fields so a recycled cell
 * can be refilled.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.logging.LogFactory;

public class VerticalViewCarouselCell extends VerticalItemView
{
	private TextView titleView = null;
	private TextView counterView = null;
	private RoundedImageView imageView = null;
	private LinearLayout textBoxLayout = null;
	
	/**
	 * Fields start as empty strings and clearBlockData resets them to empty, so an unfilled cell
	 * broadcasts empty extras rather than null ones.
	 */
	private String url = "";
	private boolean pauseAudio = false;
	private String destType = "";
	private String nextScreenTitle = "";
	private String line1 = "";
	private String imgUrl = "";
	private String imgMd5 = "";
	private String imageLogicalName = "";
	/**
	 * Needed both for pausing audio on tap and for loadImageFromCache; both steps are skipped
	 * while this is null.
	 */
	private CarouselBlockController carouselController = null;
	
	public VerticalViewCarouselCell(Context context)
	{
		super(context);
	}

	public VerticalViewCarouselCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public VerticalViewCarouselCell(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}	
	
	@SuppressWarnings("deprecation")
	@Override
	public void initialize()
	{
		super.initialize();
		
		// One radius drives the caption box's rounded white background, the image corners and the
		// title's left padding, which is a quarter of it in pixels; a 16px radius gives 4px
		// padding.
		float imageRaduis = controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);
		Drawable rect = ColorChanger.buildRoundedDrawable(getContext(), imageRaduis, Color.WHITE, true, true, true, true);

		// The cast requires the layout's title view to be an AutoEllipsizedTextView, otherwise
		// this throws ClassCastException.
		titleView = (AutoEllipsizedTextView)findViewById(R.id.vertical_view_carousel_title);
		
		titleView.setPadding(controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius) / 4, 0, 0, 0);
		
		counterView = (TextView)findViewById(R.id.vertical_view_carousel_counter);
		textBoxLayout = (LinearLayout)findViewById(R.id.vertical_view_carousel_text_box);
		// View.setBackgroundDrawable is deprecated, which is what the SuppressWarnings annotation
		// on initialize covers.
		textBoxLayout.setBackgroundDrawable(rect);
		
		imageView = (RoundedImageView)findViewById(R.id.vertical_view_carousel_image);
		
		imageView.setRadius(imageRaduis);
		imageView.setCornersEnabled(true, true, true, true);
		
		// The title stays empty until setTitleText supplies one.
		clearText();
		
		setClickable(true);
		
		setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				Intent i = new Intent();
				i.setAction("com.mirabex.WKIMFM.sliderOrCurrentMasterItemClicked");
				i.putExtra("action_type", destType);
				i.putExtra("action_url", url);
				
				// The analytics name is attached only when an event exists and reports itself
				// supported.
				if(analyticsEvent != null && analyticsEvent.supported()) {
					i.putExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
				}
				
				// pause whatever is playing and remember it on the carousel data
				if(pauseAudio && carouselController != null) {
					// Radio is checked first, so an episode is paused only when radio is not
					// playing. The flag is stored only when both data levels are present, and the
					// cast assumes the block data is CarouselBlockData. All of this happens before
					// the broadcast is sent.
					if(carouselController.getFactory().getMainActivity().getAudioServiceController().isRadioPlaying()) {
						carouselController.getFactory().getMainActivity().getAudioServiceController().pauseRadio();
						if(getData() != null && getData().getData() != null)
							((CarouselBlockData) getData().getData()).setRadioWasPaused(true);
					} else if(carouselController.getFactory().getMainActivity().getAudioServiceController().isEpisodePlaying()) {
						carouselController.getFactory().getMainActivity().getAudioServiceController().pauseEpisode();
						if(getData() != null && getData().getData() != null)
							((CarouselBlockData) getData().getData()).setEpisodeWasPaused(true);
					}
						
				}
				
				i.putExtra("line1", line1);
				// The receiver gets the next-screen title as line2, not a second text line.
				i.putExtra("line2", nextScreenTitle);
				i.putExtra("img_url", imgUrl);
				i.putExtra("img_md5", imgMd5);
				
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
			}
		});
	}
	
	public void setTitleText(String text)
	{
		titleView.setText(text);
	}
	
	/**
	 * Formats the pair as given with no range check, so (2, 5) shows "2 / 5".
	 */
	public void setCounterText(int currPos, int totalCount)
	{
		counterView.setText(currPos + " / " + totalCount);
	}
	
	public ImageView getImageView()
	{
		return imageView;
	}
	
	public TextView getTitleView()
	{
		return titleView;
	}
	
	public TextView getCounterView()
	{
		return counterView;
	}
	
	public LinearLayout getTextBoxLayout() {
		return textBoxLayout;
	}
	
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public void setDestType(String destType)
	{
		this.destType = destType;
	}
	
	public void setLine1(String line1)
	{
		this.line1 = line1;
	}
	
	/**
	 * A null or empty title becomes the default string resource. clearBlockData writes "" directly
	 * and bypasses this default.
	 */
	public void setNextScreenTitle(String nextScreenTitle)
	{
		if ( TextUtils.isEmpty(nextScreenTitle) )
		{
			this.nextScreenTitle = getContext().getString(R.string.default_title_for_web_view_cell);
		}
		else
		{
			this.nextScreenTitle = nextScreenTitle;
		}
	}
	
	public void setImgMd5(String imgMd5)
	{
		this.imgMd5 = imgMd5;
	}
	
	public void setImgUrl(String imgUrl )
	{
		this.imgUrl = imgUrl;
	}
	
	/**
	 * Assumes the image sits in a RelativeLayout, since its layout params are cast to that type.
	 * Calls made before initialize are ignored.
	 */
	public void setImageSize(int imageWidth, int imageHeight) 
	{
		if(this.imageView != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
			layoutParams.width = imageWidth;
			layoutParams.height = imageHeight;
			
			imageView.setLayoutParams(layoutParams);
		}
	}
	
	public void setPauseAudio(boolean pauseAudio)
	{
		this.pauseAudio = pauseAudio;
	}
	
	
	@Override
	public void clearBlockData()
	{
		super.clearBlockData();

		titleView.setText("");
		counterView.setText("");
		
		url = "";
		destType = "";
		line1 = "";
		imgUrl = "";
		nextScreenTitle = "";
		imgMd5 = "";
		// Resetting pauseAudio means a reused cell will not pause playback until
		// setPauseAudio(true) is called again.
		pauseAudio = false;
	}
	
	public void clearText()
	{
		titleView.setText("");
	}
	
	public void setCarouselController(CarouselBlockController carouselController) {
		this.carouselController = carouselController;
	}
	
	
	public void setImageLogicalName(String imageLogicalName) {
		this.imageLogicalName = imageLogicalName;
	}
	
	
	/**
	 * Does nothing until a controller and a non-empty logical name are set. It passes the current
	 * imgUrl and imgMd5, so set those first. The image goes into imageView through the carousel
	 * master atlas cache.
	 */
	public void loadImageFromCache() {
		if(carouselController != null && !TextUtils.isEmpty(imageLogicalName)) {
			VerticalUiController uiController = carouselController.getFactory().verticalUi();
			LogFactory.get().i(VerticalViewCarouselCell.class, "CAROUSEL: loading = " + imageLogicalName);
			uiController.checkAndLoadImage(imageLogicalName, imgUrl, imgMd5, imageView, 
					uiController.getCarouselMasterAtlasCache(), null, null, true);
		}
	}
	
	
	public void showCaptions(boolean visible) {
		// GONE rather than INVISIBLE, so hidden captions take no layout space.
		textBoxLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
}
