/*
 * Builds a white vertical form in the given container, with four single-line fields prefilled from
 * UserInfo and a button. It is hidden until showDialog is called. initialize must run first,
 * because submit and back handling use the fields it creates. The container's visibility is the
 * only open or closed state. Submitting copies trimmed values into UserInfo and hides the form
 * before onOk runs. Back hides it and runs onCancel.
 */
package com.mirabex.tunekast3.views;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.UserInfo;

/**
 * A form shown inside a screen asking the sender of an audio message for a first and last name, an e-mail and a
 * phone number. It accepts them only when all are filled in and the e-mail is valid; then it keeps them in the
 * {@link UserInfo} and runs the "ok" action.
 */
public class UserInfoDialogController
{
	private final Activity activity;
	private final ViewGroup container;
	private final Runnable onOk;
	private final Runnable onCancel;
	private final String buttonLabel;
	/**
	 * A null argument becomes a fresh UserInfo, which the caller holds no reference to.
	 */
	private final UserInfo userInfo;

	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText phone;

	public UserInfoDialogController(Activity activity, ViewGroup container, Runnable onOk, Runnable onCancel,
			String buttonLabel, UserInfo userInfo)
	{
		this.activity = activity;
		this.container = container;
		this.onOk = onOk;
		this.onCancel = onCancel;
		this.buttonLabel = buttonLabel;
		this.userInfo = userInfo != null ? userInfo : new UserInfo();
	}

	public void initialize()
	{
		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setBackgroundColor(Color.WHITE);
		firstName = addField(form, R.string.user_info_first_name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
				userInfo.getFirstName());
		lastName = addField(form, R.string.user_info_last_name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
				userInfo.getLastName());
		email = addField(form, R.string.user_info_email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
				userInfo.getEmail());
		phone = addField(form, R.string.user_info_phone, InputType.TYPE_CLASS_PHONE, userInfo.getTelephone());
		Button send = new Button(activity);
		send.setText(buttonLabel);
		send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submit();
			}
		});
		form.addView(send);
		// Clearing first means a second initialize replaces the form rather than adding another,
		// and the fields then refer to the new one.
		container.removeAllViews();
		container.addView(form, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		container.setVisibility(View.GONE);
	}

	private EditText addField(LinearLayout form, int hint, int inputType, String value)
	{
		EditText field = new EditText(activity);
		field.setHint(hint);
		field.setSingleLine(true);
		// The phone class stands alone. The other types are variations, so they get
		// TYPE_CLASS_TEXT added; email, for example, becomes TEXT plus EMAIL_ADDRESS.
		field.setInputType(inputType == InputType.TYPE_CLASS_PHONE ? inputType : InputType.TYPE_CLASS_TEXT | inputType);
		// A null value shows as an empty field.
		field.setText(value == null ? "" : value);
		form.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return field;
	}

	public void showDialog()
	{
		container.setVisibility(View.VISIBLE);
	}

	private boolean isShown()
	{
		return container.getVisibility() == View.VISIBLE;
	}

	/**
	 * Accepts the form when every field is filled in and the e-mail is valid.
	 *
	 * @return whether it was accepted
	 */
	boolean submit()
	{
		// Only one field at a time is marked and focused, in form order, so a form with two empty
		// fields shows its second error after the first is filled.
		EditText invalid = firstInvalid();
		if (invalid != null)
		{
			invalid.setError(activity.getString(R.string.user_info_required));
			invalid.requestFocus();
			LogFactory.get().i(UserInfoDialogController.class, "User info refused: a field is empty or invalid");
			return false;
		}
		userInfo.setFirstName(value(firstName));
		userInfo.setLastName(value(lastName));
		userInfo.setEmail(value(email));
		userInfo.setTelephone(value(phone));
		// Marked complete only after all four values are stored.
		userInfo.setLoadComplete(true);
		// Hidden before onOk runs, so the callback sees the form closed.
		container.setVisibility(View.GONE);
		if (onOk != null)
		{
			onOk.run();
		}
		return true;
	}

	/**
	 * Returns the first empty field, checking first name, last name, email and phone in that
	 * order. When all are filled, it returns email if that does not match Patterns.EMAIL_ADDRESS,
	 * and null otherwise.
	 */
	private EditText firstInvalid()
	{
		for (EditText field : new EditText[] {firstName, lastName, email, phone})
		{
			if (TextUtils.isEmpty(value(field)))
			{
				return field;
			}
		}
		return Patterns.EMAIL_ADDRESS.matcher(value(email)).matches() ? null : email;
	}

	private static String value(EditText field)
	{
		// Trimming makes a field of only spaces count as empty and keeps outer spaces out of the
		// stored values.
		return field.getText().toString().trim();
	}

	/**
	 * @return whether the back press closed the form
	 */
	public boolean processBackPressing()
	{
		if (!isShown())
		{
			// False tells the caller to handle the back press itself.
			return false;
		}
		container.setVisibility(View.GONE);
		if (onCancel != null)
		{
			// UserInfo is left unchanged on cancel, and the edited text stays in the fields for
			// the next showDialog.
			onCancel.run();
		}
		return true;
	}
}
