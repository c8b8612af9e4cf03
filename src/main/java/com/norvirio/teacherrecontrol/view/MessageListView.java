/*
 * Shows a pull-to-refresh list of classes, where each row holds the class name and a nested
 * MessageItemListView of that class's children. setData stores the ClassListResponse, attaches the
 * adapter and stamps the refresh label. appendData extends the same classes list afterwards.
 * getSize counts children rather than class rows.
 */
package com.norvirio.teacherrecontrol.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvirio.teacherrecontrol.R;
import com.norvirio.teacherrecontrol.refresh.PullRefreshListView;
import com.norvirio.teacherrecontrol.model.ClassListResponse;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageListView extends PullRefreshListView {
	private ClassListResponse data;
	
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.view_message_item, null);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.message_item_time);
				holder.itemList = (MessageItemListView) convertView
						.findViewById(R.id.message_item_list);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Each bind hands the nested list the current class's children, so a recycled row
			// swaps its whole inner list.
			holder.timeView.setText(data.classes.get(position).name);
			holder.itemList.setData(data.classes.get(position).children);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return data.classes.get(position);
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.classes.size();
		}
	};
	
	public MessageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageListView(Context context) {
		super(context);
	}

	public void setData(ClassListResponse data) {
		this.data = data;
		ListView listView = getRefreshableView();
		listView.setAdapter(adapter);
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(0);

		updateLabel();
	}

	public void appendData(ClassListResponse data) {
		// Requires setData to have run first, since new classes are appended to the stored
		// response.
		this.data.classes.addAll(data.classes);
		adapter.notifyDataSetChanged();
	}

	public int getSize() {
		// Sums the children over all classes; for example, classes with 3 and 2 children give 5.
		// It reads data directly, so call it only after setData.
		int size = 0;
		for(ClassListResponse.ClassItem item:this.data.classes){
			size += item.children.size();
		}
		return size;
	}

	private class ViewHolder {
		private MessageItemListView itemList;
		private TextView timeView;
	}
	
	/**
	 * Stamps the inherited last-updated label with the current time in year-month-day
	 * hour:minute:second form.
	 */
	private void updateLabel() {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String label = sf.format(new Date(System.currentTimeMillis()));
		setLastUpdatedLabel(label);
	}
}
