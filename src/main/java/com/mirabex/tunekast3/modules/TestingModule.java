package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ads.InterstitialRequestInfo;

import java.util.HashMap;

/**
 * Testing extension that can swap or alter model objects before consumers see them. Each behaviour
 * is a feature flag set from a list of names separated by spaces.
 */
public class TestingModule extends ApplicationModule implements TestingHelper.TestingExtention {

    /**
     * Replaces or modifies model data for testing
     */
    public static interface PrepareModelTester {

        /**
         * Provides last prepare control to model data before passing it to consumer(s).
         *
         * @param modelName the name of model that will be prepared for testing
         * @param data      the model object
         * @param params    parameters for model preparation
         * @return the prepared model object
         */
        public <T> T prepareModelData(String modelName, T data, Object... params);
    }

    /**
     * Application context
     */
    private Context context;
    /**
     * Testing data and actions
     */
    private HashMap<String, PrepareModelTester> modelTests;
    /**
     * String that contains testing parameters
     */
    private String parameters;
    /**
     * Enabled testing features
     */
    boolean[] enabledFeatures;

    /**
     * Initializes the module
     *
     * @see TestingHelper#FEATURE_BREAKING_TEST_MODEL_DATA
     * @see TestingHelper#FEATURE_INTERSTITIAL_VIDEO_DATA
     * @see TestingHelper#FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA
     * @see TestingHelper#FEATURE_ALL_MODELS_TEST_DATA
     */
    @Override
    public void initialize(Object... params) {
        // Expects params[0] to be a Context and params[1] a String of feature names separated by
        // single spaces. A null or empty string enables nothing.
        modelTests = new HashMap<String, PrepareModelTester>();
        context = (Context) params[0];
        // gets list of testing modules as one string - space symbol as a splitter
        parameters = (String) params[1];

        // Sized from the helper's feature count before parsing, so every id that passes the range
        // check below fits in the array.
        enabledFeatures = new boolean[TestingHelper.getTotalFeatures()];

        if(!TextUtils.isEmpty(parameters)){
            String [] parmList = parameters.split(" ");
            int feature ;
            for(String p: parmList){
                feature = TestingHelper.getFeatureByName(p);
                // Names the helper does not know give -1 and are skipped, as are ids beyond the
                // array. A repeated name just sets the same flag again.
                if(feature != -1 && feature < enabledFeatures.length){
                    // if testing feature has correct id then get it
                    enabledFeatures[feature] = true;
                }
            }
        }

        // Testers read the flags on every call, not when they are created, so a later
        // switchFeature changes their output without rebuilding them.
        createModelTests();

        TestingHelper.getInstance(context).test(502,this);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    /**
     * {@inheritDoc}
     *
     * @see TestingModule#modelTests
     * @see TestingHelper#FEATURE_ALL_MODELS_TEST_DATA
     * @see TestingHelper#FEATURE_BREAKING_TEST_MODEL_DATA
     * @see TestingHelper#FEATURE_INTERSTITIAL_VIDEO_DATA
     * @see TestingHelper#FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA
     * @see TestingHelper#FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA
     */
    @Override
    public <T> T prepareModelData(T model, Object... params) {
        if(model != null){
            // Lookup is by simple class name, so a subclass with a different simple name gets no
            // tester. A null model is returned unchanged.
            PrepareModelTester tester = modelTests.get(model.getClass().getSimpleName());
            if(tester != null){
                model = tester.prepareModelData(model.getClass().getSimpleName(), model, params);
            }
        }
        return model;
    }

    /**
     * {@inheritDoc}
     *
     * @see TestingModule#modelTests
     * @see TestingHelper#FEATURE_ALL_MODELS_TEST_DATA
     * @see TestingHelper#FEATURE_BREAKING_TEST_MODEL_DATA
     * @see TestingHelper#FEATURE_INTERSTITIAL_VIDEO_DATA
     * @see TestingHelper#FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA
     * @see TestingHelper#FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA
     */
    @Override
    public <T> T prepareModelDataByName(String modelName, T model, Object... params) {
        // Unlike prepareModelData, this can reach a tester with a null model. The breaking news
        // and preroll testers still return their test objects in that case.
        if (modelName != null) {
            PrepareModelTester tester = modelTests.get(modelName);
            if (tester != null) {
                return tester.prepareModelData(modelName, model, params);
            }
        }
        return model;
    }

    /**
     * Checks if requested feature is enabled
     *
     * @param feature the feature to check
     * @return <code>true</code> if feature is enabled
     * @see TestingHelper#FEATURE_ALL_MODELS_TEST_DATA
     * @see TestingHelper#FEATURE_BREAKING_TEST_MODEL_DATA
     * @see TestingHelper#FEATURE_INTERSTITIAL_VIDEO_DATA
     * @see TestingHelper#FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA
     * @see TestingHelper#FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA
     */
    @Override
    public boolean hasFeature(int feature) {
        // Ids outside the array read as disabled instead of throwing.
        if (feature >= 0 && feature < enabledFeatures.length) {
            return enabledFeatures[feature];
        }
        return false;
    }

    /**
     * Check if requested feature is enabled
     *
     * @param feature the feature to check
     * @return <code>true</code> if feature is enabled
     * @see TestingHelper#FEATURE_ALL_MODELS_TEST_DATA
     * @see TestingHelper#FEATURE_BREAKING_TEST_MODEL_DATA
     * @see TestingHelper#FEATURE_INTERSTITIAL_VIDEO_DATA
     * @see TestingHelper#FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA
     * @see TestingHelper#FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA
     */
    public boolean hasFeature(Pair<String, Integer> feature){
        // Only the Integer half of the pair is used as the feature id; the String half is ignored.
        if(feature != null){
            return hasFeature(feature.second.intValue());
        }
        return false;
    }

    /**
     * Switches feature on/off
     * @see TestingHelper#FEATURE_ALL_MODELS_TEST_DATA
     * @see TestingHelper#FEATURE_BREAKING_TEST_MODEL_DATA
     * @see TestingHelper#FEATURE_INTERSTITIAL_VIDEO_DATA
     * @see TestingHelper#FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA
     * @see TestingHelper#FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA
     */
    @Override
    public void switchFeature(int feature, boolean on){
        // Ids outside the array are ignored.
        if (feature >= 0 && feature < enabledFeatures.length) {
            enabledFeatures[feature] = on;
        }
    }
    /**
     * Initializes available PrepareModelTester.
     * Each tester can contains test model data.
     * For interstitial creates special parameters.
     * At moment tests supported:
     *<ul>
     *   <li>{@link TestingHelper#FEATURE_BREAKING_TEST_MODEL_DATA}</li>
     *   <li>{@link TestingHelper#FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA}</li>
     *   <li>{@link TestingHelper#FEATURE_INTERSTITIAL_VIDEO_DATA}</li>
     *   <li>{@link TestingHelper#FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA}</li>
     *   <li>{@link TestingHelper#FEATURE_ALL_MODELS_TEST_DATA}</li>
     *</ul>
     */
    private void createModelTests() {
        // Creates test information for breaking news
        PrepareModelTester breakingNewsTester = new PrepareModelTester() {
            @Override
            public <T> T prepareModelData(String modelName, T data, Object... params) {
                // When enabled, the incoming data is discarded and replaced by a fixed object:
                // interval 300 and one item with three lines.
                if((hasFeature(TestingHelper.FEATURE_BREAKING_TEST_MODEL_DATA) || hasFeature(TestingHelper.FEATURE_ALL_MODELS_TEST_DATA)) && modelName != null && BreakingNews.class.getSimpleName().equals(modelName)){
                    BreakingNews testBreakingNews = new BreakingNews();
                    testBreakingNews.setInterval(300);

                    BreakingNewsItem item = new BreakingNewsItem();

                    item.setAudioId("acbTest");
                    item.setAudioUrl("http://media.example/audio/breaking_news21.mp3");
                    item.setImageUrl("https://encrypted-tbn2.gstatic.com/images?q=tbn:ANd9GcR6qNNQixXIqCFYtp1bnHoRR5EjIpxSg_zt-ZKiQ4fUnrOAKemP");
                    item.setImageMd5("5fc5c0cd61d2d663714c6416fa5248d7");
                    item.setLoadComplete(true);
                    item.setTime("10-10-10 5:5:5");
                    item.addLine("news 1 - Test line 1");
                    item.addLine("news 2 - Test line 2");
                    item.addLine("news 3 - Test line 3");

                    testBreakingNews.addItem(item);

                    return (T)testBreakingNews;
                }
                return data;
            }
        };
        modelTests.put(BreakingNews.class.getSimpleName(), breakingNewsTester);


        // create test information for interstitial requests
        PrepareModelTester interstitialTester = new PrepareModelTester() {
            @Override
            public <T> T prepareModelData(String modelName, T data, Object... params) {
                // Only its own flag enables this tester; the all-models flag does not. Unlike the
                // other replacements, it edits the passed object in place.
                if(hasFeature(TestingHelper.FEATURE_INTERSTITIAL_VIDEO_DATA) && data != null && modelName != null && InterstitialRequestInfo.class.getSimpleName().equals(modelName)){

                    InterstitialRequestInfo requestInfo = (InterstitialRequestInfo)data;
                    // params[0], when present, must be an Integer. With no params the type is 0
                    // and the object comes back untouched.
                    int requestType = params != null && params.length > 0 ? ((Integer)params[0]).intValue() : 0;
                    if(requestType == 1){
                        // Each call appends the suffix again, so an object prepared twice ends
                        // with "(test)(test)".
                        requestInfo.key = requestInfo.key + "(test)";
                        requestInfo.partnerId = "PARTNER_ID";
                        requestInfo.siteId = "SITE_ID";
                        requestInfo.targetParams = MirabexAppUtils.createMapFromAdParameters("UNIQUE_ID=>UNIQUE_ID_PLACEHOLDER||JAVASCRIPT=>yes||RESPONSE_TYPE=>xml_with_xhtml||KEYWORDS=> ||POSTAL_CODE=>85034||PLATFORM=>ANDROID||SCRN=>72x128||CALLSIGN=>TEST_STATION||AD_TYPE=>||APP_VERSION=>3.3.1.102-d||CATEGORY_ID=>INSPIRATIONAL");
                    }

                    return (T)requestInfo;
                }
                return data;
            }
        };
        modelTests.put(InterstitialRequestInfo.class.getSimpleName(), interstitialTester);


        // create test information for preroll audio advertising
        PrepareModelTester prerollTester = new PrepareModelTester() {
            @Override
            public <T> T prepareModelData(String modelName, T data, Object... params) {
                // Same replacement rule as breaking news: the input is dropped and a fixed preroll
                // with interval 300 is returned.
                if((hasFeature(TestingHelper.FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA) || hasFeature(TestingHelper.FEATURE_ALL_MODELS_TEST_DATA)) && modelName != null && PrerollAudio.class.getSimpleName().equals(modelName)){

                    PrerollAudio testPrerollAudio = new PrerollAudio();
                    testPrerollAudio.setAudioId("testAudioId");
                    testPrerollAudio.setAudioInterval(300L);
                    testPrerollAudio.setAudioMd5("");
                    testPrerollAudio.setAudioUrl("http://feeds.example/stream/test-show.mp3");

                    return (T)testPrerollAudio;
                }
                return data;

            }
        };
        modelTests.put(PrerollAudio.class.getSimpleName(), prerollTester);


        // create test information for navigation
        PrepareModelTester navigationTester = new PrepareModelTester() {
            @Override
            public <T> T prepareModelData(String modelName, T data, Object... params) {
                // Edits the passed control in place. A null control passes through as null.
                if((hasFeature(TestingHelper.FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA) || hasFeature(TestingHelper.FEATURE_ALL_MODELS_TEST_DATA)) && modelName != null && NavigationControl.class.getSimpleName().equals(modelName)){
                    NavigationControl testNavigationControl = (NavigationControl)data;

                    // add test video shows
                    if(testNavigationControl != null){
                        // The last menu item is the template for enable and view settings, so the
                        // menu list must not be empty here.
                        MenuItem shows = testNavigationControl.getMenuItems().get(testNavigationControl.getMenuItems().size()-1);

                        MenuItem videos = new MenuItem();
                        videos.setName(MenuActions.VIDEOS_MENU_NAME);
                        videos.setAppRefName(MenuActions.EVENT_VIDEOS);
                        videos.setNextScreenTitle("Videos");
                        videos.setEnableUrl(shows.getEnableUrl());
                        videos.setEnableMd5(shows.getEnableMd5());

                        videos.setNextScreenUrl("https://ws.example/ws/getVideoPodcastShowsMaster.php?sid=922&station_grp_id=58&did=andr&msg_fmt=json&scrn=64x96&uid=000000000000000&app_ver=5.0.0&lang=eng&car=&mcc=&mnc=&misocc=&sess=00000000-0000-0000-0000-000000000000&lts=1413484587&radio=0&bg=0&lat=0.0&lon=0.0");
                        videos.setViewType(shows.getViewType());
                        videos.setViewScreen(shows.getViewScreen());

                        // The same MenuItem instance goes into both lists, and every call appends
                        // another one.
                        testNavigationControl.getMenuItems().add(videos);
                        testNavigationControl.getMenuItemsWithoutAd().add(videos);
                    }
                    return (T)testNavigationControl;
                }
                return data;

            }
        };
        modelTests.put(NavigationControl.class.getSimpleName(), navigationTester);
    }

    /**
     * Return name of testing module
     * @return the name
     */
    @Override
    public String getName(){
        return "Omniture";
    }
}
