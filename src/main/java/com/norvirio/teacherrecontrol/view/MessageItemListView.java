/*
 * Lists one class's child entries as plain rows of title, content and time, for embedding as a row
 * inside another list. setData stores the list and attaches the adapter. onMeasure replaces the
 * parent's height limit so the view grows to fit all of its rows.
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
import com.norvirio.teacherrecontrol.model.ClassListResponse;

import java.util.List;

public class MessageItemListView extends ListView {
	private List<ClassListResponse.ChildItem> messages;
	
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.view_messageitem_item, null);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.messageitem_item_title);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.messageitem_item_content);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.messageitem_item_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// A phone value of exactly "1" marks a system notice. Any other value, including null,
			// gets the activity-notice title.
			if("1".equals(messages.get(position).phone)){
				holder.titleView.setText("系统通知");
			}else{
				holder.titleView.setText("【点击】活动通知");
			}
			holder.contentView.setText(messages.get(position).name);
			// The time shown is the last eight characters of the id, so each id must be at least
			// eight characters long. For example, an id of "ABCDEFGHIJ" shows "CDEFGHIJ".
			String time = messages.get(position).id;
			holder.timeView.setText(time.substring(time.length()-8));
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public int getCount() {
			return messages == null ? 0 : messages.size();
		}
	};

	// Measure at full content height so the list can be nested inside another list.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The caller's height spec is discarded and replaced with an AT_MOST spec, under which
		// ListView measures its rows to size itself.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(536870911,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	};

	public MessageItemListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MessageItemListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageItemListView(Context context) {
		super(context);
	}

	/**
	 * Attaching the adapter again on each call makes the list redraw for the new children. A null
	 * list shows no rows.
	 */
	public void setData(List<ClassListResponse.ChildItem> messages) {
		this.messages = messages;
		setAdapter(adapter);
	}

	private class ViewHolder {
		private TextView titleView;
		private TextView contentView;
		private TextView timeView;
	}
}
