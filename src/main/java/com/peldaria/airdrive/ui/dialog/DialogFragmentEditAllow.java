/*
 * Builds a three-item list dialog for one stored desktop. newInstance packs the name and id into
 * the fragment arguments, so both survive recreation, and onCreateDialog reads them back. A tap
 * passes the id together with the tapped item's index.
 */
package com.peldaria.airdrive.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.peldaria.airdrive.ui.FragmentNetDriveList;

/**
 * Titled with the desktop's name; the choice, 0 Allow, 1 Deny or 2 Delete, goes to the target
 * fragment's onEditAllowFinished.
 */
public class DialogFragmentEditAllow extends DialogFragment {
	private static final String ARG_DESKTOP_NAME = "desktop_name";
	private static final String ARG_UNIQUE_ID = "unique_id";

	public static DialogFragmentEditAllow newInstance(String desktopName, String uniqueId) {
		DialogFragmentEditAllow dialog = new DialogFragmentEditAllow();
		Bundle args = new Bundle();
		args.putString(ARG_DESKTOP_NAME, desktopName);
		args.putString(ARG_UNIQUE_ID, uniqueId);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Kept final for the click listener. The caller must set a FragmentNetDriveList as target
		// fragment, or the cast and call in onClick fail.
		final String uniqueId = getArguments().getString(ARG_UNIQUE_ID);
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(ARG_DESKTOP_NAME))
				.setItems(new String[] { "Allow", "Deny", "Delete" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((FragmentNetDriveList) getTargetFragment()).onEditAllowFinished(uniqueId, which);
					}
				})
				.create();
	}
}
