/*
 * Lists the school's classes from the session-held school info and lets the teacher add, edit,
 * delete and reload them. Pull-to-refresh reloads the list. So does a return from the create or
 * edit screens while needReload is set. Each reload calls the teacher login API with the stored
 * phone and password, and a successful reply replaces both the session's school info and the list.
 * Long-pressing a class asks for confirmation, then unbinds it on the server and removes the row
 * on success. Loading is shown and hidden through the host, which must be a MainActivity.
 */
package com.norvirio.teacherrecontrol.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norvirio.teacherrecontrol.CreateClassActivity;
import com.norvirio.teacherrecontrol.EditClassActivity;
import com.norvirio.teacherrecontrol.MainActivity;
import com.norvirio.teacherrecontrol.R;
import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.dialog.SureDialog;
import com.norvirio.teacherrecontrol.model.SchoolInfoResponse;
import com.norvirio.teacherrecontrol.net.RequestThread;
import com.norvirio.teacherrecontrol.refresh.RefreshLayout;
import com.norvirio.teacherrecontrol.util.AppUtils;
import com.norvirio.teacherrecontrol.view.ClassListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassFragment extends Fragment {
	
	/**
	 * Shared by the create and edit launches, so onActivityResult handles both the same way.
	 */
	private final int REQUEST_CODE = 100;
	/**
	 * Public static flag. When it is true as a REQUEST_CODE result arrives, a reload runs. It is
	 * cleared on view creation and just before that reload.
	 */
	public static boolean needReload = false;
	
	private ClassListView listView;
	private TextView emptyTip;
	
	private RefreshLayout.RefreshListener refreshListener = new RefreshLayout.RefreshListener() {
		
		@Override
		public void onRefresh(RefreshLayout refreshView) {
			reloadClasses();
		}
		
		@Override
		public void onLoadMore(RefreshLayout refreshView) {
			
		}
	};
	
	private RequestThread.RequestListener loadCallback = new RequestThread.RequestListener() {
		
		@Override
		public void onStart(String tag) {
			
		}
		
		@Override
		public void onSuccess(String tag, String result) {
			if (getActivity() == null) { // 页面已离开，不再处理结果
				return;
			}
			((MainActivity) getActivity()).hideLoading();
			listView.stopRefresh();
			try {
				JSONObject object = new JSONObject(result);
				// getInt throws JSONException when returnCode is missing or not numeric, which
				// lands in the catch and shows the generic failure toast.
				int returnCode = object.getInt("returnCode");
				if (returnCode == 200) {
					SchoolInfoResponse response = new Gson().fromJson(result, SchoolInfoResponse.class);
					// The session copy is updated before display, so later edits, deletions and
					// onActivityResult read the fresh data.
					SessionManager.getInstance().setSchoolInfo(response);
					showData(response);
				}
				else {
					String desc = "登录失败";
					// optString with a null fallback returns null only when desc is absent, so a
					// desc that is present replaces the default text.
					if (object.optString("desc", null) != null) {
						desc = object.getString("desc");
					}
					Toast.makeText(getActivity(), desc, Toast.LENGTH_SHORT).show();
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "登录失败", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void onFailure(String tag, String result) {
			if (getActivity() == null) { // 页面已离开，不再处理结果
				return;
			}
			((MainActivity) getActivity()).hideLoading();
			listView.stopRefresh();
			Toast.makeText(getActivity(), "网络不给力", Toast.LENGTH_SHORT).show();
		}
		
	};
	
	private ClassListView.OnClassItemClickListener itemListener = new ClassListView.OnClassItemClickListener() {
		
		@Override
		public void onClassItemLongClick(int position) {
			SureDialog dialog = new SureDialog();
			dialog.setMessage("确定要删除该班级？");
			dialog.setListener(new DeleteConfirmListener(position));
			dialog.show(getFragmentManager(), "");
		}
		
		@Override
		public void onClassItemClick(int position) {
			Intent intent = new Intent(getActivity(), EditClassActivity.class);
			intent.putExtra(EditClassActivity.positionExtraKey, position);
			startActivityForResult(intent, REQUEST_CODE);
		}
	};
	
	private View.OnClickListener addListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), CreateClassActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_escort, null);
		
		// May be null before any school info is loaded; showData handles that by showing the empty
		// tip.
		SchoolInfoResponse response = SessionManager.getInstance().getSchoolInfo();
		
		listView = (ClassListView) view.findViewById(R.id.escort_list);
		listView.setOnClassItemClickListener(itemListener);
		listView.setOnRefreshListener(refreshListener);
		emptyTip = (TextView) view.findViewById(R.id.escort_tip);
		
		// Reset here so that a flag left over from before the view was built does not trigger a
		// reload on the next result.
		needReload = false;
		
		showData(response);
		
		view.findViewById(R.id.escort_add).setOnClickListener(addListener);
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				SchoolInfoResponse response = SessionManager.getInstance().getSchoolInfo();
				// The empty tip follows the session's class count. For example, zero classes or no
				// school info shows it, and one or more hides it.
				if (response != null && response.school.classes.size() > 0) {
					emptyTip.setVisibility(View.GONE);
				}
				else {
					emptyTip.setVisibility(View.VISIBLE);
				}
				listView.refresh();
			}
			// Checked even when the result is not RESULT_OK, so a canceled screen can still
			// trigger a reload.
			if (needReload) {
				needReload = false;
				reloadClasses();
			}
		}
	}
	
	private void showData(SchoolInfoResponse response) {
		// A null response or an empty class list shows the empty tip; the list still receives the
		// response, null included.
		if (response == null || response.school.classes.size() <= 0) {
			emptyTip.setVisibility(View.VISIBLE);
		}
		else {
			emptyTip.setVisibility(View.GONE);
		}
		listView.setData(response);
	}
	
	private void reloadClasses() {
		((MainActivity) getActivity()).showLoading();
		String phone = AppUtils.getPreference(getActivity(), "teacherPhone", "");
		String pwd = AppUtils.getPreference(getActivity(), "loginPassword", ""); // 已是加盐 md5 密码
		// Reloading reuses the login endpoint; loadCallback parses its reply as
		// SchoolInfoResponse.
		new ApiService().loginTeacher(phone, pwd, loadCallback);
	}
	
	private class DeleteConfirmListener implements SureDialog.SureListener {

		/**
		 * Index into the session's class list, taken at long-press time; it must still match when
		 * the user confirms.
		 */
		private int position;
		
		DeleteConfirmListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onSure() {
			SchoolInfoResponse response = SessionManager.getInstance().getSchoolInfo();
			// Assumes the session school info is non-null and that position lies within its class
			// list.
			String classId = response.school.classes.get(position).id;
			String teacherId = response.school.id;
			
			((MainActivity) getActivity()).showLoading();
			new ApiService().unbindClass(classId, teacherId, new ClassDeleteCallback(position));
		}
		
	}
	
	private class ClassDeleteCallback implements RequestThread.RequestListener {
		
		private int position;
		
		ClassDeleteCallback(int position) {
			this.position = position;
		}

		@Override
		public void onStart(String tag) {
			
		}

		@Override
		public void onSuccess(String tag, String result) {
			if (getActivity() == null) { // 页面已离开，不再处理结果
				return;
			}
			((MainActivity) getActivity()).hideLoading();
			
			try {
				JSONObject object = new JSONObject(result);
				String desc = "删除失败";
				int returnCode = object.getInt("returnCode");
				if (returnCode == 200) {
					desc = "删除成功";
					// After the row is removed, the session's class count is checked, and zero
					// shows the empty tip.
					listView.removeClass(position);
					if (SessionManager.getInstance().getSchoolInfo().school.classes.size() == 0) {
						emptyTip.setVisibility(View.VISIBLE);
					}
				}
				// A desc from the server overrides both the success and the failure text.
				if (object.optString("desc", null) != null) {
					desc = object.getString("desc");
				}
				Toast.makeText(getActivity(), desc, Toast.LENGTH_SHORT).show();
			}
			catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(String tag, String result) {
			if (getActivity() == null) { // 页面已离开，不再处理结果
				return;
			}
			((MainActivity) getActivity()).hideLoading();
			Toast.makeText(getActivity(), "网络不给力", Toast.LENGTH_SHORT).show();
		}
		
	}
	
}
