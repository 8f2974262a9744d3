// Stand-in for the Instreamatic Adman SDK interface com.instreamatic.adman.module.IAdmanModule (the SDK is not available here).
package com.instreamatic.adman.module;

public interface IAdmanModule
{
}
