/*
 * Shows an opt-out page in a WebView and records the opt-out in shared preferences. Accepting sets
 * both the tk_opt_out and opt_out flags to 1 and shows a confirmation dialog. If the intent
 * carries an external URL, the dialog's OK then opens a second instance of this activity on that
 * page with using_external_policy_system set. That instance hides the buttons and writes the same
 * flags when it is created. Links starting with mailto: inside the page open an email chooser
 * instead of loading.
 */
package com.mirabex.tunekast3.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

public class OptOutActivity extends BaseActivity {
    Button acceptButton;
    Button cancelButton;
    WebView optOutContent;

    /**
     * Injected; used only to size the header from the p_new_top_bar_height dimension.
     */
    @Inject
    public UiCalculations uiCalculations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opt_out_activity);

        RelativeLayout header = (RelativeLayout) findViewById(R.id.header_layout);
        // The header may be absent from the layout, in which case the sizing step is skipped.
        if (header != null) {
            uiCalculations.calculateAndSetup(R.dimen.p_new_top_bar_height, CalculationTypes.Height, header);
        }

        // Header part of the UI.
        View back = findViewById(R.id.header_back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onLoad() {

    }

    @Override
    protected void onSave() {

    }

    @Override
    protected void onRestore() {

    }

    private void setupViews() {
        // Configure the views.
        optOutContent = (WebView) findViewById(R.id.opt_out_content);
        acceptButton = (Button) findViewById(R.id.opt_out_accept_button);
        cancelButton = (Button) findViewById(R.id.opt_out_cancel_button);

        // Both overloads route to handleUri. Returning true stops the WebView from loading the URL
        // itself, and false lets it navigate normally.
        WebViewClient client = new WebViewClient() {
            // The first method is for API level 24 and up, the second one for older levels.

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return handleUri(uri);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return handleUri(uri);
            }
        };

        // Check whether this page belongs to the external policy system.
        boolean usingExternalPolicySystem = getIntent().getBooleanExtra("using_external_policy_system", false);

        RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.opt_out_button_layout);

        // If the external policy page is being shown,
        // the user has already opted out.
        if (usingExternalPolicySystem)
        {
            // Make the buttons disappear...
            buttonLayout.setVisibility(View.GONE);
            // Opt out on the phone itself...
            preferences.edit().putInt("tk_opt_out", 1).apply();
            preferences.edit().putInt("opt_out", 1).apply();
        }

        String contentUrl = getIntent().getStringExtra("content_url");
        optOutContent.getSettings().setJavaScriptEnabled(true);
        optOutContent.setWebViewClient(client);
        optOutContent.loadUrl(contentUrl);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.edit().putInt("tk_opt_out", 1).apply();
                preferences.edit().putInt("opt_out", 1).apply();

                // With a non-empty external_name, the message is the confirmation text followed by
                // the both-text string, a space and the name. With it null or empty, only the
                // confirmation text is shown.
                String externalName = getIntent().getStringExtra("external_name");
                String msgText = getString(R.string.opt_out_confirmation_text);
                // Add information about the external name - if we have it...
                if (externalName != null && !externalName.isEmpty())
                {
                    msgText += getString(R.string.opt_out_confirmation_internal_external_both_text) + " " + externalName;
                }

                AlertDialog.Builder optOutDialogBuilder = new AlertDialog.Builder(OptOutActivity.this);
                optOutDialogBuilder.setTitle(R.string.opt_out_title);
                optOutDialogBuilder.setMessage(msgText);
                optOutDialogBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checked only when OK is tapped: a non-empty external_url opens the
                        // external policy page before this screen finishes; otherwise the screen
                        // just closes. The flags are already saved before the dialog appears.
                        String externalUrl = getIntent().getStringExtra("external_url");
                        if (externalUrl != null && !externalUrl.isEmpty()) {
                            Intent intent = new Intent();
                            // setClass and setPackage point the intent at this app's own
                            // OptOutActivity.
                            intent.setClass(OptOutActivity.this, OptOutActivity.class);
                            intent.setPackage(getPackageName());
                            intent.putExtra("content_url", externalUrl);
                            intent.putExtra("using_external_policy_system", true);

                            MirabexAppUtils.openActivity(OptOutActivity.this, OptOutActivity.class, intent);
                        }
                        OptOutActivity.this.finish();
                    }
                });
                optOutDialogBuilder.create().show();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptOutActivity.this.finish();
            }
        });
    }

    /**
     * Handles only URIs whose string starts with mailto:. The recipient is the rest of the string
     * once that prefix is removed, and it goes into an ACTION_SEND intent with the opt-out subject
     * and message template. Any other scheme returns false and loads in the WebView.
     */
    private boolean handleUri(Uri uri)
    {
        // Handle mailto links...
        if (uri.toString().startsWith("mailto:")) {
            String email = uri.toString().replace("mailto:", "");
            LogFactory.get().i("Going to send an email to " + email);
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.opt_out_email_subject));
            emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.opt_out_email_message_template), "(placeholder)"));
            try {
                // If starting the chooser throws ActivityNotFoundException, a message box saying
                // no email client is available is shown instead.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.email_send_title)));
            }
            catch(ActivityNotFoundException e) {
                DialogUtils.showMessageBox(OptOutActivity.this, getString(R.string.logs_ui_no_email_clients));
            }
            // Returns true even when no mail app could be started, so the WebView does not
            // navigate to the mailto URI itself.
            return true;
        }

        return false;
    }
}
