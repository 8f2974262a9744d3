package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends recorded audio messages to the station. The "Mirabex" uploader posts them to the station's audio message URL
 * and tries again, up to the number of retries asked, while the server can't be reached.
 */
@Singleton
public class FileUploader
{
	public static final String TYPE_MIRABEX = "Mirabex";

	public static final int KEY_USER_INFO = 50;
	public static final int KEY_WAV_PATH = 100;
	public static final int KEY_AAC_BASE64_PATH = 101;
	public static final int KEY_FILE_EXTENSION = 102;
	public static final int KEY_CACHE_DIR = 103;
	public static final int KEY_UPLOAD_URL = 150;
	public static final int KEY_REMOTE_DIR = 151;
	public static final int KEY_ON_SUCCESS = 200;
	public static final int KEY_ON_FAIL = 201;

	static final long RETRY_DELAY = 2000L;

	@Inject
	MirabexHttpUtils mirabexHttpUtils;

	private volatile String uploaderType = TYPE_MIRABEX;

	public void setUploaderType(String uploaderType)
	{
		LogFactory.get().i(FileUploader.class, "uploader: " + uploaderType);
		this.uploaderType = uploaderType;
	}

	public Uploader createUploader()
	{
		return new Uploader();
	}

	/**
	 * One upload: its values are set by key, then it is started.
	 */
	public class Uploader
	{
		private final Map<Integer, Object> values = new HashMap<Integer, Object>();

		public Uploader set(int key, Object value)
		{
			values.put(key, value);
			return this;
		}

		/**
		 * The name the station keeps the recording under: the remote folder, the recording's name, the file extension.
		 */
		private String remoteName(String path)
		{
			if (path == null)
			{
				return null;
			}
			String name = new File(path).getName();
			int dot = name.lastIndexOf('.');
			return values.get(KEY_REMOTE_DIR) + (dot < 0 ? name : name.substring(0, dot)) + values.get(KEY_FILE_EXTENSION);
		}

		private Runnable runnable(int key)
		{
			Object value = values.get(key);
			return value instanceof Runnable ? (Runnable) value : null;
		}

		/**
		 * Sends the recorded audio; the success or fail runnable is posted through the handler when it is done.
		 */
		public void uploadRecordedAudio(HandlerWrapper handler, int retries)
		{
			if (!TYPE_MIRABEX.equalsIgnoreCase(uploaderType))
			{
				LogFactory.get().e(FileUploader.class, "uploader not available: " + uploaderType);
				if (runnable(KEY_ON_FAIL) != null)
				{
					handler.post(runnable(KEY_ON_FAIL));
				}
				return;
			}
			attempt(handler, retries);
		}

		private void attempt(final HandlerWrapper handler, final int retriesLeft)
		{
			final String url = (String) values.get(KEY_UPLOAD_URL);
			Object userInfo = values.get(KEY_USER_INFO);
			String path = (String) values.get(KEY_WAV_PATH);
			LogFactory.get().i(FileUploader.class, "send audio message to " + url + ", retries left: " + retriesLeft);
			mirabexHttpUtils.uploadRecordedAudio(handler, userInfo instanceof UserInfo ? (UserInfo) userInfo : null, url,
					path == null ? null : new File(path), remoteName(path), runnable(KEY_ON_SUCCESS), runnable(KEY_ON_FAIL),
					new Runnable()
					{
						@Override
						public void run()
						{
							if (retriesLeft > 0)
							{
								handler.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										attempt(handler, retriesLeft - 1);
									}
								}, RETRY_DELAY);
							}
							else if (runnable(KEY_ON_FAIL) != null)
							{
								runnable(KEY_ON_FAIL).run();
							}
						}
					});
		}
	}
}
