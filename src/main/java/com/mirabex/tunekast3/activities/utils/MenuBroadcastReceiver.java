/*
 * Turns menu-click broadcasts into the screen or action that each menu item asks for. onReceive
 * reads the item name, reference name and use-name flag from the broadcast and resolves them to a
 * type with the static extractItemType lookup against MenuActions.aliases. It then switches on
 * that type, and any type with no case of its own falls through to performWebSiteAction, which
 * picks a web screen by the "view_type" extra. Most branches build an explicit in-package intent
 * with the private Builder and pass it to MirabexAppUtils.openActivity. The call and SMS branches
 * reset and reconfigure the one shared UriContentController, while the alarm, downloads, settings
 * and custom branches only use it to send event requests. Location- and permission-gated branches
 * first show the activity's permission panel and continue only from its callbacks; weather and
 * traffic do this by re-sending this same menu broadcast once a location has been fetched.
 */
package com.mirabex.tunekast3.activities.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.DownloadsActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.MediaActivity;
import com.mirabex.tunekast3.activities.NewAudioRecorderActivity;
import com.mirabex.tunekast3.activities.NewTextStationActivity;
import com.mirabex.tunekast3.activities.NielsenSetupActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.RssActivity;
import com.mirabex.tunekast3.activities.ScheduleActivity;
import com.mirabex.tunekast3.activities.SettingsActivity;
import com.mirabex.tunekast3.activities.TrafficActivity;
import com.mirabex.tunekast3.activities.WeatherActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.activities.YoutubeChannelActivity;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.GigyaHelper;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;

import java.io.Serializable;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**
 * Each instance stays bound to one MainActivity. Every branch asks that activity for the station
 * profile, handler, HTTP utilities and helpers at the moment a broadcast arrives, so a branch
 * always sees the profile values current at that moment rather than values copied at construction.
 */
public class MenuBroadcastReceiver extends BroadcastReceiver {

    private MainActivity activity;
    /**
     * One resolver is created in the constructor and shared by every broadcast. The call and SMS
     * branches call clear() on it before setting their own flags. The alarm, downloads, settings,
     * custom and SMS follow-up paths only call makeAdditionalRequest on it.
     */
    private UriContentController uriReslover;

    /**
     * The three helpers are injected by the caller. omnitureHelper is reached only from runnables
     * posted after a call or an SMS intent. testingHelper swaps in test data for call and SMS
     * targets and replaces the device location in the weather and traffic branches.
     */
    private OmnitureHelper omnitureHelper;
    private NielsenHelper nielsenHelper;
    private TestingHelper testingHelper;

