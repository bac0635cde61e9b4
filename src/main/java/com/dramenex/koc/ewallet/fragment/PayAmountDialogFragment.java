/*
 * Dialog that asks for a payment amount, sized in onResume to 90 percent of the screen width.
 * Submit parses the trimmed text as a double, hides the keyboard, gives the value to the parent
 * fragment when it implements DoubleValueListener, and dismisses. Empty or unparseable input shows
 * an error dialog instead and keeps this dialog open.
 */
package com.dramenex.koc.ewallet.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.DoubleValueListener;
import com.dramenex.koc.utils.DialogUtils;
import com.dramenex.koc.utils.KeyboardUtils;

public class PayAmountDialogFragment extends DialogFragment {
	public static final String LOG_TAG = PayAmountDialogFragment.class.getName();
	
	private View rootView;
	private EditText amountInput;
	private Button submitButton;
	private Button cancelButton;
	
	private Context context;
	private Dialog errorDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_dialog_paypal, container, false);
		// The hosting activity becomes the context that showEmptyError later uses to build the
		// error dialog.
		context = this.getActivity();
		initViews();
		return rootView;
	}
	

	@Override
	public void onResume() {		
		super.onResume();
		// Touches outside the dialog do not dismiss it.
		getDialog().setCanceledOnTouchOutside(false);
		Dialog dialog = getDialog();
		if(dialog == null) {
			return;
		}
		Window window = dialog.getWindow();
		if(window == null) {
			return;
		}
		WindowManager.LayoutParams params = window.getAttributes();
		WindowManager windowManager = window.getWindowManager();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // Width is the screen width minus a truncated 10 percent: 1080 px gives 1080 - 108 = 972
        // px.
        params.width = screenWidth - (int) (screenWidth * 0.1f);
		window.setAttributes(params);
	}
	
	private void initViews() {
		bindViews();
		bindListeners();
	}
	
	private void bindViews()  {
		amountInput = (EditText) rootView.findViewById(R.id.edtDlgEWalletPaypalAmount);
		submitButton = (Button) rootView.findViewById(R.id.btnDlgEWalletPaypalSubimt);
		cancelButton = (Button) rootView.findViewById(R.id.btnDlgEWalletPaypalCancel);
	}

	private void bindListeners() {
		cancelButton.setOnClickListener(cancelClickListener);
		submitButton.setOnClickListener(submitClickListener);
	}
	
	private final View.OnClickListener submitClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// An entry that is empty after trimming, or not a number, shows the error; "  " counts as empty.
			String amountText = amountInput.getText().toString().trim();
			if(TextUtils.isEmpty(amountText)) {
				showEmptyError();
			} else {
				double amount;
				try {
					// Double.parseDouble also accepts forms such as "1e3" (1000.0) and "-5", so
					// those pass through as amounts.
					amount = Double.parseDouble(amountText);
				} catch (NumberFormatException e) {
					showEmptyError();
					return;
				}
				KeyboardUtils.hideKeyboard(getActivity());
				// Without a DoubleValueListener parent the amount is dropped, but the dialog still
				// closes.
				Fragment parent = getParentFragment();
				if(parent != null && parent instanceof DoubleValueListener) {
					((DoubleValueListener)parent).onValue(amount);
				}
				getDialog().dismiss();
			}
		}
	};
	
	private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			getDialog().dismiss();
		}
	};
	
	private void showEmptyError() {
		// Only one error dialog exists at a time: further bad submits while it is open do nothing.
		// dismissErrorListener clears the reference so the next error can show again.
		if(errorDialog == null) {
			errorDialog = DialogUtils.showResDialog(context,
					R.string.fragment_paypal_input_null, dismissErrorListener);
		}
	}
	
	private final View.OnClickListener dismissErrorListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(errorDialog != null) {
				errorDialog.dismiss();
				errorDialog = null;
			}
		}
	};
}
