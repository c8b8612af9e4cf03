/*
 * Shows a message with confirm and cancel buttons. Confirm calls the listener's onSure, if one is
 * set, and then dismisses. The message can be set before or after the view exists. setMessage
 * stores it and also updates the title view once onCreateDialog has created it, and onCreateDialog
 * applies the stored value.
 */
package com.norvirio.teacherrecontrol.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.norvirio.teacherrecontrol.R;

public class SureDialog extends DialogFragment {
	
	public interface SureListener {
		public void onSure();
	}
	
	private SureListener listener;
	
	private TextView titleView;
	private String message;
	
	private View.OnClickListener sureListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onSure();
			}
			dismiss();
		}
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sure, null);
		titleView = (TextView) content.findViewById(R.id.sure_title);
		titleView.setText(message);
		content.findViewById(R.id.sure_canel).setOnClickListener(cancelListener);
		content.findViewById(R.id.sure_sure).setOnClickListener(sureListener);
		
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Transparent background so that only the inflated layout is drawn.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(content);
		
		return dialog;
	}
	
	/**
	 * Before onCreateDialog, titleView is null, so only the stored field changes and is applied
	 * later.
	 */
	public void setMessage(String message) {
		if (titleView != null) {
			titleView.setText(message);
		}
		this.message = message;
	}
	
	public void setListener(SureListener listener) {
		this.listener = listener;
	}
	
}
