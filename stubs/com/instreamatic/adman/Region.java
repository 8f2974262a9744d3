// Stand-in for the Instreamatic Adman SDK enum com.instreamatic.adman.Region (the SDK is not available here).
package com.instreamatic.adman;

public enum Region
{
	EUROPE, GLOBAL, DEMO
}
