/*
 * Robolectric test that CenterLockHorizontalScrollView moves only to indexes within its item
 * count, and that it reports the accepted move once, as index over total, to its
 * OnCurrentItemChange listener.
 */
package com.mirabex.tunekast3.views;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CenterLockHorizontalScrollViewTest
{
	@Test
	public void carouselMovesToAnItemInRangeAndReportsIt()
	{
		CenterLockHorizontalScrollView view = new CenterLockHorizontalScrollView(RuntimeEnvironment.getApplication());
		final List<String> changes = new ArrayList<String>();
		view.setOnCurrentItemChange(new CenterLockHorizontalScrollView.OnCurrentItemChange()
		{
			public void onChange(int which, int total)
			{
				changes.add(which + "/" + total);
			}
		});
		view.setItemCount(3);
		view.setCurrentItem(2);
		// 3 equals the count and -1 is below zero, so both calls are ignored. The view stays at 2
		// with a single reported change.
		view.setCurrentItem(3);
		view.setCurrentItem(-1);
		assertEquals(2, view.getCurrentItem());
		assertEquals("[2/3]", changes.toString());
	}
}
