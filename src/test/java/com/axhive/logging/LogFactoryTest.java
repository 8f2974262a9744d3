/*
 * Checks that the no-encrypt file logger writes nothing until it is turned on through
 * ConfigurationHelper. After that it should write one file holding the level and tag prefix, the
 * message and the exception text. The last-logs buffer should keep messages from both phases.
 */
package com.axhive.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogFactoryTest
{
	@Test
	public void writesALogLineToTheLogFileOnceEnabled() throws Exception
	{
		LogFactory.setContextGetter(new ContextGetter()
		{
			@Override
			public Context getContext()
			{
				return RuntimeEnvironment.getApplication();
			}
		});
		LogFactory.configure();
		ToFileLoggerNoEncrypt fileLog = (ToFileLoggerNoEncrypt) LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
		// Logged while the file logger is off; the final assertion still expects this message in
		// SaveLastLogger.
		LogFactory.get().i(LogFactoryTest.class, "not written while disabled");
		assertEquals(0, fileLog.listLogFiles().length);

		new LogFactory.ConfigurationHelper().changeLoggerState(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT, true);
		LogFactory.get().e(LogFactoryTest.class, "station loaded", new IllegalStateException("boom"));
		LogFactory.get().close();

		// Reading the state through a new helper shows it is not held per helper instance.
		assertTrue(new LogFactory.ConfigurationHelper().isLoggerEnabled(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT));
		File[] files = fileLog.listLogFiles();
		assertEquals(1, files.length);
		String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
		// The tag is the simple class name after the level letter E.
		assertTrue(text, text.contains("E/LogFactoryTest") && text.contains("station loaded"));
		assertTrue(text, text.contains("IllegalStateException: boom"));
		String last = ((SaveLastLogger) LogFactory.getBy(LogFactory.LogNames.SAVE_LAST)).getLastLogs();
		assertTrue(last.contains("not written while disabled") && last.contains("station loaded"));
	}
}
