package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

		assertEquals(R.id.schedule_layout, root.getId());
		RelativeLayout header = find(root, R.id.header_layout, RelativeLayout.class);
		assertSame(header, find(root, R.id.header_back_button, ImageView.class).getParent());
		find(root, R.id.header_title_textview, TextView.class);
		find(root, R.id.schedule_line_view, ScheduleLineView.class);
		find(root, R.id.ad_banner_container, RelativeLayout.class);
		find(root, R.id.indicator_image_view, ImageView.class);
		find(root, R.id.schedule_local_time, RadioButton.class);
		find(root, R.id.schedule_station_time, RadioButton.class);
		RelativeLayout dayBar = find(root, R.id.schedule_day_bar, RelativeLayout.class);
		int[] days = { R.id.schedule_day_monday, R.id.schedule_day_tuesday, R.id.schedule_day_wednesday,
				R.id.schedule_day_thursday, R.id.schedule_day_friday, R.id.schedule_day_saturday, R.id.schedule_day_sunday };
		for (int day : days)
		{
			assertSame(dayBar, find(root, day, RadioButton.class).getParent());
		}
		assertEquals(days.length, context().getResources().getStringArray(R.array.days_of_week).length);
	}

	@Test
	public void playlistFeedCellHasTheViewsItsCellAndBlockControllerUse()
	{
		View root = LayoutInflater.from(context()).inflate(R.layout.vertical_view_playlist_cell, null);

		assertTrue(root instanceof VerticalViewPlaylistCell);
		RoundedImageView image = find(root, R.id.vertical_view_playlist_image, RoundedImageView.class);
		assertTrue(image.getLayoutParams() instanceof RelativeLayout.LayoutParams);
		find(root, R.id.vertical_view_playlist_title_image, ImageView.class);
		find(root, R.id.vertical_view_playlist_text, AutoEllipsizedTextView.class);
	}

	@Test
	public void flipDigitReadsItsAttributesAtTheIndexesItExpects()
	{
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
			assertEquals(3, values.length);
			for (String value : values)
			{
				Integer.parseInt(value);
			}
		}
		assertEquals(context().getString(R.string.total_buffer_size_default),
				context().getResources().getStringArray(R.array.total_buffer_size_values)[1]);
	}
}
