package com.axhive.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TesterServiceAccessorTest
{
	@Test
	public void answersTheDefaultsWhenNoTesterAppIsInstalled()
	{
		Application app = RuntimeEnvironment.getApplication();
		TesterServiceAccessor accessor = TesterServiceAccessor.get();
		accessor.setAppContext(app);
		accessor.start();
		accessor.checkAndStartService();

		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertFalse(accessor.connected());
		assertFalse(accessor.isDebugEnabled());
		assertFalse(accessor.isSaveStreamEnabled());
		accessor.stop();
	}
}
