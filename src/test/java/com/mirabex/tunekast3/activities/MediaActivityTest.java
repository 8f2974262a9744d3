/*
 * Checks that MediaActivity uploads a picked photo or video from the device's media to the
 * station's audio message URL. A ContentProvider registered under MediaStore.AUTHORITY lists two
 * media rows, and the shadow ContentResolver serves their bytes, so the activity reads known
 * content. The test server stores each upload in its received folder, where send reads it back for
 * comparison with the original bytes.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StationTestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {

	/** The device's media store: photo 7 and video 8, newest first. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Rows are added by position, so the projection must name exactly two columns, id
			// first and media type second; MatrixCursor rejects a row of any other length. Any
			// other URI gets an empty cursor with the requested columns.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.equals(MediaStore.Files.getContentUri("external"))) {
				cursor.addRow(new Object[]{7L, MediaActivity.MEDIA_TYPE_IMAGE});
				cursor.addRow(new Object[]{8L, MediaActivity.MEDIA_TYPE_VIDEO});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void bindMediaService() {
		ScreenTestHelper.bindMediaService();
	}

	@Test
	public void sendsThePickedPhotoAndVideoToTheStation() throws Exception {
		StationTestServer station = new StationTestServer();
		try {
			StationProfile profile = new StationProfile();
			profile.setAudioMessageUrl(station.url("/ws/setAudioMessageMaster.php"));
			RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(DataManager.class)
					.setStationProfile(profile);
			// Registered before the activity is built, so its first query reaches this provider.
			Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
			byte[] photo = new byte[256];
			byte[] video = new byte[300];
			// One loop fills both arrays. video[i] = 255 - i gives the bytes 255 down to -44,
			// while photo[i % 256] = i rewrites photo[0..43] with the same values; for example i =
			// 260 stores 4 in photo[4].
			for (int i = 0; i < video.length; i++) {
				video[i] = (byte) (255 - i);
				photo[i % photo.length] = (byte) i;
			}
			// Ids 7 and 8 match the provider's rows; the test expects the activity to open these
			// URIs for them.
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
					Uri.parse("content://media/external/images/media/7"), () -> new ByteArrayInputStream(photo));
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
					Uri.parse("content://media/external/video/media/8"), () -> new ByteArrayInputStream(video));

			MediaActivity activity = Robolectric.buildActivity(MediaActivity.class).setup().get();
			// Runs the posted media load, so the grid holds both rows and the upload button stays
			// disabled until a pick.
			shadowOf(Looper.getMainLooper()).idle();
			View upload = activity.findViewById(R.id.media_upload_button);
			assertFalse(upload.isEnabled());
			RecyclerView grid = (RecyclerView) activity.findViewById(R.id.media_grid);
			assertEquals(2, grid.getChildCount());

			ScreenTestHelper.touch(grid.getChildAt(0));
			assertArrayEquals(photo, send(activity, station, "image"));
			ScreenTestHelper.touch(grid.getChildAt(1));
			assertArrayEquals(video, send(activity, station, "video"));
		} finally {
			station.stop();
		}
	}

	/** Taps Upload and waits for the app's message; returns the file the station stored (and clears what it stored). */
	private static byte[] send(MediaActivity activity, StationTestServer station, String type) throws Exception {
		ShadowToast.reset();
		ScreenTestHelper.touch(activity.findViewById(R.id.media_upload_button));
		// Waits for any toast, then requires the success text, so a failure message fails the test
		// here.
		StationTestServer.idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.media_upload_success), ShadowToast.getTextOfLatestToast());
		File stored = new File(station.received, "setAudioMessageMaster");
		// The server's files for the upload, numbered 1; the metadata must name the media type.
		assertTrue(new String(Files.readAllBytes(new File(stored, "setAudioMessageMaster-1.txt").toPath()), "UTF-8")
				.contains("mediaType: " + type));
		byte[] media = Files.readAllBytes(new File(stored, "setAudioMessageMaster-1.media").toPath());
		// The folder is cleared so the next upload can be read from the same -1 files.
		for (File file : stored.listFiles()) {
			file.delete();
		}
		return media;
	}
}
