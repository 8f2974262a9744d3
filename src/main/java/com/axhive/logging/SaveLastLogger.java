package com.axhive.logging;

import java.util.ArrayDeque;

/**
 * Keeps the last lines logged in memory, so that a crash report can carry them.
 */
public class SaveLastLogger extends Log
{
	public static final int MAX_LINES = 200;

	private final ArrayDeque<String> lines = new ArrayDeque<String>();

	@Override
	protected synchronized void write(int level, String tag, String message, Throwable throwable)
	{
		if (lines.size() >= MAX_LINES)
		{
			lines.removeFirst();
		}
		lines.addLast(format(level, tag, message, throwable));
	}

	public synchronized String getLastLogs()
	{
		StringBuilder result = new StringBuilder();
		for (String line : lines)
		{
			result.append(line).append('\n');
		}
		return result.toString();
	}
}
