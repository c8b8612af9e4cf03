/*
 * A ListView that shows an AlarmData's alarms as rows: a time range, the name followed by each
 * weekday whose flag is "1", and a checkbox that reflects a status of "1". setData installs the
 * internal adapter. Row clicks, long clicks and checkbox clicks are mapped back to the matching
 * AlarmItem and passed to a single OnAlarmClickListener. The alarm list is the caller's object:
 * removeAlarm edits it in place, and refresh redraws after changes made elsewhere.
 */
package com.norvirio.teacherrecontrol.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.norvirio.teacherrecontrol.R;
import com.norvirio.teacherrecontrol.model.AlarmData;

public class AlarmListView extends ListView {
	private OnAlarmClickListener listener;
	private AlarmData alarmData;

	public AlarmListView(Context context) {
		super(context);
	}
	public AlarmListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public AlarmListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// With no AlarmData set the list is empty; once one is set, its alarms list must be
			// non-null.
			return alarmData == null ? 0 : alarmData.alarms.size();
		}

		@Override
		public Object getItem(int position) {
			return alarmData.alarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlarmItemHolder holder;
			if (convertView == null) {
				holder = new AlarmItemHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_alarm_item, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.alarm_item_title);
				holder.contentView = (TextView) convertView.findViewById(R.id.alarm_item_content);
				holder.switchBox = (CheckBox) convertView.findViewById(R.id.alarm_item_switch);
				convertView.setTag(holder);
			}
			else {
				holder = (AlarmItemHolder) convertView.getTag();
			}

			// Recycled rows are rebound here, so the stored position matches the item now shown,
			// which the click listeners rely on.
			holder.position = position;

			// For startTime 08:00 and endTime 09:00 the title reads 08:00-09:00.
			String title = alarmData.alarms.get(position).startTime + "-" + alarmData.alarms.get(position).endTime;
			holder.titleView.setText(title);
			// Day characters follow the name after four spaces in Monday-to-Sunday order; for an
			// alarm named Nap with monday and friday set to "1", the text becomes "Nap    一 五 ".
			String content = alarmData.alarms.get(position).name+"    ";
			if("1".equals(alarmData.alarms.get(position).monday)) {
				content = content + "一 ";
			}
			if("1".equals(alarmData.alarms.get(position).tuesday)) {
				content = content + "二 ";
			}
			if("1".equals(alarmData.alarms.get(position).wednesday)) {
				content = content + "三 ";
			}
			if("1".equals(alarmData.alarms.get(position).thursday)) {
				content = content + "四 ";
			}
			if("1".equals(alarmData.alarms.get(position).friday)) {
				content = content + "五 ";
			}

			if("1".equals(alarmData.alarms.get(position).saturday)) {
				content = content + "六 ";
			}

			if("1".equals(alarmData.alarms.get(position).sunday)) {
				content = content + "日 ";
			}

			holder.contentView.setText(content);
			// Only the exact string "1" checks the box; any other value, including null, leaves it
			// unchecked.
			holder.switchBox.setChecked("1".equals(alarmData.alarms.get(position).status));
			holder.switchBox.setOnClickListener(switchClickListener);
			// The position goes into the checkbox's own tag because the row's tag holds the
			// holder; switchClickListener reads it back as an Integer.
			holder.switchBox.setTag(position);

			convertView.setTag(holder);
			convertView.setOnClickListener(itemClickListener);
			convertView.setOnLongClickListener(itemLongClickListener);

			return convertView;
		}
	};

	private OnClickListener itemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(listener != null) {
				AlarmItemHolder holder = (AlarmItemHolder) v.getTag();
				listener.onAlarmItemClick(alarmData.alarms.get(holder.position));
			}
		}
	};

	private OnLongClickListener itemLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if(listener != null) {
				AlarmItemHolder holder = (AlarmItemHolder) v.getTag();
				listener.onAlarmItemLongClick(alarmData.alarms.get(holder.position));
			}
			// Returning true consumes the long press, so a normal click is not also delivered.
			return true;
		}
	};

	private OnClickListener switchClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(listener != null) {
				int position = (Integer) v.getTag();
				// By the time onClick runs the CheckBox has already toggled, so isChecked gives
				// the new state the user chose.
				CheckBox box = (CheckBox) v;

				listener.onAlarmSwitchChanged(alarmData.alarms.get(position), box.isChecked());
			}
		}
	};

	public void setData(AlarmData data){
		alarmData = data;
		setAdapter(adapter);
	}

	public AlarmData getData() {
		return alarmData;
	}

	/**
	 * Removes by equality from the shared list and redraws, so the caller's AlarmData changes too.
	 */
	public void removeAlarm(AlarmData.AlarmItem alarm) {
		alarmData.alarms.remove(alarm);
		adapter.notifyDataSetChanged();
	}

	public void refresh(){
		adapter.notifyDataSetChanged();
	}

	public void setOnAlarmClickListener(OnAlarmClickListener l) {
		listener = l;
	}

	private class AlarmItemHolder {
		private TextView titleView;
		private TextView contentView;
		private CheckBox switchBox;
		private int position;
	}

	public interface OnAlarmClickListener {
		public void onAlarmItemClick(AlarmData.AlarmItem data);
		public void onAlarmItemLongClick(AlarmData.AlarmItem data);
		public void onAlarmSwitchChanged(AlarmData.AlarmItem data, boolean onOrOff);
	}
}
