// Stand-in for the Instreamatic Adman SDK enum com.instreamatic.adman.Type (the SDK is not available here).
package com.instreamatic.adman;

public enum Type
{
	ANY, AUDIO, VOICE, VOICEVIDEO
}
