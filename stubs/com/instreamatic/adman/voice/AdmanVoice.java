// Stand-in for the Instreamatic Adman SDK voice module com.instreamatic.adman.voice.AdmanVoice (the SDK is not available here).
package com.instreamatic.adman.voice;

import android.content.Context;

import com.instreamatic.adman.module.IAdmanModule;

public class AdmanVoice implements IAdmanModule
{
	public AdmanVoice(Context context)
	{
	}
}
