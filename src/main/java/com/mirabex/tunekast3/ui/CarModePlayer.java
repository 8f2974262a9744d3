/*
 * Runs a full-screen car-mode player inside a parent layout, built from four controls that
 * setupView creates, initializes, attaches to playerView and stores in controls by id. Touches on
 * the background panel go through a gesture detector: a single tap toggles playback, a double tap
 * asks for the location and starts weather audio, and a horizontal drag changes the volume. While
 * the player is shown, the activity's touch listener is saved and cleared; finalize restores it
 * and removes the view. stationType chooses between radio and episode handling and sets the
 * reported category.
 */
package com.mirabex.tunekast3.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.ui.controls.CarModeAdPannelControl;
import com.mirabex.tunekast3.ui.controls.CarModeExitButton;
import com.mirabex.tunekast3.ui.controls.CarModeIconsControl;
import com.mirabex.tunekast3.ui.controls.CarModeStateControl;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

public class CarModePlayer extends UiController {

    /**
     * Ids under which setupView stores each control in controls.
     */
    public static class Controls {
        public static final int EXIT_BUTTON = 8001;
        public static final int STATUS_LABEL = 8002;
        public static final int ICONS = 8003;
        public static final int AD_PANEL = 8004;
    }

    private RelativeLayout playerView;
    private RelativeLayout parentView;
    private MainActivity mainActivity;
    /**
     * Holds the activity's touch listener from before setupView cleared it, so finalize can
     * restore it.
     */
    private MainActivity.MotionEventListener mainActivityMotionEventListener;

    private GestureDetectorCompat gestureDetector;

    private SharedPreferences preferences;
    /**
     * Defaults to 0; getCategory checks only for 3, and the tap handler acts only on 0 and 3.
     */
    private int stationType = 0;

    public void setStationType(int stationType) {
        this.stationType = stationType;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public View getView() {
        return playerView;
    }

    /**
     * Must be set before setupView, which reads and clears this activity's touch listener.
     */
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void setView(View view) {
        this.playerView = (RelativeLayout)view;
    }

    @Override
    public int getCategory() {
        // Any stationType other than 3, including the default 0, reports the radio category.
        if(stationType == 3) {
            return UiManager.CATEGORY_PODCAST_APP;
        } else {
            return UiManager.CATEGORY_RADIO;
        }
    }

    @Override
    public View createView(View parentView) {
        this.parentView = (RelativeLayout) parentView;
        LayoutInflater inflater =
                (LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so it is not attached to parentView here; the layout params set
        // at the end of setupView size it.
        playerView = (RelativeLayout) inflater.inflate(R.layout.car_mode_activity, null);
        uiManager.setDefaultFontForView(playerView);
        return this.playerView;
    }

    @Override
    public void setupView() {
        // Requires createView or setView to have run first, since getView supplies the context for
        // preferences and every control receives playerView.
        super.setupView();
        preferences = PreferenceManager.getDefaultSharedPreferences(getView().getContext());
        CarModeExitButton carModeExitButton = new CarModeExitButton(this, Controls.EXIT_BUTTON);
        carModeExitButton.initialize();
        carModeExitButton.setupView(uiCalculations, playerView);
        controls.put(carModeExitButton.getId(), carModeExitButton);

        CarModeAdPannelControl carModeAdPannelControl = new CarModeAdPannelControl(this,
                Controls.AD_PANEL);
        carModeAdPannelControl.initialize();
        carModeAdPannelControl.setupView(uiCalculations, playerView);
        controls.put(carModeAdPannelControl.getId(), carModeAdPannelControl);

        CarModeIconsControl carModeIconsControl = new CarModeIconsControl(this, Controls.ICONS);
        carModeIconsControl.initialize();
        carModeIconsControl.setupView(uiCalculations, playerView);
        controls.put(carModeIconsControl.getId(), carModeIconsControl);


        CarModeStateControl carModeStateControl = new CarModeStateControl(this, Controls.STATUS_LABEL);
        carModeStateControl.initialize();
        carModeStateControl.setupView(uiCalculations, playerView);
        // Only the state control is registered as a listener; the other three are stored but not
        // registered here.
        registerListener(carModeStateControl, 10, 30, 20, 50, 40, 25);
        controls.put(carModeStateControl.getId(), carModeStateControl);
        playerView.setVisibility(View.VISIBLE);
        View vizualizePanel = playerView.findViewById(R.id.car_mode_background);
        // The listener reads gestureDetector at each touch, so it uses the detector created
        // further down in setupView.
        vizualizePanel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });


        RelativeLayout.LayoutParams playerViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        playerView.setLayoutParams(playerViewParams);
        gestureDetector = new GestureDetectorCompat(context(), new CustomGestureDetector());
        // Saves the activity's current touch listener before clearing it; finalize hands the saved
        // listener back.
        mainActivityMotionEventListener = mainActivity.getActiveTouchListener();
        mainActivity.setActiveTouchListener(null);
    }

    /**
     * Undoes setupView: restores the saved touch listener, detaches playerView from parentView and
     * hides parentView. Needs createView to have set parentView.
     */
    @Override
    public void finalize() {
        super.finalize();
        mainActivity.setActiveTouchListener(mainActivityMotionEventListener);
        parentView.removeView(playerView);
        parentView.setVisibility(View.GONE);
    }

