package com.mirabex.tunekast3.utils.ads;

/**
 * The steps of an Instreamatic audio ad, as {@link InstreamaticModule} reports them.
 */
public interface InstreamaticModuleListener
{
	void onPrepare();

	void onReady();

	void onStarted();

	void onCompleted();

	void onError();
}
