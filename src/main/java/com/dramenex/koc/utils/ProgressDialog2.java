/*
 * A Dialog themed with R.style.myDialog that shows the my_dialog_progressbar layout, with its
 * message set from a string resource. Taps outside the dialog do not cancel it.
 */
package com.dramenex.koc.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dramenex.koc.R;

public class ProgressDialog2 extends Dialog {

	private final TextView messageText;
	
	@SuppressLint("InflateParams")
	public ProgressDialog2(Context context) {
		super(context, R.style.myDialog);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.my_dialog_progressbar, null);
		messageText = (TextView) view.findViewById(R.id.dialog_text);
		// Set before setContentView. Only outside taps are blocked, so cancelling by other means
		// is left as the Dialog default.
		this.setCanceledOnTouchOutside(false);
		this.setContentView(view);
	}

	public void setMessage(int recId) {
		// messageText is null if the layout lacks dialog_text, and then the message is silently
		// skipped.
		if (messageText != null)
			messageText.setText(recId);
	}

}
