/*
 * Robolectric test of UserInfoDialogController in a FrameLayout inside a set-up Activity, with
 * runnables that count accept and cancel calls and a fresh UserInfo to fill. setUp calls
 * initialize and then showDialog, which must happen before fields can be reached. The tests reach
 * the form through the LinearLayout that ends up as the container's first child.
 */
package com.mirabex.tunekast3.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.models.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserInfoDialogControllerTest
{
	private ViewGroup container;
	private UserInfo userInfo;
	/**
	 * Counts calls to the accept runnable. Each test starts at zero because setUp builds a new
	 * instance.
	 */
	private int accepted;
	private int cancelled;
	private UserInfoDialogController controller;

	@Before
	public void setUp()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		container = new FrameLayout(activity);
		userInfo = new UserInfo();
		controller = new UserInfoDialogController(activity, container, new Runnable()
		{
			@Override
			public void run()
			{
				accepted++;
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				cancelled++;
			}
		}, "Send", userInfo);
		controller.initialize();
		controller.showDialog();
	}

	private EditText field(int index)
	{
		// Fields are found by position: 0 first name, 1 last name, 2 email and 3 phone. The send
		// button sits at position 4.
		return (EditText) ((LinearLayout) container.getChildAt(0)).getChildAt(index);
	}

	private void fill(String first, String last, String email, String phone)
	{
		field(0).setText(first);
		field(1).setText(last);
		field(2).setText(email);
		field(3).setText(phone);
	}

	private void pressSend()
	{
		((LinearLayout) container.getChildAt(0)).getChildAt(4).performClick();
	}

	@Test
	public void emptyRequiredFieldIsRefused()
	{
		// A phone of spaces only counts as empty. Sending then sets an error on that field, keeps
		// the form visible, stores nothing and does not run the accept runnable.
		fill("Ann", "Lee", "ann@example.com", "  ");
		pressSend();
		assertEquals(0, accepted);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertNotNull(field(3).getError());
		assertFalse(userInfo.isLoadComplete());
		assertNull(userInfo.getTelephone());
	}

	@Test
	public void completeFormIsKeptInTheUserInfo()
	{
		// The surrounding spaces of the first name are trimmed when stored, while the inner space
		// of the phone is kept.
		fill(" Ann ", "Lee", "ann@example.com", "555 0100");
		pressSend();
		assertEquals(1, accepted);
		assertEquals(View.GONE, container.getVisibility());
		assertEquals("Ann", userInfo.getFirstName());
		assertEquals("Lee", userInfo.getLastName());
		assertEquals("ann@example.com", userInfo.getEmail());
		assertEquals("555 0100", userInfo.getTelephone());
		assertTrue(userInfo.isLoadComplete());
	}

	@Test
	public void backClosesTheOpenFormOnly()
	{
		// The first back press closes the open form, returns true and runs the cancel runnable
		// once. A second press finds no form open, returns false and runs nothing.
		assertTrue(controller.processBackPressing());
		assertEquals(1, cancelled);
		assertFalse(controller.processBackPressing());
		assertEquals(1, cancelled);
	}
}
