package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What every screen needs under Robolectric: the app's media service, which BaseActivity's audio controller binds to;
 * taps, waits while the app's threads work, the screens the app starts and the views they show.
 */
final class ScreenTestHelper {
	private ScreenTestHelper() {
	}

	/**
	 * Robolectric performs no real binding, so this hands the running service's binder to every
	 * bind of its component name.
	 */
	static void bindMediaService() {
		Application app = RuntimeEnvironment.getApplication();
		MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
				service.onBind(new Intent(app, MediaPlayerService.class)));
	}

	/** Taps the view where the user sees it: a touch at its centre, through its window; it must be shown with a size. */
	static void touch(View view) {
		// A tap at a hidden or zero-size view would reach whatever lies at that point, so this
		// fails first.
		assertTrue(view + " is not shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
		int[] at = new int[2];
		// Window coordinates are used because the events enter at the root view.
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Down and up at the same instant make a tap, not a long press. The idle then runs the
		// click work they post.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's threads work and runs what they post, the clock keeping pace, until the condition holds (20 s at most). */
	static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
		// The wall clock bounds the wait. Each round moves the looper clock 10 ms and sleeps 10
		// ms, so background threads progress while delayed posts fall due. The final idle runs
		// what was posted during the last sleep. A timeout returns false rather than failing;
		// await turns it into a failure.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		assertTrue(what, runUntil(condition));
	}

	static void idle(long millis) throws InterruptedException {
		long end = SystemClock.uptimeMillis() + millis;
		// The looper moves about as fast as the wall clock here, so spans beyond about 20 s end
		// early, without failing.
		runUntil(() -> SystemClock.uptimeMillis() >= end);
	}

	/** The next screen the app starts. */
	static Intent started() throws InterruptedException {
		// Peeking leaves the intent in place, and only the get below takes it. After a timeout
		// this returns null, which open rejects.
		runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The screen the intent starts, set up as Android sets it up. */
	static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		assertNotNull("no screen started, " + screen.getSimpleName() + " expected", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> shown = Robolectric.buildActivity(screen, intent).setup();
		// A second of looper time lets work that setup posted with a delay run.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		return shown;
	}

	/** The next screen the app starts, which must be the given one, shown. */
	static <T extends Activity> ActivityController<T> next(Class<T> screen) throws InterruptedException {
		return open(screen, started());
	}

	/** The first view of the type that is shown, or (with a text) that shows the text. */
	@SuppressWarnings("unchecked")
	static <V extends View> V find(View view, Class<V> type, String text) {
		// With a text, the view is cast to TextView, so the type must be one. A text match ignores
		// visibility. The view is tested before its children.
		if (type.isInstance(view) && (text == null ? view.isShown() : text.equals(((TextView) view).getText().toString()))) {
			return (V) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			V found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
