/*
 * Inflates the app's layouts and reads its resources and assets under Robolectric, checking view
 * ids, types, parents, texts and attributes. The find helper is the shared check: it fails with
 * the resource entry name when an id is missing or the view has the wrong type, and otherwise
 * returns the view already cast. Other tests decode the bundled sounds with the JLayer decoder,
 * open the terms assets named by strings, and parse the numeric buffer presets.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.mirabex.tunekast3.verticalui.VerticalViewPlaylistCell;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.mirabex.tunekast3.views.FlipDigit;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.mirabex.tunekast3.views.ScheduleLineView;

@RunWith(RobolectricTestRunner.class)
public class ResourcesInflateTest
{
	private Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * type.cast cannot fail here, because the isInstance assertion runs first.
	 */
	private static <T extends View> T find(View root, int id, Class<T> type)
	{
		View v = root.findViewById(id);
		assertNotNull("no view " + root.getResources().getResourceEntryName(id), v);
		assertTrue(root.getResources().getResourceEntryName(id) + " is " + v.getClass().getName(), type.isInstance(v));
		return type.cast(v);
	}

	@Test
	public void scheduleScreenHasTheViewsScheduleActivityLooksUp()
	{
		View root = LayoutInflater.from(context()).inflate(R.layout.schedule_activity, null);

		// The root itself carries schedule_layout, so it is checked with getId rather than find.
		assertEquals(R.id.schedule_layout, root.getId());
		RelativeLayout header = find(root, R.id.header_layout, RelativeLayout.class);
		// The back button must be a direct child of the header layout.
		assertSame(header, find(root, R.id.header_back_button, ImageView.class).getParent());
		find(root, R.id.header_title_textview, TextView.class);
		find(root, R.id.schedule_line_view, ScheduleLineView.class);
		find(root, R.id.ad_banner_container, RelativeLayout.class);
		find(root, R.id.indicator_image_view, ImageView.class);
		find(root, R.id.schedule_local_time, RadioButton.class);
		find(root, R.id.schedule_station_time, RadioButton.class);
		RelativeLayout dayBar = find(root, R.id.schedule_day_bar, RelativeLayout.class);
		// Listed Monday to Sunday. Each day button must sit directly in the day bar with its index
		// as a string tag, "0" for Monday through "6" for Sunday.
		int[] days = { R.id.schedule_day_monday, R.id.schedule_day_tuesday, R.id.schedule_day_wednesday,
				R.id.schedule_day_thursday, R.id.schedule_day_friday, R.id.schedule_day_saturday, R.id.schedule_day_sunday };
		for (int i = 0; i < days.length; i++)
		{
			RadioButton day = find(root, days[i], RadioButton.class);
			assertSame(dayBar, day.getParent());
			assertEquals(String.valueOf(i), day.getTag());
		}
		// The days_of_week array must have one entry per day button, which is 7.
		assertEquals(days.length, context().getResources().getStringArray(R.array.days_of_week).length);
	}

	@Test
	public void screensCarryTheTextsTheirCodeNeverSets()
	{
		// In each row the first entry is the layout and the rest are ids inside it whose text must
		// come from the layout itself. find requires each to be a TextView, which buttons and
		// radio buttons are.
		int[][] layouts = {
				{ R.layout.settings_activity, R.id.settings_text_size_title, R.id.radioButton1, R.id.radioButton2,
						R.id.radioButton3, R.id.settings_auto_play_title, R.id.settings_nielsen_title, R.id.settings_nielsen_button,
						R.id.settings_one_signal_title, R.id.settings_one_signal_setup_view, R.id.settings_traffic_title,
						R.id.settings_traffic_pause_text, R.id.settings_debug_title, R.id.settings_debug_save_logs_text,
						R.id.settings_debug_send_logs, R.id.settings_debug_clear_logs, R.id.settings_testing_title,
						R.id.settings_opt_out_item, R.id.settings_privacy_title, R.id.settings_privacy_policy_item },
				{ R.layout.opt_out_activity, R.id.opt_out_accept_button, R.id.opt_out_cancel_button },
				{ R.layout.activated_alarm, R.id.activated_alarm_snooze_button, R.id.activated_alarm__off_button },
				{ R.layout.schedule_activity, R.id.schedule_local_time, R.id.schedule_station_time, R.id.schedule_day_monday,
						R.id.schedule_day_tuesday, R.id.schedule_day_wednesday, R.id.schedule_day_thursday,
						R.id.schedule_day_friday, R.id.schedule_day_saturday, R.id.schedule_day_sunday } };
		for (int[] layout : layouts)
		{
			View root = LayoutInflater.from(context()).inflate(layout[0], null);
			for (int i = 1; i < layout.length; i++)
			{
				assertTrue(root.getResources().getResourceEntryName(layout[i]) + " has no text",
						find(root, layout[i], TextView.class).getText().length() > 0);
			}
		}
		ViewGroup more = (ViewGroup) LayoutInflater.from(context()).inflate(R.layout.vertical_view_more, null);
		// The first child of the more layout must show exactly the more string.
		assertEquals(context().getString(R.string.more), ((TextView) more.getChildAt(0)).getText().toString());
	}

	@Test
	public void screensHaveTheViewsTheirCodeInjectsAndListsAFixedHeight()
	{
		find(LayoutInflater.from(context()).inflate(R.layout.web_content_layout, null), R.id.indicator_image_view, ImageView.class);
		int[][] lists = { { R.layout.playlist_layout, R.id.playlist_listview },
				{ R.layout.podcast_episode_activity, R.id.podcast_episode_listview } };
		for (int[] list : lists)
		{
			View root = LayoutInflater.from(context()).inflate(list[0], null);
			// Both list views must be MATCH_PARENT in height.
			assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, find(root, list[1], ListView.class).getLayoutParams().height);
		}
		int[] mainScreens = { R.layout.main_screen, R.layout.main_screen_with_menu, R.layout.main_screen_with_drawer_and_old_menu };
		for (int layout : mainScreens)
		{
			View root = LayoutInflater.from(context()).inflate(layout, null);
			// In all three main screens the location and permission views start hidden, and the
			// location button must have an image set by the layout.
			assertEquals(View.GONE, root.findViewById(R.id.location_services_root_layout).getVisibility());
			assertEquals(View.GONE, root.findViewById(R.id.permissions).getVisibility());
			assertNotNull(find(root, R.id.location_services_button, ImageView.class).getDrawable());
		}
	}

	@Test
	public void soundsTheAppPlaysAreMp3Assets() throws Exception
	{
		String[] sounds = { "beep.mp3", "command_not_available.mp3" };
		for (String sound : sounds)
		{
			AssetFileDescriptor file = context().getAssets().openFd(sound);
			// A null header means no frame was read, and decodeFrame throws on a frame it cannot
			// decode, so either failure ends the test.
			Bitstream mp3 = new Bitstream(file.createInputStream());
			Header frame = mp3.readFrame();
			assertNotNull(sound, frame);
			new Decoder().decodeFrame(frame, mp3);
			file.close();
		}
	}

	@Test
	public void googleAdsSdkFindsTheManifestEntriesItRequires()
	{
		// Passes as long as the call does not throw; the availability result is not checked.
		GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context());
	}

	@Test
	public void playlistFeedCellHasTheViewsItsCellAndBlockControllerUse()
	{
		View root = LayoutInflater.from(context()).inflate(R.layout.vertical_view_playlist_cell, null);

		assertTrue(root instanceof VerticalViewPlaylistCell);
		RoundedImageView image = find(root, R.id.vertical_view_playlist_image, RoundedImageView.class);
		// The image's layout params must be RelativeLayout ones, which means its parent is a
		// RelativeLayout.
		assertTrue(image.getLayoutParams() instanceof RelativeLayout.LayoutParams);
		find(root, R.id.vertical_view_playlist_title_image, ImageView.class);
		find(root, R.id.vertical_view_playlist_text, AutoEllipsizedTextView.class);
	}

	@Test
	public void flipDigitReadsItsAttributesAtTheIndexesItExpects()
	{
		// The attribute set gives maxDigit as 5, which the constructor must read back. The flip_up
		// and flip_down_back children must exist once the view is constructed.
		FlipDigit digit = new FlipDigit(context(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.maxDigit, "5").build());

		assertEquals(5, digit.getMaxDigit());
		find(digit, R.id.flip_up, ImageView.class);
		find(digit, R.id.flip_down_back, ImageView.class);
	}

	@Test
	public void termsFilesNamedByTheStringsAreInTheAssets() throws Exception
	{
		int[] paths = { R.string.path_to_terms, R.string.path_to_default_terms };
		for (int path : paths)
		{
			// Each string names an asset path. Reading one byte proves the file exists and is not
			// empty, and the finally block closes it either way.
			InputStream in = context().getAssets().open(context().getString(path));
			try
			{
				assertTrue(in.read() != -1);
			}
			finally
			{
				in.close();
			}
		}
	}

	@Test
	public void bufferPresetsParseAsNumbers()
	{
		int[] arrays = { R.array.total_buffer_size_values, R.array.buffer_start_play_values, R.array.buffer_resume_download_values };
		for (int array : arrays)
		{
			String[] values = context().getResources().getStringArray(array);
			// Each preset array must hold exactly 3 entries that Integer.parseInt accepts; a
			// non-number throws NumberFormatException and fails the test.
			assertEquals(3, values.length);
			for (String value : values)
			{
				Integer.parseInt(value);
			}
		}
		// The default total buffer size must equal the middle preset, at index 1.
		assertEquals(context().getString(R.string.total_buffer_size_default),
				context().getResources().getStringArray(R.array.total_buffer_size_values)[1]);
	}
}
