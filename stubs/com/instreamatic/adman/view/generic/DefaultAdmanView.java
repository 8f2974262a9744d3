// Stand-in for the Instreamatic Adman SDK view module com.instreamatic.adman.view.generic.DefaultAdmanView
// (the SDK is not available here; with no ad there is nothing to show).
package com.instreamatic.adman.view.generic;

import android.app.Activity;

import com.instreamatic.adman.module.IAdmanModule;

public class DefaultAdmanView implements IAdmanModule
{
	public DefaultAdmanView(Activity activity)
	{
	}
}
