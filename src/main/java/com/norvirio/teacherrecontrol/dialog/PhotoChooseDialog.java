/*
 * Shows a dialog pinned to the bottom of the screen with take-photo, choose-from-album and cancel
 * actions. Each of the first two buttons calls the matching listener method, if a listener was
 * set, and then dismisses. Cancel only dismisses. The listener lives in a plain field, so a
 * fragment recreated by the system has none until setListener is called again.
 */
package com.norvirio.teacherrecontrol.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.norvirio.teacherrecontrol.R;

public class PhotoChooseDialog extends DialogFragment {
	
	public interface PhotoChooseListener {
		public void onTakePhoto();
		public void onChooseAlbum();
	}
	
	private PhotoChooseListener listener;
	
	private View.OnClickListener takePhotoListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A null listener is allowed; the button then only closes the dialog.
			if (listener != null) {
				listener.onTakePhoto();
			}
			dismiss();
		}
	};
	
	private View.OnClickListener albumListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onChooseAlbum();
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
		View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_photochoose, null);
		content.findViewById(R.id.photochose_photograph).setOnClickListener(takePhotoListener);
		content.findViewById(R.id.photochose_albums).setOnClickListener(albumListener);
		content.findViewById(R.id.photochose_canel).setOnClickListener(cancelListener);
		
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(content);
		
		// The window is styled after setContentView. The transparent background removes the
		// default window frame, BOTTOM gravity anchors the dialog to the bottom edge, and
		// MATCH_PARENT width stretches it to the full screen width.
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
		
		return dialog;
	}
	
	public void setListener(PhotoChooseListener listener) {
		this.listener = listener;
	}

}
