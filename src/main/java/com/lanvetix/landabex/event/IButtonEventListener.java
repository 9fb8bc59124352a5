/*
 * Declares dialog button callbacks: positive and negative clicks, plus button clicks that receive
 * the builder and dialog, optionally with a flag.
 */
package com.lanvetix.landabex.event;

import android.app.AlertDialog;
import android.content.DialogInterface;

public interface IButtonEventListener {
	
	public void onClickPositive();
	
	public void onButtonClick(AlertDialog.Builder dialogBuilder, DialogInterface dialog, boolean shouldShowInternalError);
	
	public void onButtonClick(AlertDialog.Builder dialogBuilder, DialogInterface dialog);
	
	public void onClickNegative();
}
