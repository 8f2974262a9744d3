// Stand-in for AWS Amplify's com.amplifyframework.AmplifyException (its S3 storage plugin is not served here and
// Cognito is a sign-in service).
package com.amplifyframework;

public class AmplifyException extends Exception
{
	public AmplifyException(String message)
	{
		super(message);
	}
}
