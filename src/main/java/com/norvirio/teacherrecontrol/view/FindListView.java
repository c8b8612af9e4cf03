/*
 * Shows a pull-to-refresh list of student items, with each row built by an internal adapter from
 * the current StudentListResponse. setData must be called first: it stores the response, attaches
 * the adapter and click handler to the inner ListView, and stamps the refresh label with the
 * current time. appendData then adds later pages to that same items list. A row's layout depends
 * on how many comma-separated image URLs its avatar field holds, and a tap hands the matching item
 * to the registered OnFindItemClickListener.
 */
package com.norvirio.teacherrecontrol.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvirio.teacherrecontrol.R;
import com.norvirio.teacherrecontrol.refresh.PullRefreshListView;
import com.norvirio.teacherrecontrol.model.StudentListResponse;
import com.norvirio.teacherrecontrol.util.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FindListView extends PullRefreshListView {
	private OnFindItemClickListener itemClickListener;
	private StudentListResponse data;
	
	/**
	 * Looks up the tapped row by position in data.items. With no listener registered, the tap is
	 * ignored.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (itemClickListener != null) {
				itemClickListener.onItemSelected(data.items.get(position));
			}
		}
	};
	
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// The type from getItemViewType picks the layout. A recycled convertView always
				// has the same type as the position being bound, so the holder fields found here
				// match the layout being rebound.
				if (getItemViewType(position) == 0) {
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.view_find_item1, null);
					holder.imageView = (ImageView) convertView
							.findViewById(R.id.find_item_img);
				} else {
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.view_find_item2, null);
					holder.imageView = (ImageView) convertView
							.findViewById(R.id.find_item_img1);
					holder.imageView2 = (ImageView) convertView
							.findViewById(R.id.find_item_img2);
					holder.imageView3 = (ImageView) convertView
							.findViewById(R.id.find_item_img3);
				}
				// These three lookups run for either layout, so both layouts must contain these
				// ids.
				holder.titleView = (TextView) convertView
						.findViewById(R.id.find_item_title);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.find_item_time);
				holder.sourceView = (TextView) convertView
						.findViewById(R.id.find_item_source);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The title shows the item's id, the time field shows its sex, and the source field
			// shows its name.
			holder.titleView.setText(data.items.get(position).id);
			holder.timeView.setText(data.items.get(position).sex);
			holder.sourceView.setText(data.items.get(position).name);
			if(data.items.get(position).avatar != null){
				String[] imgs = data.items.get(position).avatar.split(",");
				// Only the first image is loaded unless there are more than two. For example,
				// "a,b" loads just a into imageView, while "a,b,c" loads a, b and c into the three
				// views of the second layout.
				if(imgs.length > 0){
					ImageLoader.load(holder.imageView, imgs[0]);
				}
				
				if(imgs.length > 2){
					ImageLoader.load(holder.imageView2, imgs[1]);
					ImageLoader.load(holder.imageView3, imgs[2]);
				}
			}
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

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Returns type 1 when the avatar splits into three or more comma-separated parts, and
			// type 0 otherwise, including for a null avatar. getViewTypeCount returning 2 keeps
			// recycling within each type.
			return (data.items.get(position).avatar != null && data.items
					.get(position).avatar.split(",").length > 2) ? 1 : 0;
		}
	};
	
	public FindListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FindListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FindListView(Context context) {
		super(context);
	}

	/**
	 * Reattaches the adapter on every call, so the list is rebuilt from the new response and the
	 * last-updated label is reset.
	 */
	public void setData(StudentListResponse data) {
		this.data = data;
		ListView listView = getRefreshableView();
		listView.setAdapter(adapter);
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(onItemClickListener);

		updateLabel();
	}

	/**
	 * Adds the new page's items onto the list held from setData, which must have run before. The
	 * adapter is then told to redraw.
	 */
	public void appendData(StudentListResponse data) {
		this.data.items.addAll(data.items);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Counts the rows currently held, giving zero before any setData.
	 */
	public int getSize() {
		return this.data == null ? 0 : this.data.items.size();
	}

	public void setOnFindItemClickListener(OnFindItemClickListener listener) {
		this.itemClickListener = listener;
	}

	private class ViewHolder {
		private ImageView imageView;
		private ImageView imageView2;
		private ImageView imageView3;
		private TextView titleView;
		private TextView timeView;
		private TextView sourceView;
	}
	
	public interface OnFindItemClickListener {
		public void onItemSelected(StudentListResponse.StudentItem item);
	}

	/**
	 * Formats the current time as year-month-day hour:minute:second and hands it to the inherited
	 * last-updated label.
	 */
	private void updateLabel() {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String label = sf.format(new Date(System.currentTimeMillis()));
		setLastUpdatedLabel(label);
	}
}
