/*
 * Shows a list of schools and reports the chosen row index to a listener. The schools may be set
 * before or after the dialog is built. setSchools stores them and passes them to the list view
 * only once onCreateDialog has created it, and onCreateDialog replays the stored value. Confirming
 * with no row selected shows a toast and keeps the dialog open.
 */
package com.norvirio.teacherrecontrol.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.norvirio.teacherrecontrol.R;
import com.norvirio.teacherrecontrol.model.ScheduleListResponse;
import com.norvirio.teacherrecontrol.view.SchoolListView;

public class ChooseSchoolDialog extends DialogFragment {
	
	public interface OnSchoolChosenListener {
		public void onChosen(int position);
	}
	
	private SchoolListView listView;
	
	private ScheduleListResponse schools;
	
	private OnSchoolChosenListener listener;
	
	private View.OnClickListener sureListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// getChoose gives -1 when no row is selected; any other value is passed to the
			// listener as the position, and then the dialog closes.
			int choose = listView.getChoose();
			if (choose == -1) {
				Toast.makeText(getActivity(), "请选择学校", Toast.LENGTH_SHORT).show();
			}
			else {
				if (listener != null) {
					listener.onChosen(choose);
				}
				dismiss();
			}
		}
	};
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_chooseschool, null);
		listView = (SchoolListView) content.findViewById(R.id.chooseschool_list);
		// Replays schools stored before the view existed; listView is non-null by now, so setData
		// runs.
		setSchools(schools);
		content.findViewById(R.id.back).setOnClickListener(backListener);
		content.findViewById(R.id.chooseschool_sure).setOnClickListener(sureListener);
		
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(content);
		
		return dialog;
	}
	
	public void setSchools(ScheduleListResponse response) {
		schools = response;
		if (listView != null) {
			listView.setData(response);
		}
	}
	
	public void setListener(OnSchoolChosenListener listener) {
		this.listener = listener;
	}

}
