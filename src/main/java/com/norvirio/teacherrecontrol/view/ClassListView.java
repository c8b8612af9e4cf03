/*
 * A pull-to-refresh list that shows each class of a SchoolInfoResponse's school as a row of
 * teacher and status text. setData attaches the adapter and item listeners to the inner ListView
 * and stamps the refresh header with the current time. Clicks and long clicks are reported by
 * position to an OnClassItemClickListener. The class list is the caller's object, so removeClass
 * and refresh redraw after it changes.
 */
package com.norvirio.teacherrecontrol.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvirio.teacherrecontrol.R;
import com.norvirio.teacherrecontrol.model.SchoolInfoResponse;
import com.norvirio.teacherrecontrol.refresh.PullRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ClassListView extends PullRefreshListView {
	private SchoolInfoResponse classData;

	public ClassListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public ClassListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ClassListView(Context context) {
		super(context);
	}

	public void setData(SchoolInfoResponse list){
		classData = list;
		// The adapter and listeners go on the wrapped ListView returned by getRefreshableView, not
		// on this view itself.
		ListView listView = getRefreshableView();
		listView.setAdapter(adapter);
		listView.setFadingEdgeLength(0);//去除拉动时的阴影
		listView.setDividerHeight(0);//去除列表项间的分割线
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		updateLastUpdatedLabel();
	}

	/**
	 * Removes by index and redraws; an index outside 0..size-1 throws IndexOutOfBoundsException
	 * from List.remove.
	 */
	public void removeClass(int location) {
		classData.school.classes.remove(location);
		adapter.notifyDataSetChanged();
	}

	private void updateLastUpdatedLabel(){
		// SimpleDateFormat uses the default time zone, so the label shows the device's local time.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String lastUpdateTime = df.format(new Date(System.currentTimeMillis()));
		setLastUpdatedLabel(lastUpdateTime);
	}

	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// With no data set the list is empty; once data is set, school and its classes must
			// both be non-null.
			return classData == null ? 0 : classData.school.classes.size();
		}

		@Override
		public Object getItem(int position) {
			return classData.school.classes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClassItemHolder holder;

			if (convertView == null) {
				holder = new ClassItemHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_escort_item, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.escort_item_title);
				holder.contentView = (TextView) convertView.findViewById(R.id.escort_item_content);
				convertView.setTag(holder);
			} else {
				holder = (ClassItemHolder) convertView.getTag();
			}

			// No position is kept in the holder because the item listeners receive the position
			// directly from the AdapterView.
			holder.titleView.setText(classData.school.classes.get(position).teacher);
			holder.contentView.setText(classData.school.classes.get(position).status);

			return convertView;
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(listener != null){
				listener.onClassItemClick(position);
			}
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if(listener != null){
				listener.onClassItemLongClick(position);
			}
			// Returning true consumes the long press, so onItemClick is not also called.
			return  true;
		}
	};

	private OnClassItemClickListener listener;

	public void setOnClassItemClickListener(OnClassItemClickListener l) {
		listener = l;
	}

	private class ClassItemHolder {
		private TextView titleView;
		private TextView contentView;
	}

	public interface OnClassItemClickListener {
		void onClassItemClick(int position);
		void onClassItemLongClick(int position);
	}

	public void refresh(){
		adapter.notifyDataSetChanged();
	}
}
