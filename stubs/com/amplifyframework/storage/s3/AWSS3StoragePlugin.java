// Stand-in for AWS Amplify's S3 storage plugin com.amplifyframework.storage.s3.AWSS3StoragePlugin (not served here).
package com.amplifyframework.storage.s3;

public class AWSS3StoragePlugin
{
}
