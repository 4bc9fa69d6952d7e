/*
 * Builds and manages the app's dialogs: a date picker seeded from a Calendar, a two-button alert,
 * and indeterminate progress dialogs in non-cancelable and cancelable forms. Dialog fragments are
 * looked up by tag in the activity's support FragmentManager, either to dismiss them, to test
 * whether one is present, or to clear the tag before a new one is shown. The int overloads resolve
 * a string resource and delegate to the String versions.
 */
package ru.tornevio.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.Calendar;

public class DialogUtil {

	public static final String PROGRESS_DIALOG_TAG = "PROGRESS_DIALOG";
	public static final String TWOBUTTONS_DIALOG_TAG = "TWOBUTTONS_DIALOG";

	/**
	 * Calendar.MONTH is zero-based, the same convention DatePickerDialog takes, so it is passed
	 * through unadjusted.
	 */
	public static void showDatePickerDialog(Context con, DatePickerDialog.OnDateSetListener listener, Calendar date) {

		DatePickerDialog tpd = new DatePickerDialog(con, listener, date.get(Calendar.YEAR), date
				.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		tpd.show();
	}

	public static void showTwoButtonsDialog(Context context, String title, String message, String firstButtonTitle,
			String secondButtonTitle, DialogInterface.OnClickListener firstButtonListener,
			DialogInterface.OnClickListener secondButtonListener) {

		// The first button becomes the positive one and the second the negative one; back or an
		// outside tap cancels the dialog.
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(true)
				.setPositiveButton(firstButtonTitle, firstButtonListener).setNegativeButton(secondButtonTitle,
						secondButtonListener).create();
		dialog.show();
	}

	public static Dialog createProgressDialog(Context context, int stringId) {
		return createProgressDialog(context, context.getString(stringId));
	}

	/**
	 * Returned unshown, so the caller must call show; it has no progress value and back cannot
	 * dismiss it.
	 */
	public static Dialog createProgressDialog(Context context, String dialogText) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(dialogText);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	public static Dialog createCancelableProgressDialog(Context context, int stringId,
			DialogInterface.OnCancelListener onCancelListener) {

		return createCancelableProgressDialog(context, context.getString(stringId), onCancelListener);
	}

	public static Dialog createCancelableProgressDialog(Context context, String dialogText,
			DialogInterface.OnCancelListener onCancelListener) {
		Dialog dialog = createProgressDialog(context, dialogText);
		// Overrides the non-cancelable default from createProgressDialog; a null listener leaves
		// cancel handling unset.
		dialog.setCancelable(true);
		if (onCancelListener != null)
			dialog.setOnCancelListener(onCancelListener);
		return dialog;
	}

	public static void dismissFragmentDialog(FragmentActivity activity, String tag) {
		FragmentManager fm = activity.getSupportFragmentManager();
		// The cast assumes whatever sits under the tag is a DialogFragment; an absent tag makes
		// this a no-op.
		DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
		if (dialog != null)
			dialog.dismiss();
	}

	/**
	 * True for any fragment registered under the tag, not only dialogs.
	 */
	public static boolean isDialogShowing(FragmentActivity activity, String tag) {
		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment prev = fm.findFragmentByTag(tag);
		return (prev != null);
	}

	/**
	 * Returns an uncommitted transaction with any fragment under the tag already removed and a
	 * back-stack entry added; the caller must add the new dialog and commit.
	 */
	private static FragmentTransaction prepareShowingDialog(FragmentActivity activity, String tag) {

		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(tag);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		return ft;
	}

}
