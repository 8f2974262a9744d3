// Stand-in for AWS Amplify's Cognito sign-in plugin com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin (not available here).
package com.amplifyframework.auth.cognito;

public class AWSCognitoAuthPlugin
{
}
