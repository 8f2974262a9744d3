package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.StationProfile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicReference;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {

	@Before
	public void bindMediaService() {
		ScreenTestHelper.bindMediaService();
	}

	@Test
	public void sendsTheChosenPhotoToTheStation() throws Exception {
		final AtomicReference<String> received = new AtomicReference<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/message", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream form = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int read; (read = in.read(buffer)) > 0; ) {
					form.write(buffer, 0, read);
				}
				received.set(form.toString("UTF-8"));
				byte[] body = "{\"success\": true, \"refNumber\": \"M1\"}".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			StationProfile profile = new StationProfile();
			profile.setAudioMessageUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/message");
			RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(DataManager.class)
					.setStationProfile(profile);
			Uri photo = Uri.parse("content://media/external/images/media/7");
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
					.registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));

			MediaActivity activity = Robolectric.buildActivity(MediaActivity.class).setup().get();
			assertEquals(View.VISIBLE, activity.findViewById(R.id.media_empty_text).getVisibility());
			activity.changeMainImage(photo);
			activity.findViewById(R.id.media_upload_button).performClick();
			for (int i = 0; i < 250 && received.get() == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			String form = URLDecoder.decode(received.get(), "UTF-8");
			assertTrue(form.contains("mediaType=image"));
			assertTrue(form.contains("media=" + Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP)));
		} finally {
			server.stop(0);
		}
	}
}
