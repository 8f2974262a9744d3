package com.mirabex.tunekast3.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.mirabex.media.MediaPlayerService;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What every screen needs under Robolectric: the app's media service, which BaseActivity's audio controller binds to.
 */
final class ScreenTests {
	/** Services the app binds run for real, as Android runs them (read when the application starts). */
	private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";

	private ScreenTests() {
	}

	/** The tests of the class run the app's services for real; the setting before comes back after them. */
	static TestRule realBoundServices() {
		return new ExternalResource() {
			private String before;

			@Override
			protected void before() {
				before = System.setProperty(BIND_REAL_SERVICES, "true");
			}

			@Override
			protected void after() {
				if (before == null) {
					System.clearProperty(BIND_REAL_SERVICES);
				} else {
					System.setProperty(BIND_REAL_SERVICES, before);
				}
			}
		};
	}

	static void bindMediaService() {
		Application app = RuntimeEnvironment.getApplication();
		MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
				service.onBind(new Intent(app, MediaPlayerService.class)));
	}
}
