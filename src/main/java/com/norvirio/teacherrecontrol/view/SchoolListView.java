/*
 * Shows a single-choice list of schedule items, where each row is a name with a green check
 * indicator. The adapter marks the row whose position equals selectedPosition, and the shared
 * click listener moves the check to the tapped row. getChoose reports the chosen position, or -1
 * before any tap.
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
import com.norvirio.teacherrecontrol.model.ScheduleListResponse;

public class SchoolListView extends ListView {
	private ScheduleListResponse data;
	/**
	 * A value of -1 means nothing is chosen. Any other value is an index into data.items.
	 */
	private int selectedPosition = -1;
	/**
	 * The indicator of the view now showing the selected row, unchecked when another row is tapped.
	 */
	private ChooseView chooseView;
	
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.view_school_item, null);
				holder.chooseView = (ChooseView) convertView
						.findViewById(R.id.school_item_choose);
				// Each new row view gets its on and off images before any setCheck call.
				holder.chooseView.setImageIds(R.mipmap.choose_grean_on, R.mipmap.choose_grean_off);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.school_item_name);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The position is stored on the holder so that the click listener, which only receives
			// the view, knows which row was tapped.
			holder.position = position;
			// Rebinding sets the check from selectedPosition, so a recycled view that showed the
			// chosen row is unchecked when it now shows another row.
			holder.chooseView.setCheck(selectedPosition == position);
			if (selectedPosition == position) { // 选中行换到了另一个复用的行视图上
				chooseView = holder.chooseView;
			}
			holder.nameView.setText(data.items.get(position).name);
			convertView.setOnClickListener(clickListener);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return data.items.get(position);
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.items.size();
		}
	};

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The previous indicator is unchecked first. If the same row is tapped again, it is
			// unchecked and then checked back on, so a choice cannot be cleared by tapping.
			if(chooseView != null){
				chooseView.setCheck(false);
			}
			ViewHolder holder = (ViewHolder) v.getTag();
			selectedPosition = holder.position;
			holder.chooseView.setCheck(true);
			chooseView = holder.chooseView;
		}
	};
	
	public SchoolListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SchoolListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SchoolListView(Context context) {
		super(context);
	}

	/**
	 * Attaching the adapter redraws the rows from the new response.
	 */
	public void setData(ScheduleListResponse data) {
		this.data = data;
		setAdapter(adapter);
	}
	
	public int getChoose(){
		return selectedPosition;
	}

	private class ViewHolder {
		private int position;
		private ChooseView chooseView;
		private TextView nameView;
	}
}
