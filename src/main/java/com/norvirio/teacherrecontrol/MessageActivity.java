/*
 * Paged list of the logged-in teacher's messages. A pull-to-refresh or the first load requests
 * from index 0 and replaces the list. Scrolling to the end requests from the current list size and
 * appends. The teacher id comes from the SessionManager data stored at login. Each request gets
 * its own callback that remembers which of the two kinds it was.
 */
package com.norvirio.teacherrecontrol;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norvirio.teacherrecontrol.api.ApiService;
import com.norvirio.teacherrecontrol.api.SessionManager;
import com.norvirio.teacherrecontrol.refresh.RefreshLayout;
import com.norvirio.teacherrecontrol.refresh.RefreshLayout.RefreshListener;
import com.norvirio.teacherrecontrol.model.ClassListResponse;
import com.norvirio.teacherrecontrol.net.RequestThread.RequestListener;
import com.norvirio.teacherrecontrol.view.MessageListView;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity {

	private MessageListView messageList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		messageList = (MessageListView) findViewById(R.id.message_list);
		// Pull-up loading is off; more items load only by scrolling to the end.
		messageList.setPullLoadEnabled(false);
		messageList.setScrollLoadEnabled(true);
		messageList.setOnRefreshListener(refreshListener);
		loadMessages(true);
		findViewById(R.id.back).setOnClickListener(backClickListener);
	}

	private OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			MessageActivity.this.finish();
		}
	};

	private RefreshListener refreshListener = new RefreshListener() {
		@Override
		public void onRefresh(RefreshLayout listView) {
			loadMessages(true);
		}
		@Override
		public void onLoadMore(RefreshLayout listView) {
			loadMessages(false);
		}
	};

	private void loadMessages(boolean isRefresh) {
		int index = 0;
		if (!isRefresh) {
			// The offset is the number of items already shown. For example, with 20 messages
			// listed, the next request starts at index 20.
			index = messageList.getSize();
		}
		// Requires the school info that LoginActivity placed in SessionManager. If it is absent,
		// this line throws NullPointerException.
		String teacherId = SessionManager.getInstance().getSchoolInfo().teacher.teacherId;
		ApiService api = new ApiService();
		api.getTeacherMessages(teacherId, index, new MessageLoadCallback(isRefresh));
	}

	/**
	 * Storing isRefresh per request means each response is applied as a replace or an append
	 * according to its own request.
	 */
	private class MessageLoadCallback implements RequestListener {
		private boolean isRefresh;
		public MessageLoadCallback(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}
		@Override
		public void onSuccess(String methodName, String result) {
			// Both indicators are stopped, whichever one started the request.
			messageList.stopRefresh();
			messageList.stopLoadMore();
			try {
				JSONObject body = new JSONObject(result);
				int code = body.getInt("returnCode");
				if (code == 200) {
					Gson gson = new Gson();
					ClassListResponse response = gson.fromJson(result, ClassListResponse.class);
					// Any non-empty page keeps load-more on; only an empty page turns it off. For
					// example, a page of 3 items still allows one more request, and if that
					// returns 0 items, loading stops.
					if (response.classes.size() > 0) {
						messageList.setHasMoreData(true);
					} else {
						messageList.setHasMoreData(false);
					}
					if (isRefresh) {
						messageList.setData(response);
					} else {
						messageList.appendData(response);
					}
				} else {
					String desc = "获取数据失败";
					// The default message is kept when the response has no desc key.
					if (body.optString("desc", null) != null) {
						desc = body.getString("desc");
					}
					Toast.makeText(MessageActivity.this, desc, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(MessageActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onStart(String methodName) {

		}

		@Override
		public void onFailure(String methodName, String result) {
			messageList.stopRefresh();
			messageList.stopLoadMore();
			Toast.makeText(MessageActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
		}
	}

}
