/*
 * Checks TestingHelper with testing off and on. Without the testing module, prepareTestData
 * returns the object it was given and features read as disabled. After the "Testing" module is
 * added to the module factory and initialized with a feature list, the named features read as
 * enabled and the breaking news data is replaced by prepared data.
 */
package com.mirabex.tunekast3.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mirabex.tunekast3.models.BreakingNews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestingHelperTest
{
	private TestingHelper helper;

	@Before
	public void setUp()
	{
		helper = new TestingHelper();
		helper.context = RuntimeEnvironment.getApplication();
		helper.moduleFactory = new ApplicationModuleFactory();
	}

	@Test
	public void withTestingOffDataPassesUnchanged()
	{
		BreakingNews news = new BreakingNews();
		// Under id 5600 the same BreakingNews instance comes back untouched.
		assertSame(news, helper.prepareTestData(5600, news));
		assertFalse(helper.isEnabled(TestingHelper.FEATURE_BREAKING_TEST_MODEL_DATA));
	}

	@Test
	public void withTestingOnTheTestingModulePreparesTheDataOfItsFeatures()
	{
		// as Application does when supportTesting=true, with testingProperties naming the features
		ApplicationModule module = helper.moduleFactory.addModule("Testing");
		assertTrue(module instanceof TestingModule);
		// The feature names are passed as one string separated by spaces.
		module.initialize(RuntimeEnvironment.getApplication(), "breakingTestModelData fakeLocation");

		assertTrue(helper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION));
		assertFalse(helper.isEnabled(TestingHelper.FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA));

		BreakingNews news = new BreakingNews();
		BreakingNews prepared = helper.prepareTestData(5600, news);
		assertNotSame(news, prepared);
		// The replacement news has an interval of 300 and exactly one item.
		assertEquals(300, prepared.getInterval());
		assertEquals(1, prepared.getItems().size());

		String url = "http://127.0.0.1/station";
		// Data under id 1132 still comes back as the same instance with testing on.
		assertSame(url, helper.prepareTestData(1132, url));
	}
}
