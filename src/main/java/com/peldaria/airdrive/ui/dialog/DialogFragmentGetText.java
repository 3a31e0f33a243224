/*
 * Builds a text-entry dialog from its arguments. newInstance stores the title, message and default
 * text in a Bundle. onCreateDialog prefills an EditText with the default and wraps it in an
 * AlertDialog. The positive button reads the field at click time. There is no negative button, so
 * closing the dialog any other way sends nothing back.
 */
package com.peldaria.airdrive.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.peldaria.airdrive.ui.ActivityMain;

/**
 * Asks for one line of text, shown with a default; OK hands the text to
 * ActivityMain.onTextInputFinished.
 */
public class DialogFragmentGetText extends DialogFragment {
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_DEFAULT_TEXT = "default_text";

	public static DialogFragmentGetText newInstance(String title, String message, String defaultText) {
		DialogFragmentGetText dialog = new DialogFragmentGetText();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putString(ARG_DEFAULT_TEXT, defaultText);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host activity must be an ActivityMain, since the listener casts getActivity(). What
		// is passed on is the field's text at the moment OK is pressed, which may differ from the
		// default.
		final EditText input = new EditText(getActivity());
		input.setText(getArguments().getString(ARG_DEFAULT_TEXT));
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(ARG_TITLE))
				.setMessage(getArguments().getString(ARG_MESSAGE))
				.setView(input)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((ActivityMain) getActivity()).onTextInputFinished(input.getText().toString());
					}
				})
				.create();
	}
}