    public MenuBroadcastReceiver(MainActivity activity, OmnitureHelper omnitureHelper, NielsenHelper nielsenHelper, TestingHelper testingHelper) {
        this.activity = activity;
        this.omnitureHelper = omnitureHelper;
        this.nielsenHelper = nielsenHelper;
        this.testingHelper = testingHelper;
        // Built once with the activity's HTTP utilities and handler wrapper,
        // WebControlsActivity.class and the "content_url" key, so the activity must already
        // provide both the utilities and the handler when this receiver is constructed.
        this.uriReslover = new UriContentController(true, true, false, WebControlsActivity.class, "content_url", null, null, activity.getMirabexHttpUtils(),activity.getHandlerWrapper());
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Fallback type for the four-argument extractItemType. It is used when neither the
        // reference name nor the item name maps to a known type. Unless the value matches one of
        // the cases below, such a broadcast ends in the default branch and opens a web screen.
        int itemType = MenuActions.TYPE_DEFAULT;

        // The item name only takes part in the type lookup when the USE_NAME extra is true. It is
        // also reused as the event name in the custom branch.
        String itemExtras = intent.getStringExtra("com.mirabex.WKIMFM.menuItemExtras");
        String analyticsEvent = intent.getStringExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT");
        String currentRefName = intent.getStringExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME");
        // Defaults to false, so a broadcast without this extra is resolved by its reference name
        // alone.
        boolean useName = intent.getBooleanExtra("com.mirabex.WKIMFM.USE_NAME", false);

        // The analytics event is sent before dispatch, for every type. It is sent even when a
        // branch later gives up, as the YouTube branch does on an empty URL.
        if (!TextUtils.isEmpty(analyticsEvent)) {
            activity.getAnalyticsHelper().event(analyticsEvent);
        }

        // The four-argument overload never returns null, so unboxing the Integer for the switch
        // cannot fail here.
        switch (extractItemType(itemExtras, currentRefName, useName, itemType)) {
            case MenuActions.TYPE_PLAYLIST:

                // The playlist screen receives the title and URL copied from the broadcast, plus
                // the profile's display station name.
                new Builder(activity, PlaylistActivity.class)
                        .extractTitleAndUrlFromBroadcast(intent)
                        .andExtra("station_name", activity.getStationProfile().getDisplayStationName())
                        .openActivity();

                break;
            case MenuActions.TYPE_PODCASTS:

                // Podcasts and videos share PodcastActivity, which is told which kind to show by
                // "isVideo". Only this podcast branch forwards a search text, and that text falls
                // back to an empty string when the broadcast has none.
                new Builder(activity, PodcastActivity.class)
                        .extractTitleAndUrlFromBroadcast(intent)
                        .andExtra("isVideo", false)
                        .andExtra("EXTRA_PODCAST_SEARCH_TEXT", intent.getExtras().
                                getString("com.mirabex.WKIMFM.EXTRA_SEARCH_TEXT", ""))
                        .openActivity();
                break;
            case MenuActions.TYPE_YOUTUBE:

                // An empty or missing URL ends the branch with a toast, and nothing is opened.
                final String urlAddressVideo = intent.getStringExtra("nxt_scrn_url");
                if (TextUtils.isEmpty(urlAddressVideo)) {
                    CustomToast.showToast(activity, "Sorry this feature not avalable now");
                    break;
                }

                // When no channel id can be taken from the URL, the raw URL is shown in
                // WebContentActivity instead. Otherwise YoutubeChannelActivity receives the
                // channel id, not the URL, in its "nxt_scrn_url" extra.
                final String youtubeId = YoutubeChannelActivity.getChannelId(urlAddressVideo);
                if (TextUtils.isEmpty(youtubeId)) {
                    new Builder(activity, WebContentActivity.class)
                            .andExtra("content_url", urlAddressVideo)
                            .andExtra("content_title", intent.getStringExtra("nxt_scrn_title"))
                            .openActivity();

                } else {

                    new Builder(activity, YoutubeChannelActivity.class)
                            .andTitleAndUrl(intent.getStringExtra("nxt_scrn_title"), youtubeId)
                            .openActivity();

                }
                break;
            case MenuActions.TYPE_VIDEOS:

                // Same screen as the podcast branch with "isVideo" set to true, but no search-text
                // extra is passed.
                new Builder(activity, PodcastActivity.class)
                        .extractTitleAndUrlFromBroadcast(intent)
                        .andExtra("isVideo", true)
                        .openActivity();

                break;
            case MenuActions.TYPE_SCHEDULE:

                new Builder(activity, ScheduleActivity.class)
                        .extractTitleAndUrlFromBroadcast(intent)
                        .openActivity();

                break;
            case MenuActions.TYPE_WEB_ACTIVITY:
                // Opens the URL with its title kept, through the three-argument openWebActivity.
                openWebActivity(activity, WebContentActivity.class, intent);
                break;
            case MenuActions.TYPE_ALARMS:
                // The alarm setup opens first. The events request then goes out on its own, and
                // its success or failure is only logged.
                activity.openAlarmSetup();
                uriReslover.makeAdditionalRequest(uriReslover.createMirabexEventsUrl("alarm", "alarm"),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Alarms request success"),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Alarms request fail"));
                break;
            case MenuActions.TYPE_MULTISTATION:
                activity.openMultiStations();
                break;
            case MenuActions.TYPE_EXIT:
                activity.showContinueInBackgroundDialog();
                break;
            case MenuActions.TYPE_CALL_STATION: {

                // Order of the call flow: the number is swapped for test data under code 5010, a
                // click-to-call request is sent for logging, the test hook runs, the resolver
                // handles the number, and the analytics call is posted last.
                String toSend = intent.getStringExtra("nxt_scrn_url");

                String testToSend = testingHelper.prepareTestData(5010, toSend);

                // The profile must return a non-null string here, because isEmpty is called on it
                // directly. An empty string skips the logging request.
                String clickToCallUrl = activity.getStationProfile().getClickToCallUrl();
                if (!clickToCallUrl.isEmpty())
                    activity.getMirabexHttpUtils().getJSONData(clickToCallUrl, activity.getHandlerWrapper(),
                            new DataCallback<JSONObject>() {
                                @Override
                                public void onReady(JSONObject data) {
                                    if (data != null) {
                                        // A missing or non-integer err_code reads as -1 and is
                                        // logged nowhere. A value of 0 logs success, and any other
                                        // value logs a failure. For example, {"err_code":3} logs
                                        // "failed with code 3" and {} logs nothing.
                                        int errorCode = data.optInt("err_code", -1);
                                        if (errorCode != 0 && errorCode != -1)
                                            Log.i(MenuBroadcastReceiver.class.getSimpleName(), "CALL_STATION: Request failed with code " + Integer.toString(errorCode));
                                        else if (errorCode == 0)
                                            Log.i(MenuBroadcastReceiver.class.getSimpleName(), "CALL_STATION: Request success");

                                    } else
                                        Log.i(MenuBroadcastReceiver.class.getSimpleName(), "CALL_STATION: Request is ready but data is null");
                                }

                                @Override
                                public void onError(Exception e) {
                                    Log.i(MenuBroadcastReceiver.class.getSimpleName(), "CALL_STATION: Unable to handle request", e);
                                }

                                @Override
                                public void onTimeout(SocketTimeoutException ex) {
                                    Log.i(MenuBroadcastReceiver.class.getSimpleName(), "CALL_STATION: Request timeout", ex);
                                }
                            });

		        // Runs right after the logging request is started. It does not wait for that
		        // request, which reports back later through its callback.
		        testingHelper.test(5010, testToSend);

                // Resets the shared resolver and turns on fourceUsePhone and sendSmsOrPhoneEvents.
                // Unlike the SMS branch, this one leaves justReslobeUrl unset and starts no intent
                // of its own, so acting on the number is left to resloverUrl.
                uriReslover.clear().setOpenUnknownUrls(true).setAutoCompleteToHttpAndOpen(false).fourceUsePhone(true).sendSmsOrPhoneEvents(true);
		        uriReslover.resloverUrl(testToSend, activity);
		        // Posted to the activity's handler, so the analytics call runs as a later message
		        // instead of inside onReceive.
		        activity.getHandlerWrapper().post(new Runnable() {
                    @Override
                    public void run() {
                        omnitureHelper.onCall(activity);
                    }
                });
            }
                break;
            case MenuActions.TYPE_SMS_STATION:
            {
                // Order of the SMS flow: test data under code 5000, the test hook, resolve only,
                // build and start the send intent, then a follow-up request chosen by what the
                // resolver handled.
                String toSend = intent.getStringExtra("nxt_scrn_url");

                String testToSend = testingHelper.prepareTestData(5000, toSend);

                testingHelper.test(5000, testToSend);

                // These flags record whether the resolver treated the target as SMS or as a phone
                // number. They decide which follow-up request, if any, is sent after the intent
                // starts.
                boolean sms = false;
                boolean tel = false;
                // justReslobeUrl(true) makes the resolver only work out the URL and report what it
                // handled. Building and starting the intent stays in this branch.
                uriReslover.clear().setOpenUnknownUrls(true).setAutoCompleteToHttpAndOpen(false).fourceUseSms(true).sendSmsOrPhoneEvents(false).justReslobeUrl(true);
                String url;
                // When the resolver declines, the raw target becomes an SMS URI and is treated as
                // SMS. For example, "12345" becomes "smsto:12345".
                if(uriReslover.resloverUrl(testToSend, activity)) {
                    url = uriReslover.getReslovedUrl();
                    sms = uriReslover.isSmsHandled();
                    tel = uriReslover.isTelHandled();
                } else {
                    url = "smsto:" + testToSend;
                    sms = true;
                }

                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                // An empty body and compose mode are passed to whatever app handles the send
                // intent.
                smsIntent.putExtra("sms_body", "");
                smsIntent.putExtra("compose_mode", true);

                // resolveActivity returns null when no installed app accepts ACTION_SENDTO for
                // this URI. In that case an explanatory dialog is shown instead of calling
                // startActivity, which would throw for an unresolvable intent.
                if (activity.getPackageManager().resolveActivity(smsIntent, 0) != null) {
                    activity.startActivity(smsIntent);
                    activity.getHandlerWrapper().post(new Runnable() {
                        @Override
                        public void run() {
                            omnitureHelper.onShared(activity);
                        }
                    });
                    // When both flags are set, only an error is logged. With neither flag set, no
                    // follow-up request is sent. makeTelOrSmsUrl takes false for the SMS URL and
                    // true for the phone URL.
                    if(sms && tel)
                        LogFactory.get().e(MenuBroadcastReceiver.class, "Error. Tel and Sms handled together!");
                    else if(sms) {
                        uriReslover.makeAdditionalRequest(uriReslover.makeTelOrSmsUrl(false), uriReslover.onSmsSuccess, uriReslover.onSmsFail);
                    } else if(tel) {
                        uriReslover.makeAdditionalRequest(uriReslover.makeTelOrSmsUrl(true), uriReslover.onTelSuccess, uriReslover.onTelFail);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.call_device_not_supperted))
                            .setCancelable(true)
                            .setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
                                // Left empty because an AlertDialog closes itself when one of its
                                // buttons is pressed.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.show();
                }
            }
                break;
            case MenuActions.TYPE_TEXT_STATION:

