/*
 * Supplies empty bodies for every IButtonEventListener callback, so a caller can subclass it and
 * override only the dialog button events it handles.
 */
package com.lanvetix.landabex.event;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class ButtonEventListener implements IButtonEventListener {

	@Override
	public void onClickPositive() { }

	@Override
	public void onClickNegative() { }

	@Override
	public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog, boolean shouldTryAgain) { }

	@Override
	public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) { }
}
