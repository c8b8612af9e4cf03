/*
 * Shows a paged list loaded from the news list API for the stored teacher phone. On creation and
 * on pull-to-refresh, loadData(true) requests from index 0 and replaces the list. Load-more calls
 * loadData(false), which requests from the current list size and appends. A page with fewer than
 * 10 items turns further loading off. Tapping an item opens WebActivity with fields of that item
 * as extras.
 */
package com.norvirio.teacherrecontrol.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norvirio.teacherrecontrol.R;
import com.norvirio.teacherrecontrol.WebActivity;
import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.model.StudentListResponse;
import com.norvirio.teacherrecontrol.net.RequestThread;
import com.norvirio.teacherrecontrol.refresh.RefreshLayout;
import com.norvirio.teacherrecontrol.util.AppUtils;
import com.norvirio.teacherrecontrol.view.FindListView;

import org.json.JSONException;
import org.json.JSONObject;

public class FindFragment extends Fragment {
	
	private FindListView listView;
	
	private FindListView.OnFindItemClickListener itemClickListener = new FindListView.OnFindItemClickListener() {
		
		@Override
		public void onItemSelected(StudentListResponse.StudentItem item) {
			// Each extra comes from the tapped item, except the fixed name string and hideShare,
			// which is set to false.
			Intent intent = new Intent(getActivity(), WebActivity.class);
			intent.putExtra("url", item.classId);
			intent.putExtra("name", getResources().getString(R.string.finddetails));
			intent.putExtra("imgUrl", item.avatar);
			intent.putExtra("title", item.id);
			intent.putExtra("hideShare", false);
			startActivity(intent);
		}
	};
	
	private RefreshLayout.RefreshListener refreshListener = new RefreshLayout.RefreshListener() {
		
		@Override
		public void onRefresh(RefreshLayout refreshView) {
			loadData(true);
		}
		
		@Override
		public void onLoadMore(RefreshLayout refreshView) {
			loadData(false);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_education, null);

		listView = (FindListView) view.findViewById(R.id.education_list);
		listView.setPullLoadEnabled(false);
		listView.setScrollLoadEnabled(true);
		listView.setOnRefreshListener(refreshListener);
		listView.setOnFindItemClickListener(itemClickListener);
		
		loadData(true);
		
		return view;
	}

	private void loadData(boolean isRefresh) {
		String phone = AppUtils.getPreference(getActivity(), "teacherPhone", "");
		int index = 0;
		if (!isRefresh) {
			// The next page starts at the number of items already shown; for example, 20 loaded
			// items request from index 20.
			index = listView.getSize();
		}
		new ApiService().getNewsList(phone, index, new FindLoadCallback(isRefresh));
	}
	
	private class FindLoadCallback implements RequestThread.RequestListener {

		/**
		 * Fixed per request, so a refresh reply replaces the list and a load-more reply appends,
		 * whatever order the replies come back in.
		 */
		private boolean refresh;
		
		FindLoadCallback(boolean refresh) {
			this.refresh = refresh;
		}
		
		@Override
		public void onStart(String tag) {
			
		}

		@Override
		public void onSuccess(String tag, String result) {
			if (getActivity() == null) { // 页面已离开，不再处理结果
				return;
			}
			// Both indicators stop whatever kind of request this was.
			listView.stopRefresh();
			listView.stopLoadMore();
			
			try {
				JSONObject object = new JSONObject(result);
				int returnCode = object.getInt("returnCode");
				if (returnCode == 200) {
					StudentListResponse response = new Gson().fromJson(result, StudentListResponse.class);
					// Fewer than 10 items marks the last page. For example, 7 items turn further
					// loading off, while exactly 10 keep it on.
					if (response.items.size() < 10) {
						listView.setHasMoreData(false);
					} else {
						listView.setHasMoreData(true);
					}
					if (refresh) {
						listView.setData(response);
					} else {
						listView.appendData(response);
					}
				}
				else {
					String desc = "获取数据失败";
					// A desc field from the server replaces the default failure text.
					if (object.optString("desc", null) != null) {
						desc = object.getString("desc");
					}
					Toast.makeText(getActivity(), desc, Toast.LENGTH_SHORT).show();
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(String tag, String result) {
			if (getActivity() == null) { // 页面已离开，不再处理结果
				return;
			}
			listView.stopRefresh();
			listView.stopLoadMore();
			
			Toast.makeText(getActivity(), "网络不给力", Toast.LENGTH_SHORT).show();
		}
		
	}
	
}
