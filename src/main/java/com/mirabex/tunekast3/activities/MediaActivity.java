/*
 * Lists the device's photos and videos from MediaStore, newest first, a page of PAGE_SIZE at a
 * time, into a three-column grid. It previews the picked item and uploads it to the station.
 * getNextUris appends rows to the media list, which is also handed to MediaLibraryAdapter.
 * changeMainImage and changeVideoView show a preview and record it in selected, which enables the
 * upload button. upload runs send on its own thread; send reads the whole file, base64-encodes it
 * into a URL-encoded form and POSTs it, and the outcome is shown through handlerWrapper.
 */
package com.mirabex.tunekast3.activities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.axhive.logging.LogFactory;
import com.bumptech.glide.Glide;
import com.axhive.utils.CustomToast;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MediaModel;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.MediaLibraryAdapter;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * The device's photos and videos, newest first and a page at a time; the chosen one is previewed and sent to the station
 * (POST form fields fileName, mediaType, media = base64 of the file, to the station's message upload URL).
 */
public class MediaActivity extends BaseActivity {
	/**
	 * Rows asked for per query; a page that comes back shorter than this ends paging (see
	 * moreExist).
	 */
	public static final int PAGE_SIZE = 30;
	public static final int COLUMNS = 3;
	/**
	 * Values of MediaStore's FileColumns.MEDIA_TYPE column for images and videos, used both in the
	 * query filter and to pick the content URI base.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 3;

	@InjectView(R.id.media_back_button)
	private ImageView backButton;
	@InjectView(R.id.media_main_image)
	private ImageView mainImage;
	@InjectView(R.id.media_video_view)
	private VideoView videoView;
	@InjectView(R.id.media_empty_text)
	private TextView emptyText;
	@InjectView(R.id.media_upload_button)
	private Button uploadButton;
	@InjectView(R.id.media_grid)
	private RecyclerView grid;

	/**
	 * Handed to MediaLibraryAdapter at creation; getNextUris only appends to it, and its size is
	 * the offset of the next page.
	 */
	private final ArrayList<MediaModel> media = new ArrayList<>();
	private MediaLibraryAdapter adapter;
	/**
	 * True until a page returns fewer than PAGE_SIZE rows; read through nextUrisExist.
	 */
	private boolean moreExist = true;
	/**
	 * The previewed item, null until one is shown; the upload button sends whatever this holds
	 * when clicked.
	 */
	private MediaModel selected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media);
		adapter = new MediaLibraryAdapter(media, this);
		grid.setLayoutManager(new GridLayoutManager(this, COLUMNS));
		grid.setAdapter(adapter);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload(selected);
			}
		});
		// Loads the first page synchronously, so the empty text can be decided right after from
		// the list size.
		getNextUris();
		emptyText.setVisibility(media.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public boolean nextUrisExist() {
		return moreExist;
	}

	/**
	 * Adds the next page of photos and videos to the grid.
	 */
	public void getNextUris() {
		Uri files = MediaStore.Files.getContentUri("external");
		String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MEDIA_TYPE_IMAGE + " OR "
				+ MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MEDIA_TYPE_VIDEO;
		Bundle query = new Bundle();
		query.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
		query.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
		query.putInt(ContentResolver.QUERY_ARG_LIMIT, PAGE_SIZE);
		// The offset equals the rows already held, so each call continues after the last: with 60
		// items held, rows 60 to 89 are asked for next.
		query.putInt(ContentResolver.QUERY_ARG_OFFSET, media.size());
		Cursor cursor = null;
		int added = 0;
		try {
			cursor = getContentResolver().query(files,
					new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE}, query, null);
			while (cursor != null && cursor.moveToNext()) {
				MediaModel model = new MediaModel();
				int type = cursor.getInt(1);
				// Each item gets a URI under the Videos or Images table ending in its row id, e.g.
				// video id 42 gives the Videos content URI plus /42; any type other than video
				// uses Images.
				Uri base = type == MEDIA_TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				model.setUri(ContentUris.withAppendedId(base, cursor.getLong(0)));
				model.setMediaType(type);
				media.add(model);
				added++;
			}
		} catch (Exception ex) {
			LogFactory.get().e(MediaActivity.class, "fail to list media", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// A full page means more rows may remain: 30 added sets true, 12 sets false. When the
		// total is an exact multiple of PAGE_SIZE, one further call adds 0 and sets false.
		moreExist = added == PAGE_SIZE;
		if (added > 0) {
			// Posted to the grid rather than sent at once, so the notice is not delivered in the
			// middle of a RecyclerView layout or scroll callback that may have called this.
			grid.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	public void changeMainImage(Uri uri) {
		// Stopping playback first keeps a previously chosen video from playing on behind the
		// image.
		videoView.stopPlayback();
		videoView.setVisibility(View.GONE);
		mainImage.setVisibility(View.VISIBLE);
		Glide.with(mainImage).load(uri).fitCenter().into(mainImage);
		select(uri, MEDIA_TYPE_IMAGE);
	}

	public void changeVideoView(Uri uri) {
		mainImage.setVisibility(View.GONE);
		videoView.setVisibility(View.VISIBLE);
		videoView.setVideoURI(uri);
		videoView.start();
		select(uri, MEDIA_TYPE_VIDEO);
	}

	private void select(Uri uri, int type) {
		// A fresh model each time, so an upload thread keeps the instance it was given even if
		// another item is picked meanwhile.
		selected = new MediaModel();
		selected.setUri(uri);
		selected.setMediaType(type);
		uploadButton.setEnabled(true);
	}

	private void upload(final MediaModel model) {
		StationProfile profile = dataManager.getStationProfile();
		// getAudioMessageUrl is the destination for media too; a missing profile or empty URL,
		// like no selection, only shows the failure toast.
		final String url = profile == null ? null : profile.getAudioMessageUrl();
		if (model == null || TextUtils.isEmpty(url)) {
			CustomToast.showToast(this, getString(R.string.media_upload_fail));
			return;
		}
		// Disabled during the upload so a second tap cannot start a parallel send; re-enabled in
		// the posted runnable whether or not the send succeeded.
		uploadButton.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success = send(url, model);
				// send runs on the worker thread; the button and the toast are touched only inside
				// the runnable posted through handlerWrapper.
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						uploadButton.setEnabled(true);
						CustomToast.showToast(MediaActivity.this,
								getString(success ? R.string.media_upload_success : R.string.media_upload_fail));
					}
				});
			}
		}, "MediaUpload").start();
	}

	private boolean send(String url, MediaModel model) {
		try {
			// The whole file is read into memory, then base64-encoded (about four bytes per three)
			// and URL-encoded into one string, so several copies of a large video exist at once;
			// the OutOfMemoryError catch turns that into a failed send.
			InputStream in = getContentResolver().openInputStream(model.getUri());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			// fileName is the URI's last segment, which for these URIs is the MediaStore row id,
			// e.g. "42"; mediaType is "video" for type 3 and "image" for anything else.
			String form = "fileName=" + URLEncoder.encode(String.valueOf(model.getUri().getLastPathSegment()), "UTF-8")
					+ "&mediaType=" + (model.getMediaType() == MEDIA_TYPE_VIDEO ? "video" : "image")
					+ "&media=" + URLEncoder.encode(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP), "UTF-8");
			// The station URL passes through setCommonDynamicParameters before the connection is
			// opened.
			HttpURLConnection connection = (HttpURLConnection) new URL(mirabexHttpUtils.setCommonDynamicParameters(url)).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			// An HTTP error status makes getInputStream throw, which lands in the catch and
			// returns false.
			InputStream answer = connection.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int read; (read = answer.read(buffer)) > 0; ) {
				text.write(buffer, 0, read);
			}
			answer.close();
			connection.disconnect();
			JSONObject json = new JSONObject(text.toString("UTF-8"));
			LogFactory.get().i(MediaActivity.class, "media sent, ref: " + json.optString("refNumber"));
			// The reply must parse as a JSON object; only a success field that is true counts, and
			// a missing field means failure. refNumber is only logged.
			return json.optBoolean("success", false);
		} catch (Exception ex) {
			LogFactory.get().e(MediaActivity.class, "fail to send media to " + url, ex);
			return false;
		} catch (OutOfMemoryError error) {
			LogFactory.get().e(MediaActivity.class, "media too large to send to " + url, error);
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses a playing preview when the screen leaves the foreground.
		videoView.pause();
	}
}
