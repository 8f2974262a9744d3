package com.mirabex.tunekast3.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Id of an audio item that came without one, derived from its url so the same audio always gets the same id.
 */
public class DownloadsAudioIdGenerator
{
	private static final String PREFIX = "audio_";

	public static String generateIdFrom(String url)
	{
		String source = url == null ? "" : url.trim();
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(Charset.forName("UTF-8")));
			StringBuilder id = new StringBuilder(PREFIX);
			for (byte b : digest)
			{
				id.append(String.format("%02x", b & 0xff));
			}
			return id.toString();
		}
		catch (NoSuchAlgorithmException ex)
		{
			return PREFIX + Integer.toHexString(source.hashCode());
		}
	}
}
