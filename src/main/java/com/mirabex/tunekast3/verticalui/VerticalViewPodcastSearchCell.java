/*
 * A search-bar cell built from an EditText, a clear button shown only while text is present, and a
 * cancel button collapsed by setting its width to 0. Focusing the field pauses the host list's
 * data-change notifications and its auto-scroll timer. Losing focus restores both, empties the
 * field and hides the keyboard. The keyboard's search action broadcasts a menu-click intent that
 * carries the keywords and the next-screen url and title set beforehand. The cell then takes focus
 * itself, which is what moves focus off the field and runs the restore path.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuActions;
import com.axhive.utils.StringUtils;

public class VerticalViewPodcastSearchCell extends VerticalItemView {
	private EditText searchEdit;
	private View cancelSearchButton;
	private View clearSearchButton;
	private View searchHintTextView;
	/**
	 * Both fields are null until set and are sent unchanged in the search broadcast.
	 */
	private String nextScreenUrl;
	private String nextScreeTitle;
	
	public VerticalViewPodcastSearchCell(Context context) {
		super(context);

	}

	public VerticalViewPodcastSearchCell(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	public VerticalViewPodcastSearchCell(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public void setNextScreenUrl(String url){
		this.nextScreenUrl = url;
	}
	
	public void setNextScreeTitle(String title){
		nextScreeTitle = title;
	}
	
	/**
	 * Only the width is changed; the cancel button stays VISIBLE, and at width 0 it takes no
	 * space.
	 */
	private void showSearchButton(boolean show){
		
		if(show)
		{
			ViewGroup.LayoutParams p = cancelSearchButton.getLayoutParams();
			p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			cancelSearchButton.setLayoutParams(p);
		}
		else
		{
			ViewGroup.LayoutParams p = cancelSearchButton.getLayoutParams();
			p.width = 0;
			cancelSearchButton.setLayoutParams(p);
		}
	}
	@Override
	public void initialize() {
		super.initialize();

		searchEdit = (EditText)findViewById(R.id.podcast_search_edit);
		// Clips the cell to its outline and gives it an elevation of 6.
		setClipToOutline(true);
		setElevation(6f);

		cancelSearchButton = findViewById(R.id.podcast_search_cancel);
		clearSearchButton = findViewById(R.id.podcast_search_clear);
		searchHintTextView = findViewById(R.id.podcast_search_icon_layout);
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(v == searchEdit)
				{
					// On focus, notifications and the timer are paused before the cancel button
					// appears; on blur, the same steps run in reverse.
					if(hasFocus) {
						controller.getBlockFactory().disableNotifyDataSetChanged();
						controller.disableAutoScrollTimer();
						showSearchButton(true);
						controller.cancelAutoScrollTimer();
					}
					else {
						showSearchButton(false);
						controller.enableAutoScrollTimer();
						controller.startAutoScrollTimer();
						controller.getBlockFactory().enableNotifyDataSetChanged();
						// Emptying the text fires onTextChanged, which brings back the hint and
						// hides the clear button.
						searchEdit.setText("");
						hideKeyboard();
					}
				}
			}
		});
		searchEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on a field that already has focus fires no focus change, so the cancel
				// button is shown here as well.
				searchEdit.requestFocus();
				showSearchButton(true);
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				// The hint is visible only while the field is empty, and the clear button only
				// while it holds text.
				if(charSequence.length() > 0){
					searchHintTextView.setVisibility(GONE);
					clearSearchButton.setVisibility(VISIBLE);
				} else {
					searchHintTextView.setVisibility(VISIBLE);
					clearSearchButton.setVisibility(GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Only the search action is consumed; other actions return false and get the
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// The text is read before the next line empties it.
					searchPodcasts(textView.getText().toString());
					searchEdit.setText("");
                    showSearchButton(false);
					hideKeyboard();
					// Focus moves to the cell rather than the field, so searchEdit loses focus and
					// the blur branch runs.
					requestFocus();
					return true;
				}
				return false;
			}
		});

		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing keeps focus in the field, so the search stays open for new input.
				searchEdit.getText().clear();
				searchEdit.requestFocus();
			}
		});

		cancelSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Cancel empties the field and focuses the cell; the blur branch then collapses
                // cancel and resumes the timers.
                clearSearchButton.setVisibility(GONE);
				searchEdit.getText().clear();
				requestFocus();
				hideKeyboard();
			}
		});
		setFocusable(true);
		// Every directional focus target is this cell, so key navigation keeps focus here.
		setNextFocusDownId(this.getId());
		setNextFocusUpId(this.getId());
		setNextFocusLeftId(this.getId());
		setNextFocusRightId(this.getId());
		setFocusableInTouchMode(true);
		requestFocus();
	}

	private void searchPodcasts(String keywords) {
		// Empty keywords send nothing.
		if(!StringUtils.isEmpty(keywords)) {

			Intent intent = new Intent();
			intent.setAction("com.mirabex.WKIMFM.menuItemClicked");
			intent.putExtra("com.mirabex.WKIMFM.USE_NAME", true);
			intent.putExtra("nxt_scrn_title", nextScreeTitle);
			intent.putExtra("nxt_scrn_url",
					nextScreenUrl);

			intent.putExtra("com.mirabex.WKIMFM.menuItemExtras" , MenuActions.PODCAST_MENU_NAME);
			intent.putExtra("com.mirabex.WKIMFM.EXTRA_SEARCH_TEXT", keywords);

			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	}

	@Override
	public void clearBlockData() {
		super.clearBlockData();
		// Empties the field and hides the keyboard so a reused cell starts blank.
		searchEdit.setText("");
		hideKeyboard();
	}
	
	
}
