package com.mirabex.tunekast3.test;

import android.content.Context;
import android.view.View;

/**
 * A test run inside the app: it checks the app at its test points and may replace the data passing them.
 */
public interface Tester
{
	String getName();

	Object getConfiguration();

	void setConfiguration(String configuration);

	/**
	 * @return a view editing the configuration, or null to edit it as text
	 */
	View createConfigurationView(Context context, Runnable onDone);

	void test(int point, Object... params);

	<T> T prepareTestData(int point, T data, Object... params);
}
