/*
 * Robolectric tests of the station picker. When the intent carries SelectMultistationParameters
 * under the class's simple name, the picker lists one row per station and returns the tapped
 * station's id with RESULT_SELECTED. Without those parameters it closes with RESULT_BACK during
 * setup.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelectStationActivityTest {

	@Before
	public void bindMediaService() {
		ScreenTestHelper.bindMediaService();
	}

	/**
	 * Builds a station holding only an id and a display name, the two fields this list and its
	 * result use here.
	 */
	private static MultistationItem station(String id, String name) {
		MultistationItem item = new MultistationItem();
		item.setStationId(id);
		item.setDisplayStationName(name);
		return item;
	}

	@Test
	public void returnsTheChosenStation() {
		SelectMultistationParameters parameters = new SelectMultistationParameters();
		parameters.setItems(Arrays.asList(station("rock1", "Rock One"), station("rock2", "Rock Two")));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectStationActivity.class);
		// The parameters extra is keyed by the simple class name, SelectMultistationParameters.
		intent.putExtra(SelectMultistationParameters.class.getSimpleName(), parameters);
		intent.putExtra("name", "Rock");
		SelectStationActivity activity = Robolectric.buildActivity(SelectStationActivity.class, intent).setup().get();

		ListView list = (ListView) activity.findViewById(R.id.select_station_list);
		assertEquals(2, list.getAdapter().getCount());
		// Clicks the view the adapter builds for row 1 rather than the list itself, so the row's
		// own click listener picks rock2.
		list.getAdapter().getView(1, null, list).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(MultistationActivity.ActivityResults.RESULT_SELECTED, shadowOf(activity).getResultCode());
		assertEquals("rock2", shadowOf(activity).getResultIntent().getStringExtra(MultistationActivity.ActivityResults.EXTRA_ID));
	}

	@Test
	public void closesWithoutStations() {
		SelectStationActivity activity = Robolectric.buildActivity(SelectStationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectStationActivity.class)).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(MultistationActivity.ActivityResults.RESULT_BACK, shadowOf(activity).getResultCode());
	}
}
