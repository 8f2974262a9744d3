/*
 * What PollingController needs per model: polling period, URL, loading, change test and follow-up
 * content before the UI update.
 */
package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.utils.DataCallback;

public interface ModelAdapter<T>
{
	int getPollingTime(T model);

	String getPollingUrl(T model);

	void load(String url, int priority, DataCallback<T> callback);

	boolean isUpdated(T oldModel, T newModel);

	void loadAdditionalContent(T model, int priority, Runnable notifier);
}
