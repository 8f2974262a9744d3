/*
 * Null-tolerant text checks: a null or zero-length text counts as empty.
 */
package com.axhive.utils;

/**
 * Null-safe string checks.
 */
public class StringUtils
{
	public static boolean isEmpty(CharSequence text)
	{
		return text == null || text.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence text)
	{
		return !isEmpty(text);
	}

	public static boolean equals(String first, String second)
	{
		// Two nulls are equal; a null never equals a string.
		return first == null ? second == null : first.equals(second);
	}
}
