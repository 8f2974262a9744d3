// Stand-in for AWS Amplify's com.amplifyframework.core.Amplify (its S3 storage plugin is not served here and Cognito is a
// sign-in service). It records the plugins; configure fails as the real one does when no AWS configuration can be used.
package com.amplifyframework.core;

import android.content.Context;

import com.amplifyframework.AmplifyException;

import java.util.ArrayList;
import java.util.List;

public class Amplify
{
	private static final List<Object> plugins = new ArrayList<Object>();

	public static void addPlugin(Object plugin) throws AmplifyException
	{
		plugins.add(plugin);
	}

	public static void configure(Context context) throws AmplifyException
	{
		throw new AmplifyException("AWS services are not available; " + plugins.size() + " plugins not configured");
	}
}