    /**
     * Turns touches on the background panel into playback, weather and volume actions; callbacks
     * with no action return false or do nothing.
     */
    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // With stationType 0 a tap toggles the radio; with 3 a playing episode is paused,
            // otherwise runNextPlay is called; any other value does nothing.
            if(stationType == 0) {
                if(audioController.isRadioPlaying()) {
                    audioController.pauseRadio();
                    LogFactory.get().i(CarModePlayer.class, "Pause");
                } else {
                    audioController.playRadio();
                    LogFactory.get().i(CarModePlayer.class, "Play");
                }
            } else if(stationType == 3) {
                if (audioController.isEpisodePlaying()) {
                    audioController.pauseEpisode();
                    LogFactory.get().i(CarModePlayer.class, "Pause");
                } else {
                    audioController.runNextPlay();
                    LogFactory.get().i(CarModePlayer.class, "Play");
                }
            }
            // Returning false reports the tap as not consumed.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Requests the last known location, passing the activity and a message string from
            // resources; the callback below acts on the result code.
            mainActivity.getLocationProvider().getLastLocation(
                    mainActivity, null, mainActivity
                            .getString(com.mirabex.tunekast3.R.string.use_your_current_location_message), true,
                    new RunnableWithParams<LocationProvider.RequestResult>() {

                        @Override
                        public void run() {
                            // Only RESULT_OK and RESULT_FAILED are handled; any other result code
                            // shows nothing.
                            switch (getParam().result) {
                                case LocationProvider.RESULT_OK:
                                    if (getParam().location != null) {
                                        // Weather audio starts only if it is not already playing,
                                        // so a second double tap during the report does nothing.
                                        if(!audioController.isWeatherAudioPlay()) {
                                            audioController.startWeatherAudio(null, new WeatherAudioListener() {
                                                // Audio service state handed over through
                                                // setStoredAudioServiceState; onAudioStopped passes
                                                // it back to restoreCurrent, as null if that
                                                // callback never ran.
                                                private Object audioServiceStoreData;

                                                @Override
                                                public void setStoredAudioServiceState(Object audioServiceStoreData) {
                                                    this.audioServiceStoreData = audioServiceStoreData;
                                                }

                                                @Override
                                                public void onFailReceiveWeather() {
                                                    // Dialogs from these service callbacks are posted
                                                    // through handler rather than shown directly.
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            DialogUtils.showMessageBox(context(),
                                                            context().getString(R.string.weather_service_unavalable));
                                                        }
                                                    });

                                                }

                                                @Override
                                                public void onFailReceiveLocation(final int error) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Only these two error codes produce a message; any
                                                            // other value is ignored.
                                                            if(error == WeatherHelper.LOCATION_NOT_ALLOWED) {
                                                                DialogUtils.showMessageBox(context(),
                                                                        context().getString(R.string.gps_disallowed));
                                                            } else if(error == WeatherHelper.LOCATION_NOT_RECEIVED) {
                                                                DialogUtils.showMessageBox(context(),
                                                                context().getString(R.string.gps_get_location_problems));
                                                            }
                                                        }
                                                    });

                                                }

                                                @Override
                                                public void onAudioStarted() {

                                                }

                                                @Override
                                                public void onAudioStopped() {
                                                    audioController.restoreCurrent(audioServiceStoreData);
                                                }

                                                @Override
                                                public void onErrorFromService(String errorStr) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            DialogUtils.showMessageBox(context(),
                                                            context().getString(R.string.weather_incorrect_location));
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    } else {
                                        // A successful result without a location shows the same
                                        // message as RESULT_FAILED.
                                        DialogUtils.showMessageBox(context(),
                                        context().getString(R.string.gps_get_location_problems));
                                    }
                                    break;
                                case LocationProvider.RESULT_FAILED:
                                    DialogUtils.showMessageBox(context(),
                                    context().getString(R.string.gps_get_location_problems));
                                    break;
                            }

                        }
                    });
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so a drag to the right makes it
            // negative and the sign flip turns it into a volume rise that is proportional to the
            // drag's share of the screen width.
            float percentageChange = -(1.0f* distanceX)/uiCalculations.getScreenWidth();
            int maxVolume = audioController.getMaxVolume();
            int currentVolume = audioController.getVolume();
            // For a 1080 px screen, a 108 px drag to the right gives 0.1; with maxVolume 15 that
            // adds (int)1.5 = 1. Each callback's step is truncated toward zero, so a step under
            // one unit adds nothing.
            int newVolume = currentVolume + (int)(maxVolume*percentageChange);
            LogFactory.get().i(CarModePlayer.class,"Volume changed, on: "+percentageChange+", now:"+newVolume);
            audioController.setVolume(newVolume);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }


    }

    @Override
    public boolean isMyContext(int context) {
        // Accepts the radio, radio preroll and podcast-app contexts, plus the raw value 4.
        return context == AudioServiceController.CONTEXT_RADIO || context == AudioServiceController.CONTEXT_RADIO_PREROLL
                || context == 4 || context == AudioServiceController.CONTEXT_PODCAST_APP;
    }

    /**
     * Relies on playerView being set, since getView returns it.
     */
    private Context context() {
        return getView().getContext();
    }
}
