/*
 * Shows a form for sending a text message together with first name, last name, phone and email to
 * the URL passed in the launching intent. A single shared TextWatcher is attached to all five
 * fields; on each edit it re-runs isSendButtonEnabled to swap the send button image, and edits to
 * the message field also refresh a remaining-characters counter. Clicking send re-checks the same
 * validation, hides the keyboard and calls mirabexHttpUtils.sendText. Its callbacks hide the
 * indicator and show the shared permissions overlay with a success or failure image; on success OK
 * closes the screen, on failure OK hides the overlay so the user can retry.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.views.RoundedFrameLayout;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

public class NewTextStationActivity extends BaseAdActivity {

    /**
     * Intent extra key whose value onCreate reads into url, the target of sendText.
     */
    public static final String CONTENT_URL_PARAMETER = "contentUrl";
    public static final String STATION_NAME_PARAMETER = "stationName";

    @InjectView(R.id.text_station_root_frame_layout)
    private RoundedFrameLayout rootFrameLayout;

    @InjectView(R.id.text_station_header_close_button)
    private ImageView headerCloseButton;

    @InjectView(R.id.text_station_header_text)
    private TextView headerTitleText;

    @InjectView(R.id.text_station_title)
    private TextView textStationTitle;

    @InjectView(R.id.text_station_message_et)
    private EditText messageEt;

    @InjectView(R.id.text_station_name_et)
    private EditText nameEt;

    @InjectView(R.id.text_station_lname_et)
    private EditText lnameEt;

    @InjectView(R.id.text_station_phone_et)
    private EditText phoneEt;

    @InjectView(R.id.text_station_email_et)
    private EditText emailEt;

    @InjectView(R.id.text_station_symbols)
    private TextView textSymbols;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @InjectView(R.id.indicator_image_layout)
    private View indicatorImageLayout;

    @InjectView(R.id.text_station_send_button)
    private ImageView sendButton;

    @InjectView(R.id.text_station_send_layout)
    private LinearLayout sendLayout;

    /**
     * Set once in onCreate from the intent; getStringExtra gives null when the extra is absent,
     * and that value is passed on to sendText as is.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_text_station_layout);

        overridePendingTransition(R.anim.slide_in, R.anim.empty_anim);

        rootFrameLayout.setCornersEnabled(true, true, false, false);
        headerTitleText.setTypeface(getUiManager().getCustomFont(2).getTypeface(), Typeface.NORMAL);
        textStationTitle.setTypeface(getUiManager().getCustomFont(2).getTypeface(), Typeface.NORMAL);

        url = getIntent().getStringExtra(CONTENT_URL_PARAMETER);

        // The counter starts at 500 of 500, matching the value afterTextChanged shows for an empty
        // message.
        textSymbols.setText(String.format(getString(R.string.tk8_text_chatacters), 500, 500));

        headerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while validation fails, so sendText is only reached with all
                // five fields filled and a matching email.
                if (!isSendButtonEnabled()) {
                    return;
                }

                hideKeyboard(NewTextStationActivity.this);
                mirabexHttpUtils.sendText(url, messageEt.getText().toString(), nameEt.getText().toString(), lnameEt.getText().toString(),
                        emailEt.getText().toString(), phoneEt.getText().toString(), handlerWrapper, new DataCallback<TextStation>() {
                    @Override
                    public void onReady(TextStation station) {
                        // Success: the overlay shows the sent image and its OK button finishes the
                        // activity; the send layout is hidden, so the same message cannot be sent
                        // again from this screen.
                        hideIndicator(indicatorImageView);
                        indicatorImageLayout.setVisibility(View.GONE);
                        showPermission(R.drawable.tk8_permission_text_message_send, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                exit();
                            }
                        }, null);
                        sendLayout.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError(Exception error) {
                        // Failure: OK hides the overlay and shows the send layout again, and the
                        // fields keep their text, so the user can press send again without
                        // retyping.
                        hideIndicator(indicatorImageView);
                        indicatorImageLayout.setVisibility(View.GONE);
                        showPermission(R.drawable.tk8_recorder_failed_send_background, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hidePermission();
                                sendLayout.setVisibility(View.VISIBLE);

                            }
                        }, null);
                        sendLayout.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onTimeout(SocketTimeoutException error) {
                        // A socket timeout is handled exactly like onError.
                        hideIndicator(indicatorImageView);
                        indicatorImageLayout.setVisibility(View.GONE);
                        showPermission(R.drawable.tk8_recorder_failed_send_background, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hidePermission();
                                sendLayout.setVisibility(View.VISIBLE);
                            }
                        }, null);
                        sendLayout.setVisibility(View.INVISIBLE);
                    }
                });

                // Called after sendText returns, whatever the later result of the request.
                omnitureHelper.onShared(NewTextStationActivity.this);
            }
        });

        sendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On release the image returns to normal or disabled depending on validation; any
                // other action shows the pressed image, but only while sending is allowed.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isSendButtonEnabled()) {
                        sendButton.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_send_button));
                    } else {
                        sendButton.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_send_button_disabled));
                    }
                } else {
                    if (isSendButtonEnabled()) {
                        sendButton.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_send_button_click));
                    }
                }

                // Returning false leaves the event unconsumed, so the click listener above still
                // receives the click.
                return false;
            }
        });

        // All five fields share one watcher, so a change in any of them can enable or disable
        // sending.
        messageEt.addTextChangedListener(textWatcher);
        nameEt.addTextChangedListener(textWatcher);
        lnameEt.addTextChangedListener(textWatcher);
        emailEt.addTextChangedListener(textWatcher);
        phoneEt.addTextChangedListener(textWatcher);
    }

    @Override
    public void onBackPressed() {
        // Back goes through exit so the slide-out transition is played as with the close button.
        exit();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every keystroke in any field, e.g. clearing the phone field switches the
            // button to its disabled image at once.
            if (isSendButtonEnabled()) {
                sendButton.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_send_button));
            } else {
                sendButton.setImageDrawable(getResources().getDrawable(R.drawable.tk8_record_send_button_disabled));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            // The watcher is shared, so the focus check keeps edits in the other four fields from
            // writing their lengths into the message counter.
            if (messageEt.isFocused()) {
                // Captured as a final local because the update runs later on handlerWrapper; e.g.
                // a 120-character message shows 380 of 500.
                final int left = s.length();
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        textSymbols.setText(String.format(getString(R.string.tk8_text_chatacters), 500 - left, 500));
                    }
                });
            }
        }
    };

    private boolean isSendButtonEnabled() {
        // Every field is trimmed first, so a message of only spaces counts as empty and keeps
        // sending disabled; the email must also pass isValidEmail.
        return (!TextUtils.isEmpty(messageEt.getText().toString().trim()) &&
                !TextUtils.isEmpty(nameEt.getText().toString().trim()) &&
                !TextUtils.isEmpty(lnameEt.getText().toString().trim()) &&
                isValidEmail(emailEt.getText().toString().trim()) &&
                !TextUtils.isEmpty(phoneEt.getText().toString().trim()));
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false before the pattern is applied.
        if (TextUtils.isEmpty(target))
            return false;

        // Uses the platform email pattern against the whole string, so surrounding text fails;
        // callers trim before calling.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public void showPermission(int drawableId, View.OnClickListener onOkCalback, View.OnClickListener onLaterCallback) {
        // The overlay is one view from the layout, reused for both the success and the failure
        // image.
        View view = findViewById(R.id.permissions);
        ImageView permissionBackground = (ImageView) view.findViewById(R.id.permission_background);
        ImageView permissionLater = (ImageView) view.findViewById(R.id.permission_later);
        Button permissionOk = (Button) view.findViewById(R.id.permission_ok);
        // The later button is always hidden here, although the given callback, null from every
        // caller in this class, is still set on it.
        permissionLater.setVisibility(View.INVISIBLE);
        permissionBackground.setImageDrawable(getResources().getDrawable(drawableId));
        view.setVisibility(View.VISIBLE);
        // Alpha is set to fully opaque each time the overlay is shown.
        view.setAlpha(1.0f);
        // The listener replaces whatever a previous call set, so each outcome gets its own OK
        // behaviour.
        permissionOk.setOnClickListener(onOkCalback);
        permissionLater.setOnClickListener(onLaterCallback);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) permissionLater.getLayoutParams();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            // A fresh view with no window gives a null token, and the call then has nothing to
            // hide.
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void hidePermission() {
        View view = findViewById(R.id.permissions);
        // GONE also removes the overlay from layout, unlike the INVISIBLE used for the send
        // layout.
        view.setVisibility(View.GONE);
    }

    void exit() {
        finish();
        // Must follow finish so the slide-out animation replaces the default closing transition.
        overridePendingTransition(R.anim.empty_anim, R.anim.slide_out);
    }
}
