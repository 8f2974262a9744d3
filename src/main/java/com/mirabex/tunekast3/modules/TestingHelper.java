package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.test.Tester;

import roboguice.RoboGuice;

/**
 * The app's testing hooks. With the Testing module on (settings supportTesting and testingProperties), data passing a
 * test point is handed to the module, which may replace it with test data, and to the tester set by the testerClass
 * setting; with it off the data passes unchanged.
 */
@Singleton
public class TestingHelper
{
	/**
	 * What the Testing module offers to the helper.
	 */
	public interface TestingExtention
	{
		boolean hasFeature(int feature);

		void switchFeature(int feature, boolean on);

		<T> T prepareModelData(T model, Object... params);

		<T> T prepareModelDataByName(String modelName, T model, Object... params);
	}

	public static final String TESTING_MODULE_NAME = "Testing";
	public static final String TEST_URI_SCHEME = "tktest";
	/**
	 * A hook that gets the navigation already prepared at its loading point; only the tester sees it.
	 */
	public static final int POINT_NAVIGATION_HOOK = 5610;

	public static final Pair<String, Integer> FEATURE_ALL_MODELS_TEST_DATA = new Pair<String, Integer>("allModelsTestData", 0);
	public static final Pair<String, Integer> FEATURE_BREAKING_TEST_MODEL_DATA = new Pair<String, Integer>("breakingTestModelData", 1);
	public static final Pair<String, Integer> FEATURE_INTERSTITIAL_VIDEO_DATA = new Pair<String, Integer>("interstitialVideoData", 2);
	public static final Pair<String, Integer> FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA = new Pair<String, Integer>("prerollAudioTestModelData", 3);
	public static final Pair<String, Integer> FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA = new Pair<String, Integer>("navigationControlTestModelData", 4);
	public static final Pair<String, Integer> FEATURE_FAKE_LOCATION = new Pair<String, Integer>("fakeLocation", 5);
	public static final Pair<String, Integer> FEATURE_CONFIGURE_LOGS = new Pair<String, Integer>("configureLogs", 6);
	public static final Pair<String, Integer> FEATURE_CONFIGURE_TESTER = new Pair<String, Integer>("configureTester", 7);

	private static final Pair[] FEATURES = {FEATURE_ALL_MODELS_TEST_DATA, FEATURE_BREAKING_TEST_MODEL_DATA,
			FEATURE_INTERSTITIAL_VIDEO_DATA, FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA, FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA,
			FEATURE_FAKE_LOCATION, FEATURE_CONFIGURE_LOGS, FEATURE_CONFIGURE_TESTER};

	public static volatile String FAKE_LATITUDE = "0.0";
	public static volatile String FAKE_LONNGITUDE = "0.0";

	@Inject
	ApplicationModuleFactory moduleFactory;

	@Inject
	android.app.Application context;

	private static volatile TestingHelper instance;
	private volatile Tester currentTester;

	public TestingHelper()
	{
		instance = this;
	}

	/**
	 * @return the app's helper, also to code the injector does not reach
	 */
	public static TestingHelper getInstance(Context context)
	{
		TestingHelper helper = instance;
		return helper != null ? helper : RoboGuice.getInjector(context.getApplicationContext()).getInstance(TestingHelper.class);
	}

	public static int getTotalFeatures()
	{
		return FEATURES.length;
	}

	/**
	 * @return the id of the feature of that name, or -1
	 */
	public static int getFeatureByName(String name)
	{
		for (Pair feature : FEATURES)
		{
			if (feature.first.equals(name))
			{
				return (Integer) feature.second;
			}
		}
		return -1;
	}

	public static void setFakeLocation(String latitude, String longitude)
	{
		if (latitude != null && latitude.length() > 0)
		{
			FAKE_LATITUDE = latitude.trim();
		}
		if (longitude != null && longitude.length() > 0)
		{
			FAKE_LONNGITUDE = longitude.trim();
		}
	}

	private TestingExtention getExtention()
	{
		ApplicationModule module = moduleFactory == null ? null : moduleFactory.getModule(TESTING_MODULE_NAME);
		return module instanceof TestingExtention ? (TestingExtention) module : null;
	}

	public boolean isEnabled(Pair<String, Integer> feature)
	{
		TestingExtention extention = getExtention();
		return extention != null && feature != null && extention.hasFeature(feature.second);
	}

	public boolean isDebuging()
	{
		return context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SHARED_IS_DEBUG", false);
	}

	/**
	 * Hands data passing a test point to the Testing module and then to the tester.
	 *
	 * @return the data to go on with: the same data unless testing is on and a test replaces it
	 */
	public <T> T prepareTestData(int point, T data, Object... params)
	{
		TestingExtention extention = getExtention();
		if (extention == null)
		{
			return data;
		}
		T result = point == POINT_NAVIGATION_HOOK ? data : extention.prepareModelData(data, params);
		Tester tester = currentTester;
		if (tester != null)
		{
			result = tester.prepareTestData(point, result, params);
		}
		if (result != data)
		{
			LogFactory.get().i(TestingHelper.class, "test data at point " + point + ": " + result);
		}
		return result;
	}

	/**
	 * A test checkpoint: the tester, if any, checks the state it is given.
	 */
	public void test(int point, Object... params)
	{
		Tester tester = currentTester;
		if (tester != null && getExtention() != null)
		{
			tester.test(point, params);
		}
	}

	public boolean isTestUri(String url)
	{
		return url != null && getExtention() != null && TEST_URI_SCHEME.equals(Uri.parse(url).getScheme());
	}

	/**
	 * Creates the tester of that class (a {@link Tester} with a constructor taking this helper) and makes it current.
	 */
	public void createAndSetTesterForName(Context context, String className)
	{
		try
		{
			currentTester = (Tester) Class.forName(className).getConstructor(TestingHelper.class).newInstance(this);
			LogFactory.get().i(TestingHelper.class, "tester set: " + currentTester.getName());
		}
		catch (Exception ex)
		{
			LogFactory.get().e(TestingHelper.class, "fail to create tester " + className, ex);
		}
	}

	public Tester getCurrentTester()
	{
		return currentTester;
	}
}
