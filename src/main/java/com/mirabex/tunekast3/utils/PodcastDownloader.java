/*
 * Keeps download items in a map keyed by id, next to a map of their DownloadStatus, with both
 * guarded by this object's monitor. All file and network work runs on one single-thread executor,
 * so loading, list saves and downloads run one at a time in submission order. Listener callbacks
 * are posted to the main looper through HandlerWrapper. The constructor queues load, which
 * restores downloads.json, puts items whose file is gone back to queued, and queues them again.
 * Cancelling works by removal: a download keeps checking that its item is still the one listed
 * under its id, and stops when it is not.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.parsers.DownloadItemParser;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads episodes one after the other to the app's storage, keeps the list of downloads and reports their progress.
 */
@Singleton
public class PodcastDownloader
{
	/**
	 * Returned by getItemStatus for unknown ids; it is never stored in the map.
	 */
	public static final int STATE_NOT_DOWNLOADED = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_DOWNLOADED = 2;
	public static final int STATE_QUEUED = 3;
	/**
	 * Set after a failed download; only in this state does addItem accept the same id again.
	 */
	public static final int STATE_ERROR = 4;

	private static final String FOLDER = "downloads";
	private static final String LIST_FILE = "downloads.json";
	/**
	 * Connect and read timeout in milliseconds, applied to every connection, including each
	 * redirect hop.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * Mutable, which is why getItemStatus hands out copies instead of the stored object.
	 */
	public static class DownloadStatus
	{
		public int state;
		/**
		 * A whole percent from 0 to 100, not a fraction.
		 */
		public float progress;

		public DownloadStatus(int state, float progress)
		{
			this.state = state;
			this.progress = progress;
		}
	}

	public interface ProgressListener
	{
		void onProgress(DownloadItem item, float progress);

		void onUpdated(DownloadItem item, int state);
	}

	public interface StatusListener
	{
		void onReady();

		void onItemAdded(DownloadItem item);

		void onItemComplete(DownloadItem item);

		void onItemCanceled(DownloadItem item);

		void onItemError(DownloadItem item, Object reason);
	}

	private final Context context;
	private final DownloadItemParser parser = new DownloadItemParser();
	private final HandlerWrapper handler;
	/**
	 * The only worker thread, so save and download never overlap and queued items download one
	 * after another.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Insertion order is kept, and both getDownloads and the saved list follow it.
	 */
	private final LinkedHashMap<String, DownloadItem> items = new LinkedHashMap<String, DownloadItem>();
	private final HashMap<String, DownloadStatus> statuses = new HashMap<String, DownloadStatus>();
	/**
	 * Copy-on-write sets let listeners be added or removed while a posted callback iterates them.
	 */
	private final CopyOnWriteArraySet<StatusListener> statusListeners = new CopyOnWriteArraySet<StatusListener>();
	private final CopyOnWriteArraySet<ProgressListener> progressListeners = new CopyOnWriteArraySet<ProgressListener>();
	/**
	 * Volatile because load writes it on the executor thread while isReady may read it from any
	 * thread.
	 */
	private volatile boolean ready = false;

	@Inject
	public PodcastDownloader(Application application)
	{
		this((Context) application);
	}