                // The text-station screen reads its URL from "contentUrl" rather than the
                // "nxt_scrn_url" key most other screens here use.
                new Builder(activity, NewTextStationActivity.class)
                        .andExtra("contentUrl", intent.getStringExtra("nxt_scrn_url"))
                        .andExtra("stationName", activity.getStationProfile().getDisplayStationName())
                        .andExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"))
                        .openActivity();

                break;
            case MenuActions.TYPE_OPEN_MENU:
                // Both the handler and the menu controller are null-checked. The controller is
                // checked inside the posted runnable, so it is read only when the runnable runs.
                if (activity.getHandlerWrapper() != null) {
                    activity.getHandlerWrapper().post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.getMenuController() != null)
                                activity.getMenuController().openCloseMenu();
                        }
                    });
                }
                break;
            case MenuActions.TYPE_WEATHER: {

                // This runnable is invoked directly with run(), so it executes at once on the
                // receiver's thread. Nothing is posted or deferred.
                new Runnable() {
                    @Override
                    public void run() {

                        // The screen URL and the profile's weather audio URL both get the common
                        // dynamic parameters before any coordinates are filled in. Unlike the
                        // traffic branch, neither URL is checked for emptiness at this point.
                        String url = intent.getStringExtra("nxt_scrn_url");
                        url = activity.getMirabexHttpUtils().setCommonDynamicParameters(url);

                        String audioUrl = activity.getStationProfile().getWeatherAudioUrl();
                        audioUrl = activity.getMirabexHttpUtils().setCommonDynamicParameters(audioUrl);

                        // A known location opens the weather screen straight away. Without one,
                        // the location permission panel is shown, and the screen opens only after
                        // a later re-sent broadcast.
                        LocationPair lc = activity.getLocationProvider().location();
                        if(lc != null) {
                            // With fake location enabled, the fixed test coordinates replace the
                            // device's, even though a real location is available.
                            if(testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
                               // lat is replaced first and lon second on each URL. The audio URL
                               // is changed only when it is non-empty.
                               url = MirabexHttpUtils.replaceParameter(MirabexHttpUtils.replaceParameter(url, "lat", TestingHelper.FAKE_LATITUDE),
                                        "lon", TestingHelper.FAKE_LONNGITUDE);
                                if(!TextUtils.isEmpty(audioUrl))
                                    audioUrl = MirabexHttpUtils.replaceParameter(MirabexHttpUtils.replaceParameter(audioUrl, "lat", TestingHelper.FAKE_LATITUDE),
                                            "lon", TestingHelper.FAKE_LONNGITUDE);
                            } else {
                                url = MirabexHttpUtils.replaceParameter(MirabexHttpUtils.replaceParameter(url, "lat", lc.getLat()),
                                        "lon", lc.getLon());
                                if(!TextUtils.isEmpty(audioUrl))
                                    audioUrl = MirabexHttpUtils.replaceParameter(MirabexHttpUtils.replaceParameter(audioUrl, "lat", lc.getLat()),
                                            "lon", lc.getLon());
                            }

                            Intent itemClick = new Intent();
                            itemClick.putExtra("content_url", url);
                            itemClick.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
                            // Audio type 10 marks this as the weather use of WeatherActivity; the
                            // traffic branch opens the same activity with 11.
                            itemClick.putExtra("audio_type", 10);
                            itemClick.putExtra("audio_url", audioUrl);
                            itemClick.setClass(activity, WeatherActivity.class);
                            MirabexAppUtils.openActivity(activity, WeatherActivity.class, itemClick);

                        } else {

                            // Accepting hides the panel and asks the location provider for a last
                            // location, showing the given text when GPS is disabled. Denied and
                            // failed results each show their own message box.
                            View.OnClickListener isSelected = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.hidePermission();

                                    activity.getLocationProvider().getLastLocation(activity, null, activity.getString(R.string.gps_disabled_weather_traffic), true, new RunnableWithParams<LocationProvider.RequestResult>() {
                                        @Override
                                        public void run() {
                                            switch (getParam().result) {
                                                case LocationProvider.RESULT_DENIED:
                                                    DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_need_for_continue));
                                                    break;
                                                case LocationProvider.RESULT_FAILED:
                                                    DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_get_location_problems));
                                                    break;
                                                case LocationProvider.RESULT_OK:
                                                    // On success the menu broadcast is sent again with
                                                    // USE_NAME set, so the lookup tries the weather
                                                    // reference name first and then the weather menu
                                                    // name. The resend carries no analytics extra, so
                                                    // that event is not logged a second time.
                                                    Intent weatherBroadCast = new Intent();
                                                    weatherBroadCast
                                                            .setAction("com.mirabex.WKIMFM.menuItemClicked");
                                                    weatherBroadCast.putExtra("com.mirabex.WKIMFM.USE_NAME", true);
                                                    weatherBroadCast.putExtra(
                                                            "com.mirabex.WKIMFM.menuItemExtras", MenuActions.WEATHER_MENU_NAME);
                                                    weatherBroadCast.putExtra(
                                                            "com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_WEATHER);
                                                    weatherBroadCast.putExtra(
                                                            "nxt_scrn_title",
                                                            activity.getString(R.string.weather_title));
                                                    // Reads the profile through the activity's
                                                    // stationProfile field here, whereas the rest of the
                                                    // class uses getStationProfile().
                                                    weatherBroadCast
                                                            .putExtra(
                                                                    "nxt_scrn_url",
                                                                    activity.stationProfile
                                                                            .getWeatherUrl());

                                                    LocalBroadcastManager.getInstance(activity).sendBroadcast(
                                                            weatherBroadCast);
                                                    break;
                                            }
                                        }
                                    });

                                }
                            };

                            // Declining hides the panel and only explains that location is needed.
                            // Nothing is opened.
                            View.OnClickListener cancelAccess = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.hidePermission();
                                    DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_need_for_continue));
                                }
                            };

                            activity.showPermission(R.drawable.tk8_loaction_access, isSelected, cancelAccess);
                        }
                    }
                }.run();
            }

            break;
            case MenuActions.TYPE_TRAFFIC: {
                // A non-empty traffic service URL takes precedence. It opens TrafficActivity, and
                // the break leaves the switch before any location check.
                StationProfile stationProfile = activity.getStationProfile();
                final String trafficWebViewUrl = stationProfile.getTrafficUrl();
                final String trafficAudioUrl = stationProfile.getTrafficAudioUrl();
                String trafficServiceUrl = stationProfile.getTrafficServiceUrl();
                if (!TextUtils.isEmpty(trafficServiceUrl)) {
                    new Builder(activity, TrafficActivity.class)
                            .andExtra("nxt_scrn_url", trafficServiceUrl)
                            .openActivity();
                    break;
                }

                new Runnable() {
                    @Override
                    public void run() {

                        // Both URLs are captured as final values from the profile. Each step below
                        // is skipped for an empty URL, so an empty URL never gets parameters or
                        // coordinates.
                        String url = trafficWebViewUrl;
                        if(!TextUtils.isEmpty(url))
                            url = activity.getMirabexHttpUtils().setCommonDynamicParameters(url);

                        String audioUrl = trafficAudioUrl;
                        if(!TextUtils.isEmpty(audioUrl))
                            audioUrl = activity.getMirabexHttpUtils().setCommonDynamicParameters(audioUrl);

                        LocationPair lc = activity.getLocationProvider().location();
                        // Same location handling as the weather branch: fake test coordinates when
                        // that feature is on, the device's otherwise, and the permission panel
                        // when no location is known.
                        if(lc != null) {
                            if(testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
                                if(!TextUtils.isEmpty(url))
                                    url = MirabexHttpUtils.replaceParameter(MirabexHttpUtils.replaceParameter(url, "lat", TestingHelper.FAKE_LATITUDE),
                                            "lon", TestingHelper.FAKE_LONNGITUDE);
                                if(!TextUtils.isEmpty(audioUrl))
                                    audioUrl = MirabexHttpUtils.replaceParameter(MirabexHttpUtils.replaceParameter(audioUrl, "lat", TestingHelper.FAKE_LATITUDE),
                                            "lon", TestingHelper.FAKE_LONNGITUDE);
                            } else {
                                if(!TextUtils.isEmpty(url))
                                    url = MirabexHttpUtils.replaceParameter(MirabexHttpUtils.replaceParameter(url, "lat", lc.getLat()),
                                            "lon", lc.getLon());
                                if(!TextUtils.isEmpty(audioUrl))
                                    audioUrl = MirabexHttpUtils.replaceParameter(MirabexHttpUtils.replaceParameter(audioUrl, "lat", lc.getLat()),
                                            "lon", lc.getLon());
                            }

                            // URL extras are added only when non-empty, so WeatherActivity finds
                            // them absent rather than empty. The title and the audio type 11 are
                            // always set.
                            Intent itemClick = new Intent();
                            if(!TextUtils.isEmpty(url))
                                itemClick.putExtra("content_url", url);
                            if(!TextUtils.isEmpty(audioUrl))
                                itemClick.putExtra("audio_url", audioUrl);
                            itemClick.putExtra("audio_type", 11);
                            itemClick.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
                            itemClick.setClass(activity, WeatherActivity.class);
                            MirabexAppUtils.openActivity(activity, WeatherActivity.class, itemClick);

                        } else {

                            View.OnClickListener isSelected = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.hidePermission();

                                    activity.getLocationProvider().getLastLocation(activity, null, activity.getString(R.string.gps_disabled_weather_traffic), true, new RunnableWithParams<LocationProvider.RequestResult>() {
                                        @Override
                                        public void run() {
                                            switch (getParam().result) {
                                                case LocationProvider.RESULT_DENIED:
                                                    DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_need_for_continue));
                                                    break;
                                                case LocationProvider.RESULT_FAILED:
                                                    DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_get_location_problems));
                                                    break;
                                                case LocationProvider.RESULT_OK:
                                                    // The re-sent traffic broadcast carries no URL,
                                                    // because this branch reads all of its URLs from the
                                                    // station profile when it runs again.
                                                    Intent trafficBroadCast = new Intent();
                                                    trafficBroadCast
                                                            .setAction("com.mirabex.WKIMFM.menuItemClicked");
                                                    trafficBroadCast.putExtra("com.mirabex.WKIMFM.USE_NAME", true);
                                                    trafficBroadCast.putExtra(
                                                            "nxt_scrn_title",
                                                            activity.getString(R.string.traffic_title));
                                                    trafficBroadCast.putExtra(
                                                            "com.mirabex.WKIMFM.menuItemExtras", MenuActions.TRAFFIC_NAME);
                                                    trafficBroadCast.putExtra(
                                                            "com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_TRAFFIC);

                                                    LocalBroadcastManager.getInstance(activity).sendBroadcast(
                                                            trafficBroadCast);
                                                    break;
                                            }
                                        }
                                    });

                                }
                            };

                            // Declining hides the panel and shows the same location-needed message
                            // as in the weather branch.
                            View.OnClickListener cancelAccess = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.hidePermission();
                                    DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_need_for_continue));
                                }
                            };

                            activity.showPermission(R.drawable.tk8_loaction_access, isSelected, cancelAccess);
                        }
                    }
                }.run();
            }

            break;
            case MenuActions.TYPE_SHARE:
                // Runs on the UI thread. The side menu is toggled first, when a controller exists,
                // and the share menu is then opened.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(activity.getMenuController() != null)
                            activity.getMenuController().openCloseMenu();
                        activity.openShareMenu();
                    }
                });
                break;
            case MenuActions.TYPE_DOWNLOADS:

                // The downloads screen opens before the downloads event request is sent. That
                // request's result is only logged.
                new Builder(activity, DownloadsActivity.class)
                        .extractTitleAndUrlFromBroadcast(intent)
                        .openActivity();

                uriReslover.makeAdditionalRequest(uriReslover.createMirabexEventsUrl("downloads", "downloads"),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Downloads request success"),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Downloads request fail"));

                break;
            case MenuActions.TYPE_NIELSEN: {
                // An empty or null opt-out URL shows an explanatory dialog. Otherwise
                // NielsenSetupActivity opens with that URL and a fixed title.
                String optOutUrl = nielsenHelper.getOupOutUrl();
                if (TextUtils.isEmpty(optOutUrl)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.nielsen_no_opt_out_url))
                            .setCancelable(true)
                            .setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                } else {
                    new Builder(activity, NielsenSetupActivity.class)
                            .andExtra("content_url", optOutUrl)
                            .andExtra("content_title", activity.getString(R.string.nielsen_no_opt_out_title))
                            .openActivity();
                }
            }
                break;
            case MenuActions.TYPE_RSS_ITEMS:

                // The headline count 20 goes through the int overload. The style object from
                // "EXTENDED_DATA" goes through the Serializable overload and may be null when the
                // broadcast carries none.
                new Builder(activity, RssActivity.class)
                        .andExtra("SHARED_RSS_URL", intent.getStringExtra("nxt_scrn_url"))
                        .andExtra("SHARED_RSS_TITLE", intent.getStringExtra("nxt_scrn_title"))
                        .andExtra("SHARED_RSS_STATION_NAME", activity.getStationProfile().getDisplayStationName())
                        .andExtra("SHARED_RSS_HEADLINES", 20)
                        .andExtra("SHARED_RSS_NO_COVER_URL", activity.getStationProfile().getNoCoverUrl())
                        .andExtra("SHARED_RSS_STYLE", intent.getSerializableExtra("EXTENDED_DATA"))
                        .andExtra("SHARED_RSS_FOLLOW_US_URL", intent.getStringExtra("src_url"))
                        .openActivity();

                break;
            case MenuActions.TYPE_SETTINGS:

                // Settings opens with no extras, and the settings event request follows.
                new Builder(activity, SettingsActivity.class)
                        .openActivity();

                uriReslover.makeAdditionalRequest(uriReslover.createMirabexEventsUrl("settings", "settings"),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Settings request success"),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Settings request fail"));

                break;
            case MenuActions.TYPE_HELP:
                openWebActivity(activity, WebContentActivity.class, intent);
                break;
            case MenuActions.TYPE_CUSTOM:
                // The web screen opens first. The item name is then reused as the event name of
                // the custom request and inside both log messages, so a null name is passed on as
                // it stands.
                performWebSiteAction(intent);
                uriReslover.makeAdditionalRequest(uriReslover.createMirabexEventsUrl("custom", itemExtras),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Custom = " + itemExtras + " request success"),
                        new UriContentController.RunnableWithLog(UriContentController.class, "Custom = " + itemExtras + " request fail"));
                break;
            case MenuActions.TYPE_WEB_SITE:
                performWebSiteAction(intent);
                break;
            case MenuActions.TYPE_RECORD_AUDIO:
                // A device without a microphone only gets a dialog. With a microphone, a granted
                // permission opens the recorder at once; otherwise the mic permission panel
                // appears first.
                if(!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.microphone_device_not_supperted))
                            .setCancelable(true)
                            .setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                } else {
                    if(ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Long.valueOf makes the duration pick the Serializable overload of
                        // andExtra, because Builder has no long overload.
                        new Builder(activity, NewAudioRecorderActivity.class)
                                .andExtra("SHARED_MAX_RECORD_DURATION", Long.valueOf(activity.getStationProfile().getAudioMessageDuration()))
                                .andExtra("UPLOAD_MESSAGE_URL", activity.getStationProfile().getAudioMessageUrl())
                                .openActivity();
                    } else {
                        View.OnClickListener isSelected = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.hidePermission();
                                // Requests RECORD_AUDIO with request code 2, the same code used by
                                // every permission request in this class. The recorder opens only
                                // if the callback reports PERMISSION_GRANTED.
                                activity.permission(2,
                                        Manifest.permission.RECORD_AUDIO,
                                        activity.getString(R.string.permission_record_audio_title),
                                        activity.getString(R.string.instreamatic_permission_record_audio_message),
                                        new RunnableWithParams<Integer>() {
                                            @Override
                                            public void run() {
                                                if(getParam() == PackageManager.PERMISSION_GRANTED) {
                                                    new Builder(activity, NewAudioRecorderActivity.class)
                                                            .andExtra("SHARED_MAX_RECORD_DURATION", Long.valueOf(activity.getStationProfile().getAudioMessageDuration()))
                                                            .andExtra("UPLOAD_MESSAGE_URL", activity.getStationProfile().getAudioMessageUrl())
                                                            .openActivity();
                                                }
                                            }
                                        });
                            }
                        };

                        // Declining only hides the panel. The recorder is not opened and no
                        // message is shown.
                        View.OnClickListener cancelAccess = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.hidePermission();
                            }
                        };

                        activity.showPermission(R.drawable.tk8_mic_access, isSelected, cancelAccess);
                    }
                }
                break;
            case MenuActions.TYPE_GIGYA_LOGOUT:
                // The callback refreshes the menu for the new account state before checking the
                // answer. A true answer clears queued interstitial requests and sends message 803
                // to the radio and podcast categories. It then stops all audio, sends message 30
                // to both categories, and updates the overlay, in that order.
                activity.getGigiyHelper().logOut(activity, new RunnableWithParams<Boolean>() {
                    @Override
                    public void run() {
                        ((MenuController)activity.getUiManager().getPlayer(UiManager.CATEGORY_MENU)).updateMenuInDependOfGigya();
                        if(getParam()) {
                            LogFactory.get().i(MenuBroadcastReceiver.class, "User say: logout");
                            activity.getInterstitialController().clearRequestsQueue();
                            activity.getUiManager().receiveMessage(UiManager.CATEGORY_RADIO, 803, null);
                            activity.getUiManager().receiveMessage(UiManager.CATEGORY_PODCAST_APP, 803, null);
                            activity.getAudioServiceController().stopAnyAudio();
                            activity.getUiManager().receiveMessage(UiManager.CATEGORY_RADIO, 30, null);
                            activity.getUiManager().receiveMessage(UiManager.CATEGORY_PODCAST_APP, 30, null);
                            activity.updateGigyaOverlay();
                        } else {
                            LogFactory.get().i(MenuBroadcastReceiver.class, "User say: not logout");
                        }
                    }
                });
                break;
            case MenuActions.TYPE_GIGYA_UPDATE_PROFILE:
                // A logged-in user gets the profile dialog. Anyone else is sent into the start
                // flow, and the menu is refreshed when that flow's callback runs.
                if(activity.getGigiyHelper().getUserStatusWithoutOfSkipFlag() == GigyaHelper.STATUS_LOGGED_IN) {
                    activity.getGigiyHelper().showUpdateProfileDialog(activity);
                } else {
                    activity.getGigiyHelper().start(activity, new RunnableWithParams<Integer>() {
                        @Override
                        public void run() {
                            ((MenuController)activity.getUiManager().getPlayer(UiManager.CATEGORY_MENU)).updateMenuInDependOfGigya();
                        }
                    });
                }
                break;
            case MenuActions.TYPE_LOCATION_SERVICE:
                // Toggles the location services view: it is hidden when visible and shown
                // otherwise.
                if(activity.isLocationServiceVisible())
                    activity.hideLocationServices();
                else
                    activity.showLocationServices();

                break;
            case MenuActions.TYPE_MEDIA:
                // Media needs a camera feature and then three permissions in a fixed chain:
                // storage here, then microphone, then camera. Each step continues only when its
                // permission is already granted or is granted from its panel.
                if(!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.microphone_device_not_supperted))
                            .setCancelable(true)
                            .setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                } else {
                    if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        checkMicrophonePermissionForMedia();
                    } else {
                        View.OnClickListener isSelected = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.hidePermission();
                                activity.permission(2,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        activity.getString(R.string.permission_write_external_storage_title),
                                        activity.getString(R.string.permission_write_external_storage_message),
                                        new RunnableWithParams<Integer>() {
                                            @Override
                                            public void run() {
                                                if(getParam() == PackageManager.PERMISSION_GRANTED) {
                                                    checkMicrophonePermissionForMedia();
                                                }
                                            }
                                        });
                            }
                        };

                        View.OnClickListener cancelAccess = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.hidePermission();
                            }
                        };

                        activity.showPermission(R.drawable.tk8_storage_access, isSelected, cancelAccess);
                    }
                }
                break;
            default:
                // Any type without its own case, including the fallback default type, opens a web
                // screen chosen by "view_type".
                performWebSiteAction(intent);
                break;
        }
    }

    /**
     * Second step of the media chain, reached only after storage permission is held. It repeats
     * the microphone feature check and asks for RECORD_AUDIO before moving on to the camera step.
     */
    void checkMicrophonePermissionForMedia() {
        if(!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.microphone_device_not_supperted))
                    .setCancelable(true)
                    .setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } else {
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                continueCheckMediaPermissions();
            } else {
                View.OnClickListener isSelected = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.hidePermission();
                        activity.permission(2,
                                Manifest.permission.RECORD_AUDIO,
                                activity.getString(R.string.permission_record_audio_title),
                                activity.getString(R.string.instreamatic_permission_record_audio_message),
                                new RunnableWithParams<Integer>() {
                                    @Override
                                    public void run() {
                                        if(getParam() == PackageManager.PERMISSION_GRANTED) {
                                            continueCheckMediaPermissions();
                                        }
                                    }
                                });
                    }
                };

                View.OnClickListener cancelAccess = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining ends the media chain here, and MediaActivity is not opened.
                        activity.hidePermission();
                    }
                };

                activity.showPermission(R.drawable.tk8_mic_access, isSelected, cancelAccess);
            }
        }
    }

    /**
     * Last step of the media chain. MediaActivity opens only once the camera permission is held,
     * either already or after the panel and the system request grant it.
     */
    void continueCheckMediaPermissions() {
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            new Builder(activity, MediaActivity.class)
                    .openActivity();
        } else {
            View.OnClickListener isSelected = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.hidePermission();
                    activity.permission(2,
                            Manifest.permission.CAMERA,
                            activity.getString(R.string.permission_record_audio_title),
                            activity.getString(R.string.instreamatic_permission_record_audio_message),
                            new RunnableWithParams<Integer>() {
                                @Override
                                public void run() {
                                    if(getParam() == PackageManager.PERMISSION_GRANTED) {
                                        new Builder(activity, MediaActivity.class)
                                                .openActivity();
                                    }
                                }
                            });
                }
            };

            View.OnClickListener cancelAccess = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.hidePermission();
                }
            };

            activity.showPermission(R.drawable.tk8_camera_access, isSelected, cancelAccess);
        }
    }

    /**
     * The choice follows "view_type", compared without regard to case: empty goes to
     * WebContentActivity, "web" to WebInfoActivity, "web1" to WebControlsActivity without a title,
     * "web2" to WebContentActivity, "web3" to the external browser, and "web4" to
     * WebControlsActivity with a title. The "youtube" title check is reached only for a non-empty,
     * unrecognized type. For example, "Web1" opens WebControlsActivity with no "content_title"
     * extra.
     */
    void performWebSiteAction(Intent intent) {
        String viewType = intent.getStringExtra("view_type");
        String title = intent.getStringExtra("nxt_scrn_title");

        if (TextUtils.isEmpty(viewType)) {
            openWebActivity(activity, WebContentActivity.class, intent);
        } else if ("web".equalsIgnoreCase(viewType)) {
            openWebActivity(activity, WebInfoActivity.class, intent);
        } else if ("web1".equalsIgnoreCase(viewType)) {
            openWebActivity(activity, WebControlsActivity.class, intent, false);
        } else if ("web2".equalsIgnoreCase(viewType)) {
            openWebActivity(activity, WebContentActivity.class, intent);
        } else if ("web3".equalsIgnoreCase(viewType)) {
            MirabexAppUtils.openBrowser(activity, intent.getStringExtra("nxt_scrn_url"));
        } else if ("web4".equalsIgnoreCase(viewType)) {
            openWebActivity(activity, WebControlsActivity.class, intent);
        } else if (title != null && title.equalsIgnoreCase("youtube")) {
            openWebActivity(activity, WebControlsActivity.class, intent, true);
        } else {
            openWebActivity(activity, WebContentActivity.class, intent);
        }
    }

    /**
     * Convenience overload that always passes the title through.
     */
    private void openWebActivity(Activity activity, Class activityClass, Intent intent) {
        openWebActivity(activity, activityClass, intent, true);
    }

    /**
     * Builds an explicit intent limited to this app's package. It copies the broadcast's URL into
     * "content_url" and, when needTitle is set, its title into "content_title".
     */
    private void openWebActivity(Activity activity, Class activityClass, Intent intent, boolean needTitle) {
        final Intent webActivityIntent = new Intent();

        webActivityIntent.setClass(activity, activityClass);
        webActivityIntent.setPackage(activity.getPackageName());
        if (needTitle) {
            webActivityIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
        }
        webActivityIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));

        MirabexAppUtils.openActivity(activity, activityClass, webActivityIntent);
    }

    /**
     * Collects extras into an explicit intent for one activity class. The intent is opened only
     * when openActivity is called, so chained andExtra calls have no effect until then.
     */
    private static class Builder {
        private Intent intent = new Intent();
        private Class startActivityClass;
        private Activity activity;

        public Builder(Activity activity, Class startActivityClass) {
            this.intent.setClass(activity, startActivityClass);
            this.intent.setPackage(activity.getPackageName());
            this.startActivityClass = startActivityClass;
            this.activity = activity;
        }

        /**
         * Copies the broadcast's title and URL under the same keys, so the target screen reads the
         * same extra names as the broadcast.
         */
        public Builder extractTitleAndUrlFromBroadcast(Intent broadcastIntent) {
            intent.putExtra("nxt_scrn_title", broadcastIntent.getStringExtra("nxt_scrn_title"));
            intent.putExtra("nxt_scrn_url", broadcastIntent.getStringExtra("nxt_scrn_url"));
            return this;
        }

        public Builder andTitleAndUrl(String title, String url) {
            intent.putExtra("nxt_scrn_title", title);
            intent.putExtra("nxt_scrn_url", url);
            return this;
        }

        public Builder andExtra(String extra, String value) {
            intent.putExtra(extra, value);
            return this;
        }

        public Builder andExtra(String extra, boolean value) {
            intent.putExtra(extra, value);
            return this;
        }

        public Builder andExtra(String extra, int value) {
            intent.putExtra(extra, value);
            return this;
        }

        /**
         * Any Serializable value, including a boxed Long or null, lands here. Java chooses this
         * overload for arguments that fit none of the String, boolean or int overloads.
         */
        public Builder andExtra(String extra, Serializable value) {
            intent.putExtra(extra, value);
            return this;
        }

        public void openActivity() {
            MirabexAppUtils.openActivity(activity, startActivityClass, intent);
        }
    }

    /**
     * Looks up the lower-cased reference name first. The item name is tried only when useName is
     * true and the reference name is empty or not found. For example, with the reference name
     * "Foo" missing from aliases, useName true and item "Bar", the result is aliases.get("bar").
     * With useName false, the item is never used and the result may be null.
     */
    public static Integer extractItemType(String intentItemExtra, String currentRefName, boolean useName) {
        Integer type = null;
        if(!TextUtils.isEmpty(currentRefName)) {
            type = MenuActions.aliases.get(currentRefName.toLowerCase());
            if(useName && type == null && !TextUtils.isEmpty(intentItemExtra))
                type = MenuActions.aliases.get(intentItemExtra.toLowerCase());
        } else if(useName && !TextUtils.isEmpty(intentItemExtra))
            type = MenuActions.aliases.get(intentItemExtra.toLowerCase());

        return type;
    }

    /**
     * Same lookup, but a miss returns useDefValue instead of null, so callers can unbox the result
     * safely.
     */
    public static Integer extractItemType(String intentItemExtra, String currentRefName, boolean useName, final int useDefValue) {
        Integer type = extractItemType(intentItemExtra, currentRefName, useName);
        if(type == null)
            type = useDefValue;

        return type;
    }
}
