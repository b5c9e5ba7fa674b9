/*
 * Builds AlertDialogs and shows them immediately, with one static overload per button layout: a
 * tappable item list, a message with a custom view, a single positive button, positive plus
 * negative, or a non-cancelable single button. Each overload calls show() before returning and
 * hands back the shown dialog so callers can keep or dismiss it. Button captions come either from
 * the caller or from the ok and cancel string resources.
 */
package com.ixretec.android.nvlisten.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.ixretec.android.nvlisten.R;

/**
  * ダイアログユーティリティ
  */
public class DialogUtil {

	/**
	 * ダイアログの表示
	 * @param activity
	 * @param title
	 * @param list
	 * @param listener
	 */
	public static AlertDialog showDialog(final Activity activity, String title, final String[] list,
			final DialogInterface.OnClickListener listener) {
		// Only this overload checks for a null activity; it returns null instead of showing
		// anything, so callers must check the result.
		if (activity == null) return null;
		// Tapping a row calls listener with which set to that row's index in list, and the dialog
		// closes on the tap.
		final AlertDialog alertDialog =
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setItems(
								list,
								listener)
						.create();
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * ダイアログの表示
	 * @param activity
	 * @param title
	 * @param message
	 * @param view
	 */
	public static AlertDialog showDialog(final Activity activity, String title,
			String message, final View view) {
		// The only overload with an explicit Holo light theme. It has no buttons, so only the back
		// key, an outside touch or the returned reference can close it.
		final AlertDialog alertDialog =
				new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(title)
						.setMessage(message)
						.setView(view)
						.create();
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * ダイアログの表示
	 * @param activity
	 * @param title
	 * @param message
	 * @param view
	 * @param sureString
	 * @param sureListener
	 * @param cancelString
	 * @param cancelListener
	 */
	public static AlertDialog showDialog(final Activity activity, String title,
			String message, final View view, String sureString,
			final DialogInterface.OnClickListener sureListener, String cancelString,
			final DialogInterface.OnClickListener cancelListener) {
		// Takes view, then positive text and listener, then negative text and listener; the
		// seven-argument overload below takes cancel before sure.
		final AlertDialog alertDialog =
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setView(view)
						.setNegativeButton(
								cancelString,
								cancelListener)
						.setPositiveButton(
								sureString,
								sureListener)
						.create();
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * 確認ダイアログ
	 * @param activity
	 * @param title
	 * @param message
	 */
	public static AlertDialog showDialog(final Activity activity, String title, String message) {
		// The OK caption comes from resources, and the button only closes the dialog.
		final AlertDialog alertDialog =
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(
								activity.getString(R.string.dialog_button_ok),
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * 確認ダイアログ
	 * @param activity
	 * @param title
	 * @param message
	 * @param sureString
	 * @param sureListener
	 */
	public static AlertDialog showDialog(final Activity activity, String title, String message, String sureString,
			DialogInterface.OnClickListener sureListener) {
		// The caller supplies the positive button; the negative caption comes from the cancel
		// resource, and that button only dismisses.
		final AlertDialog alertDialog =
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(
								sureString,
								sureListener)
						.setNegativeButton(
								activity.getString(R.string.dialog_button_cancel),
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * 確認ダイアログ
	 * @param activity
	 * @param title
	 * @param message
	 * @param sureString
	 * @param sureListener
	 * @param isCancelable
	 */
	public static AlertDialog showDialog(final Activity activity, String title, String message, String sureString,
			DialogInterface.OnClickListener sureListener, boolean isCancelable) {
		// The only overload that sets cancelability. With false, the back key and outside touches
		// no longer close the dialog, so the positive button or the returned reference is the only
		// way out.
		final AlertDialog alertDialog =
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(
								sureString,
								sureListener)
						.setCancelable(isCancelable)
						.create();
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * 確認ダイアログ
	 * @param activity
	 * @param title
	 * @param message
	 */
	public static AlertDialog showDialog(final Activity activity, String title, String message,
			String cancelString, DialogInterface.OnClickListener cancelListener,
			String sureString, final DialogInterface.OnClickListener sureListener) {
		// Cancel text and listener come before sure text and listener in the parameters, though
		// the positive button is attached first. Swapping them at a call site swaps the buttons.
		final AlertDialog alertDialog =
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(
								sureString,
								sureListener)
						.setNegativeButton(
								cancelString,
								cancelListener).create();
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * 確認ダイアログ
	 * @param activity
	 * @param title
	 * @param message
	 */
	public static AlertDialog showDialog(final Activity activity, String title, String message,
			String sureString) {
		// A literal null for sureString matches both this overload and the View overload above, so
		// such a call needs a cast to compile.
		final AlertDialog alertDialog =
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(
								sureString,
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * 確認ダイアログ
	 * @param activity
	 * @param title
	 * @param message
	 * @param view
	 * @param sureString
	 * @param sureLister
	 */
	public static AlertDialog showDialog(final Activity activity, String title, String message,
			final View view, String sureString, DialogInterface.OnClickListener sureLister) {
		// The caller supplies the positive caption; the negative button from resources only
		// dismisses.
		final AlertDialog alertDialog =
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setView(view)
						.setPositiveButton(
								sureString,
								sureLister)
						.setNegativeButton(
								activity.getString(R.string.dialog_button_cancel),
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * 確認ダイアログ
	 * @param activity
	 * @param title
	 * @param message
	 * @param view
	 * @param sureLister
	 */
	public static AlertDialog showDialog(final Activity activity, String title, String message,
			final View view, DialogInterface.OnClickListener sureLister) {
		// Both captions come from the ok and cancel resources, so only the content view and the
		// positive action vary per call.
		final AlertDialog alertDialog =
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setView(view)
						.setPositiveButton(
								activity.getString(R.string.dialog_button_ok),
								sureLister)
						.setNegativeButton(
								activity.getString(R.string.dialog_button_cancel),
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
		alertDialog.show();
		return alertDialog;
	}

}
