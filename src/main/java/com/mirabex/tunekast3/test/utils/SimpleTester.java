/*
 * Default tester that logs each test point it reaches under its class name, keeps its
 * configuration as plain text and passes test data through unchanged.
 */
package com.mirabex.tunekast3.test.utils;

import android.content.Context;
import android.view.View;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;

/**
 * A tester that logs each test point it reaches, keeps its configuration as text and leaves the data unchanged.
 */
public class SimpleTester implements Tester
{
	protected final TestingHelper testingHelper;
	protected String configuration;

	public SimpleTester(TestingHelper testingHelper)
	{
		this.testingHelper = testingHelper;
	}

	@Override
	public String getName()
	{
		// The runtime class's simple name is used, so each subclass is logged under its own name
		// without overriding this.
		return getClass().getSimpleName();
	}

	@Override
	public Object getConfiguration()
	{
		return configuration;
	}

	@Override
	public void setConfiguration(String configuration)
	{
		this.configuration = configuration;
	}

	@Override
	public View createConfigurationView(Context context, Runnable onDone)
	{
		// Null asks for the configuration to be edited as text.
		return null;
	}

	@Override
	public void test(int point, Object... params)
	{
		LogFactory.get().i(SimpleTester.class, getName() + ": test point " + point);
	}

	@Override
	public <T> T prepareTestData(int point, T data, Object... params)
	{
		return data;
	}
}
