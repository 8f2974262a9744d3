package com.mirabex.tunekast3.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.mirabex.media.MediaPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What every screen needs under Robolectric: the app's media service, which BaseActivity's audio controller binds to.
 */
final class ScreenTests {
	private ScreenTests() {
	}

	static void bindMediaService() {
		Application app = RuntimeEnvironment.getApplication();
		MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
				service.onBind(new Intent(app, MediaPlayerService.class)));
	}
}
