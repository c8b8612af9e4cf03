/*
 * Shows a pull-to-refresh list of students with name, sex, online and control status, plus an
 * optional select mode. In select mode, a tap toggles the student's selected flag, keeps
 * checkedCount in step and reports whether every student is selected. Outside select mode, a tap
 * reports the row position. setData resets the count and attaches the adapter, setChoose switches
 * modes and clears all selections, and setAllItem sets every flag at once.
 */
package com.norvirio.teacherrecontrol.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvirio.teacherrecontrol.R;
import com.norvirio.teacherrecontrol.refresh.PullRefreshListView;
import com.norvirio.teacherrecontrol.model.StudentData;
import com.norvirio.teacherrecontrol.util.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StudentListView extends PullRefreshListView {
	private StudentData data;
	private boolean selectMode = false;
	/**
	 * Counts the students whose selected flag is set. The click listener, setAllItem and setData
	 * keep it current, so the all-selected check needs no scan.
	 */
	private int checkedCount = 0;
	private OnStudentClickListener itemListener;

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.view_studentlist_item, null);
				holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.studentlist_item_layout);
				holder.checkBox = (ChooseView) convertView
						.findViewById(R.id.studentlist_item_choose);
				holder.avatarView = (CircleImageView) convertView
						.findViewById(R.id.studentlist_item_avatar);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.studentlist_item_name);
				holder.sexView = (TextView) convertView
						.findViewById(R.id.studentlist_item_sex);
				holder.onlineView = (TextView) convertView
						.findViewById(R.id.studentlist_item_online);
				holder.statusView = (TextView) convertView
						.findViewById(R.id.studentlist_item_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The check state comes from the student's own selected flag, so it survives row
			// recycling. The box is shown only in select mode.
			holder.checkBox.setCheck(data.students.get(position).selected);
			if (selectMode) {
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}

			ImageLoader.load(holder.avatarView, data.students.get(position).avatar);
			holder.nameView.setText(data.students.get(position).name);

			// Only a sex value of "1" shows 女 (female); anything else, including null, shows 男
			// (male). The same "1" test decides the online and control status below.
			String sSex = "1".equals(data.students.get(position).sex) ? "女"
					: "男";
			holder.sexView.setText(sSex);

			String sOnline = "1".equals(data.students.get(position).online) ? "在线"
					: "离线";
			holder.onlineView.setText(sOnline);

			String sStatus = "";
			// Controlled students show 管控中 in one color and others show 未管控 in another. Both
			// branches set the color because a recycled row keeps the color from its last binding.
			if ("1".equals(data.students.get(position).control)) {
				sStatus = "管控中";
				holder.statusView.setTextColor(getResources().getColor(R.color.t_55BEF0));
			} else {
				sStatus = "未管控";
				holder.statusView.setTextColor(getResources().getColor(R.color.t_AEAEAE));
			}
			holder.statusView.setText(sStatus);

			// A fresh tag on each bind ties the clickable layout to the current position and check
			// box, replacing whatever tag the recycled row carried.
			ItemTag tag = new ItemTag();
			tag.position = position;
			tag.checkBox = holder.checkBox;
			holder.itemLayout.setTag(tag);
			holder.itemLayout.setOnClickListener(clickListener);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return data.students.get(position);
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.students.size();
		}
	};
	
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ItemTag tag = (ItemTag) v.getTag();
			if (selectMode) {
				// Flips the flag and the visible box together, then moves the count by one.
				boolean check = data.students.get(tag.position).selected;
				data.students.get(tag.position).selected = !check;
				tag.checkBox.setCheck(!check);
				if(check){
					checkedCount--;
				}else{
					checkedCount++;
				}
				
				if(itemListener != null){
					// Reports true only when the count equals the list size and is above zero. For
					// example, with 3 students the second tap gives 2 and false, and the third
					// gives 3 and true. An empty list never reports true.
					itemListener.onSelectAllChanged(checkedCount > 0 && checkedCount == data.students.size());
				}
			} else {
				if(itemListener != null){
					itemListener.onItemClick(tag.position);
				}
			}
		}
	};

	public StudentListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public StudentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StudentListView(Context context) {
		super(context);
	}

	/**
	 * The count restarts at zero for the new data, and reattaching the adapter redraws all rows.
	 */
	public void setData(StudentData data) {
		this.data = data;
		this.checkedCount = 0;
		ListView listView = getRefreshableView();
		listView.setAdapter(adapter);
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(0);

		updateLabel();
	}

	private void updateLabel() {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String label = sf.format(new Date(System.currentTimeMillis()));
		setLastUpdatedLabel(label);
	}

	/**
	 * Switching mode in either direction clears every selection and redraws, so the check boxes
	 * show or hide with no stale ticks.
	 */
	public void setChoose(boolean choose) {
		selectMode = choose;
		setAllItem(false);
	}

	public boolean getChoose() {
		return selectMode;
	}

	/**
	 * Sets every student's flag, then sets the count to match: the list size or zero. Does nothing
	 * before setData.
	 */
	public void setAllItem(boolean check) {
		if (data != null) {
			for (int i = 0; i < data.students.size(); i++) {
				data.students.get(i).selected = check;
			}
			if(check){
				checkedCount = data.students.size();
			}else{
				checkedCount = 0;
			}
			refreshList();
		}
	}

	public void refreshList() {
		adapter.notifyDataSetChanged();
	}
	
	public void setOnStudentClickListener(OnStudentClickListener listener){
		this.itemListener = listener;
	}

	private class ViewHolder {
		private LinearLayout itemLayout;
		private ChooseView checkBox;
		private CircleImageView avatarView;
		private TextView nameView;
		private TextView sexView;
		private TextView onlineView;
		private TextView statusView;
	}
	
	private class ItemTag{
		private int position;
		private ChooseView checkBox;
	}
	
	/**
	 * onItemClick receives the row position outside select mode. onSelectAllChanged receives,
	 * after each toggle in select mode, whether all students are now selected.
	 */
	public interface OnStudentClickListener{
		public void onItemClick(int position);
		public void onSelectAllChanged(boolean selected);
	}
}