	public PodcastDownloader(Context context)
	{
		// Keeps the application context when there is one, so this singleton does not hold the
		// caller's context.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		handler = new HandlerWrapper(this.context, new Handler(Looper.getMainLooper()));
		// Load is the first task on the executor, so every executor task queued later by addItem
		// or removeItem runs after it.
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				load();
			}
		});
	}

	public boolean isReady()
	{
		return ready;
	}

	public void registerStatusListener(StatusListener listener)
	{
		statusListeners.add(listener);
	}

	public void unregisterStatusListener(StatusListener listener)
	{
		statusListeners.remove(listener);
	}

	public void registerProgressListeer(ProgressListener listener)
	{
		progressListeners.add(listener);
	}

	public void unregisterProgressListener(ProgressListener listener)
	{
		progressListeners.remove(listener);
	}

	public void addItem(final DownloadItem item)
	{
		final String id = item.getId();
		// Every rejected item, even one missing only its id, reaches onItemError with the reason
		// "no audio url".
		if (id == null || item.getEpisode() == null || item.getEpisode().getAudioUrl() == null)
		{
			LogFactory.get().w(PodcastDownloader.class, "Can't download item without id or audio url: " + id);
			notifyError(item, "no audio url");
			return;
		}
		synchronized (this)
		{
			DownloadStatus status = statuses.get(id);
			// A duplicate id is ignored unless its previous attempt failed; e.g. an id in
			// STATE_ERROR is replaced and queued again, while a queued, downloading or downloaded
			// one stays as it is.
			if (status != null && status.state != STATE_ERROR)
			{
				LogFactory.get().i(PodcastDownloader.class, "Already in downloads: " + id);
				return;
			}
			item.setDownloadComplete(false);
			// The path is fixed at queue time from the sanitized id, and all later file work goes
			// by item.getFilePath.
			item.setFilePath(fileFor(id).getAbsolutePath());
			items.put(id, item);
			statuses.put(id, new DownloadStatus(STATE_QUEUED, 0));
		}
		LogFactory.get().i(PodcastDownloader.class, "Queued download of " + id);
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (StatusListener listener : statusListeners)
				{
					listener.onItemAdded(item);
				}
			}
		});
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The list is saved before downloading, so a queued item is in the file and load
				// resumes it after a restart.
				save();
				download(item);
			}
		});
	}

	public boolean removeItem(String id)
	{
		final DownloadItem item;
		boolean wasLoading;
		synchronized (this)
		{
			// Taking the item out of the map is what cancels it: a running download sees isListed
			// false on its next buffer and deletes its partial file.
			item = items.remove(id);
			DownloadStatus status = statuses.remove(id);
			// Only a queued or downloading item produces onItemCanceled; removing a finished or
			// failed one says nothing to status listeners.
			wasLoading = status != null && (status.state == STATE_DOWNLOADING || status.state == STATE_QUEUED);
		}
		if (item == null)
		{
			return false;
		}
		LogFactory.get().i(PodcastDownloader.class, "Removed download " + id);
		if (wasLoading)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					for (StatusListener listener : statusListeners)
					{
						listener.onItemCanceled(item);
					}
				}
			});
		}
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on the executor, so it waits until any download already running there has
				// returned.
				deleteFile(item);
				save();
			}
		});
		return true;
	}

	/**
	 * Returns a new list the caller may change; the items in it are the same objects held here.
	 */
	public synchronized ArrayList<DownloadItem> getDownloads(boolean onlyComplete)
	{
		ArrayList<DownloadItem> result = new ArrayList<DownloadItem>();
		for (DownloadItem item : items.values())
		{
			if (!onlyComplete || item.isDownloadComplete())
			{
				result.add(item);
			}
		}
		return result;
	}

	public synchronized DownloadItem findItemInDownloads(String id)
	{
		return id == null ? null : items.get(id);
	}

	public synchronized DownloadStatus getItemStatus(String id)
	{
		DownloadStatus status = id == null ? null : statuses.get(id);
		return status == null ? new DownloadStatus(STATE_NOT_DOWNLOADED, 0)
				: new DownloadStatus(status.state, status.progress);
	}

	private File folder()
	{
		File dir = context.getExternalFilesDir(FOLDER);
		if (dir == null)
		{
			dir = new File(context.getFilesDir(), FOLDER);
		}
		dir.mkdirs();
		return dir;
	}

	private File fileFor(String id)
	{
		// Every character other than a letter, digit, dot, underscore or dash becomes an
		// underscore; e.g. id "a/b c" gives a_b_c.mp3.
		return new File(folder(), id.replaceAll("[^A-Za-z0-9._-]", "_") + ".mp3");
	}

	private synchronized boolean isListed(DownloadItem item)
	{
		// Compares identity, so a removed and re-added item with the same id is a different
		// object, and a download of the older one stops.
		return items.get(item.getId()) == item;
	}

	private void download(final DownloadItem item)
	{
		// Skips items removed while they waited in the queue.
		if (!isListed(item))
		{
			return;
		}
		String id = item.getId();
		File target = new File(item.getFilePath());
		File partial = new File(target.getPath() + ".part");
		setStatus(item, STATE_DOWNLOADING, 0);
		HttpURLConnection connection = null;
		try
		{
			String url = item.getEpisode().getAudioUrl();
			int redirects = 0;
			// Redirects are followed by hand because automatic following is off. Responses 301,
			// 302, 303, 307 and 308 are followed up to five times, each relative Location resolved
			// against the current url. A sixth redirect falls through to the non-200 check and
			// fails.
			while (true)
			{
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				connection.setInstanceFollowRedirects(false);
				int code = connection.getResponseCode();
				if ((code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
						|| code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308)
						&& redirects++ < 5)
				{
					url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
					connection.disconnect();
					continue;
				}
				if (code != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + code + " for " + url);
				}
				break;
			}
			// This is -1 when the server sends no length; then there are no percent updates and no
			// length check.
			long length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			// Writes go to a .part file, so a half-finished download never carries the final name.
			OutputStream out = new FileOutputStream(partial);
			long done = 0;
			int lastPercent = 0;
			try
			{
				byte[] buffer = new byte[16 * 1024];
				int n;
				while ((n = in.read(buffer)) >= 0)
				{
					// Checked for every buffer read, so a removal stops the download within one 16
					// KB chunk.
					if (!isListed(item))
					{
						LogFactory.get().i(PodcastDownloader.class, "Download canceled: " + id);
						out.close();
						partial.delete();
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					if (length > 0)
					{
						// E.g. 5,000,000 of 20,000,000 bytes gives 25; a status is posted only
						// when the whole percent changes, so there are at most 100 such updates.
						int percent = (int) (done * 100 / length);
						if (percent != lastPercent)
						{
							lastPercent = percent;
							setStatus(item, STATE_DOWNLOADING, percent);
						}
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// A stream that ends short of a known length counts as a failure.
			if (length > 0 && done != length)
			{
				throw new IOException("Got " + done + " of " + length + " bytes");
			}
			if (!partial.renameTo(target))
			{
				throw new IOException("Can't move download to " + target);
			}
			// Checked under the same lock removeItem takes, so a removal cannot fall between the
			// check and the complete flag; if the item was removed, the finished file is deleted.
			synchronized (this)
			{
				if (!isListed(item))
				{
					target.delete();
					return;
				}
				item.setDownloadComplete(true);
			}
			// Saved after the item is marked complete, so the stored list records it as
			// downloaded.
			setStatus(item, STATE_DOWNLOADED, 100);
			save();
			LogFactory.get().i(PodcastDownloader.class, "Downloaded " + id + " to " + target + ", " + done + " bytes");
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					for (StatusListener listener : statusListeners)
					{
						listener.onItemComplete(item);
					}
				}
			});
		}
		catch (IOException ex)
		{
			LogFactory.get().e(PodcastDownloader.class, "Download of " + id + " failed", ex);
			partial.delete();
			// A removed item fails silently; a listed one goes to STATE_ERROR, which lets addItem
			// queue it again.
			if (isListed(item))
			{
				setStatus(item, STATE_ERROR, 0);
				notifyError(item, ex.getMessage());
			}
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private void setStatus(final DownloadItem item, final int state, final float progress)
	{
		final int previous;
		synchronized (this)
		{
			DownloadStatus status = statuses.get(item.getId());
			if (status == null)
			{
				// No status means the item was removed, so nothing is changed or reported.
				return;
			}
			previous = status.state;
			status.state = state;
			status.progress = progress;
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (ProgressListener listener : progressListeners)
				{
					// onUpdated fires only on a state change, while onProgress fires on every
					// downloading or downloaded update. E.g. the first setStatus(DOWNLOADING, 0)
					// after QUEUED gives both, and a later 1% gives only onProgress.
					if (previous != state)
					{
						listener.onUpdated(item, state);
					}
					if (state == STATE_DOWNLOADING || state == STATE_DOWNLOADED)
					{
						listener.onProgress(item, progress);
					}
				}
			}
		});
	}

	private void notifyError(final DownloadItem item, final Object reason)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (StatusListener listener : statusListeners)
				{
					listener.onItemError(item, reason);
				}
			}
		});
	}

	private void deleteFile(DownloadItem item)
	{
		if (item.getFilePath() != null)
		{
			new File(item.getFilePath()).delete();
			// Removes both the finished file and any leftover .part.
			new File(item.getFilePath() + ".part").delete();
		}
	}

	private void load()
	{
		File file = new File(folder(), LIST_FILE);
		ArrayList<DownloadItem> resume = new ArrayList<DownloadItem>();
		if (file.exists())
		{
			try
			{
				JSONArray array = new JSONArray(readText(file));
				synchronized (this)
				{
					for (int i = 0; i < array.length(); i++)
					{
						DownloadItem item = parser.parse(array.getJSONObject(i));
						if (item == null || item.getId() == null)
						{
							continue;
						}
						// An item counts as complete only if it is flagged so and its file still
						// exists; otherwise it goes back to queued and is downloaded again.
						boolean complete = item.isDownloadComplete() && item.getFilePath() != null
								&& new File(item.getFilePath()).exists();
						item.setDownloadComplete(complete);
						items.put(item.getId(), item);
						statuses.put(item.getId(), new DownloadStatus(complete ? STATE_DOWNLOADED : STATE_QUEUED, complete ? 100 : 0));
						if (!complete)
						{
							resume.add(item);
						}
					}
				}
			}
			catch (Exception ex)
			{
				LogFactory.get().e(PodcastDownloader.class, "Downloads list unreadable", ex);
			}
		}
		// Set even when the list was missing or unreadable; the items parsed before an error stay
		// in the maps.
		ready = true;
		LogFactory.get().i(PodcastDownloader.class, "Downloads loaded: " + items.size());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (StatusListener listener : statusListeners)
				{
					listener.onReady();
				}
			}
		});
		// These tasks run on the same single thread only after load returns, in list order.
		for (final DownloadItem item : resume)
		{
			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					download(item);
				}
			});
		}
	}

	/**
	 * Serializes under the lock but writes the file outside it.
	 */
	private void save()
	{
		JSONArray array = new JSONArray();
		synchronized (this)
		{
			for (DownloadItem item : items.values())
			{
				array.put(parser.serialize(item, null));
			}
		}
		File file = new File(folder(), LIST_FILE);
		// The list is written to a temporary file and then renamed over the list, so a failed
		// write leaves the previous list file in place.
		File temp = new File(folder(), LIST_FILE + ".tmp");
		try
		{
			OutputStream out = new FileOutputStream(temp);
			try
			{
				out.write(array.toString().getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			if (!temp.renameTo(file))
			{
				throw new IOException("Can't replace " + file);
			}
		}
		catch (IOException ex)
		{
			LogFactory.get().e(PodcastDownloader.class, "Downloads list not saved", ex);
		}
	}

	/**
	 * Reads the whole file and decodes it as UTF-8.
	 */
	private static String readText(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) >= 0)
			{
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}
