/*
 * Drives a full app start under Robolectric the way a user would, and records each screen. start
 * sends HTTP through the local StationTestServer by proxy properties, clears old pictures,
 * launches SplashActivity with a launcher intent and hands over to follow. follow keeps its own
 * back stack in screens: open builds each intent the app starts, close tears down a finishing top
 * screen and passes its result down, and act plays the user on screens that wait. show prints and
 * saves every screen as it is left, and once MainActivity is on top scrollFeed pages through the
 * feed.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.activities.LicenceActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.activities.StartedApp;
import com.mirabex.tunekast3.utils.StationTestServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as a user makes it: runs the station server replacement (stubs/station/sample) on a free port of 127.0.0.1,
 * points the app at it, launches SplashActivity as the launcher does and follows the screens it opens to MainActivity,
 * accepting the licence, then scrolls the main feed. Prints each screen with its texts and saves it as
 * target/start-N-Screen.png. Run: mvn -B -ntp test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StartedApp
{
	/**
	 * Wall-clock limit for follow, checked against System.currentTimeMillis rather than the
	 * looper's clock.
	 */
	private static final long TIMEOUT = TimeUnit.SECONDS.toMillis(90);

	/**
	 * Hand-kept back stack with the bottom screen first and the top screen last; after the first
	 * launch only open and close change it.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Counts every saved picture, so the file names sort in the order the screens were seen.
	 */
	private int shots;
	/**
	 * WebViews whose page act has already fetched, so each page is loaded once per view.
	 */
	private final Set<WebView> loadedPages = new HashSet<WebView>();

	@Test
	public void start() throws Exception
	{
		station = new StationTestServer();
		// The standard http.proxy properties route every plain-HTTP URLConnection through the test
		// server's port, whatever host is asked for; the finally block clears them so later tests
		// connect directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(station.server.getPort()));
		System.out.println("station server replacement on " + station.url(""));
		// Old pictures are deleted first so target holds only this run's shots; listFiles returns
		// null when target does not exist yet.
		File[] old = new File("target").listFiles();
		for (int i = 0; old != null && i < old.length; i++)
		{
			if (old[i].getName().startsWith("start-") && old[i].getName().endsWith(".png"))
			{
				old[i].delete();
			}
		}
		try
		{
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
			// setup takes the splash through create, start and resume, so the intents it starts
			// are queued for follow.
			screens.add(Robolectric.buildActivity(SplashActivity.class, launcher).setup());
			Activity main = follow();
			if (main == null)
			{
				throw new AssertionError("the start did not reach MainActivity; it ended on " + describe(top())
						+ ", last message: " + ShadowToast.getTextOfLatestToast());
			}
			// Three seconds of looper time (60 idle steps) give the main screen's loads time to
			// finish before the first picture.
			idle(3000);
			show(main, "");
			scrollFeed(main);
		}
		finally
		{
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** The user scrolls the main feed to its end, a screen at a time. */
	private void scrollFeed(Activity main) throws Exception
	{
		RecyclerView feed = (RecyclerView) main.findViewById(R.id.verticalRecycler);
		// Starts at page 2 because the unscrolled feed was saved without a suffix; at most nine
		// scrolls, and none when the feed is missing or already at its end.
		for (int page = 2; feed != null && feed.canScrollVertically(1) && page <= 10; page++)
		{
			System.out.println("user: scrolls the feed");
			feed.scrollBy(0, feed.getHeight());
			idle(1000);
			show(main, "-feed-" + page);
		}
	}

	/** Runs the screens the app opens until MainActivity shows; returns it, or null if the app stops before. */
	private Activity follow() throws Exception
	{
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end)
		{
			idle(100);
			Activity top = top();
			// Each started intent is taken from the application's queue only once; when one is
			// present it is handled before the finishing check, so a screen that finishes and
			// starts another is passed on through open.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null)
			{
				if (top != null)
				{
					// The screen is saved before it is left, while it still shows what led to the
					// next one.
					show(top, "");
				}
				open(next);
				if (top() instanceof MainActivity)
				{
					return top();
				}
				continue;
			}
			// The stack is empty and nothing was started, so the app stopped before reaching the
			// main screen.
			if (top == null)
			{
				return null;
			}
			if (top.isFinishing())
			{
				close();
				continue;
			}
			act(top);
		}
		return null;
	}

	/** What the user does on a screen that waits for them: reads and accepts the licence. */
	private void act(Activity top) throws Exception
	{
		if (top instanceof LicenceActivity)
		{
			WebView page = (WebView) top.findViewById(R.id.licence_web_view);
			// add returns true only the first time this view is seen; that pass fetches the page
			// and returns, so the next loop turn idles before looking for the button.
			if (loadedPages.add(page))
			{
				// Robolectric has no web engine: the page is fetched here and the client told it finished, as WebView would

				String url = shadowOf(page).getLastLoadedUrl();
				// The request goes through the proxy set in start, so the test server answers;
				// onPageFinished is called only on 200, otherwise the page is left unfinished.
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				int status = connection.getResponseCode();
				connection.disconnect();
				System.out.println("web view: page " + url + " answers " + status);
				if (status == HttpURLConnection.HTTP_OK)
				{
					shadowOf(page).getWebViewClient().onPageFinished(page, url);
				}
				return;
			}
			View accept = top.findViewById(R.id.licence_accept_button);
			// The button is clicked only once it is enabled; until then follow keeps idling and
			// calling act.
			if (accept.isEnabled())
			{
				show(top, "");
				System.out.println("user: accepts the licence");
				shadowOf(accept).checkedPerformClick();
			}
		}
	}

	private void open(Intent intent) throws Exception
	{
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		System.out.println("app starts " + screen.getSimpleName());
		ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
		// Mirrors the platform order: the screen below pauses before the new one is created and
		// stops after it resumes. A screen below that is already finishing is not paused again,
		// but it is destroyed and dropped from the stack.
		if (below != null && !below.get().isFinishing())
		{
			below.pause();
		}
		screens.add(Robolectric.buildActivity(screen, intent).setup());
		if (below != null)
		{
			below.stop();
			if (below.get().isFinishing())
			{
				below.destroy();
				screens.remove(below);
			}
		}
	}

	/** The top screen finished: hands its result to the screen below, which comes back. */
	private void close()
	{
		// Android's return order: the finishing screen pauses, the one below restarts, receives
		// the result keyed by the finished screen's own intent and resumes, and only then is the
		// finished screen stopped and destroyed.
		ActivityController<? extends Activity> top = screens.remove(screens.size() - 1);
		System.out.println(top.get().getClass().getSimpleName() + " closes");
		top.pause();
		if (!screens.isEmpty())
		{
			ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
			below.restart();
			shadowOf(below.get()).receiveResult(top.getIntent(), shadowOf(top.get()).getResultCode(),
					shadowOf(top.get()).getResultIntent());
			below.resume();
		}
		top.stop().destroy();
	}

	private Activity top()
	{
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	/** Lets the app's threads work and runs what they post to the main looper, advancing its clock. */
	private static void idle(long millis) throws InterruptedException
	{
		// Works in steps of 50 ms of looper time, each followed by 10 ms of real sleep for
		// background threads. idle(100) is 2 steps, idle(3000) is 60, and a value that is not a
		// multiple of 50 rounds up.
		for (long done = 0; done < millis; done += 50)
		{
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	private void show(Activity activity, String part)
	{
		View root = activity.getWindow().getDecorView();
		System.out.println("screen " + describe(activity));
		for (String text : texts(root, new LinkedHashSet<String>()))
		{
			System.out.println("    " + text);
		}
		// Gives names such as start-3-LicenceActivity.png or start-7-MainActivity-feed-2.png;
		// shots is raised first, so numbering starts at 1.
		File file = new File("target", "start-" + (++shots) + "-" + activity.getClass().getSimpleName() + part + ".png");
		try
		{
			// Bitmap.createBitmap rejects a zero width or height, so a window that has not been
			// laid out still gets a 1x1 picture.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			finally
			{
				out.close();
			}
			System.out.println("    -> " + file.getPath());
		}
		catch (Exception ex)
		{
			System.out.println("    (no picture: " + ex + ")");
		}
	}

	private static String describe(Activity activity)
	{
		return activity == null ? "(none)" : activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "");
	}

	/**
	 * Collects one line per visible text, list or web view, depth-first in layout order; the
	 * LinkedHashSet keeps first-seen order and drops repeated texts.
	 */
	private static Set<String> texts(View view, Set<String> found)
	{
		// An invisible or gone view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
		{
			return found;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0)
		{
			found.add(((TextView) view).getText().toString().trim().replace('\n', ' '));
		}
		else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null)
		{
			found.add("[list " + view.getResources().getResourceEntryName(view.getId()) + ": "
					+ ((RecyclerView) view).getAdapter().getItemCount() + " items, " + ((RecyclerView) view).getChildCount() + " shown]");
		}
		else if (view instanceof WebView && ((WebView) view).getUrl() != null)
		{
			found.add("[web] " + ((WebView) view).getUrl());
		}
		// Containers are still walked after their own line, so a RecyclerView adds its summary and
		// also the texts of its shown rows.
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				texts(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}
}
