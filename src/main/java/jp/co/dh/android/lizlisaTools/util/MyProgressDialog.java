/*
 * A dialog using Theme_CustomProgressDialog and the full_progress layout that is displayed as soon
 * as it is constructed.
 */
package jp.co.dh.android.lizlisaTools.util;

import android.app.Dialog;
import android.content.Context;

import jp.co.dh.android.lizlisaTools.R;

/** A spinning progress dialog with no title; creating it shows it. */
public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context) {
		super(context, R.style.Theme_CustomProgressDialog);
		setContentView(R.layout.full_progress);
		// Because show() runs here, callers only keep the reference to dismiss it.
		show();
	}
}
