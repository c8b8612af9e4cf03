/*
 * A ListView of ClockListResponse items in which each row shows a ChooseView check mark and the
 * item's description, and tapping a row flips that item's enabled flag in place. setData puts the
 * adapter over the caller's response object, so the toggled flags are read back from that same
 * object. setAllChoose sets every flag at once and redraws.
 */
package com.norvirio.teacherrecontrol.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvirio.teacherrecontrol.R;
import com.norvirio.teacherrecontrol.model.ClockListResponse;

public class AppListView extends ListView {

	public AppListView(Context context) {
		super(context);
	}

	public AppListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private ClockListResponse appData;
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return appData == null ? 0 : appData.items.size();
		}

		@Override
		public Object getItem(int position) {
			return appData.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppItemHolder holder;
			if (convertView == null) {
				holder = new AppItemHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_app_item, null);
				holder.layoutView = (LinearLayout) convertView.findViewById(R.id.app_item_layout);
				holder.chooseView = (ChooseView) convertView.findViewById(R.id.app_item_choose);
				holder.iconView = (ImageView) convertView.findViewById(R.id.app_item_icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.app_item_name);
				convertView.setTag(holder);
			}
			else {
				holder = (AppItemHolder) convertView.getTag();
			}

			// The check mark is redrawn from the model on each bind, so a recycled row does not
			// keep the previous item's state.
			holder.chooseView.setCheck(appData.items.get(position).enabled);
			holder.nameView.setText(appData.items.get(position).description);

			holder.position = position;
			// The click target is the inner layout rather than the whole row, and it carries the
			// holder so the listener can reach both the ChooseView and the item position.
			holder.layoutView.setTag(holder);
			holder.layoutView.setOnClickListener(itemClickListener);

			return convertView;
		}

	};

	private OnClickListener itemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			AppItemHolder holder = (AppItemHolder)v.getTag();
			// The view is toggled first and the model then copies its new state, so tapping an
			// enabled item leaves both the mark and enabled set to false.
			holder.chooseView.setCheck(!holder.chooseView.isChecked());

			appData.items.get(holder.position).enabled = holder.chooseView.isChecked();
		}
	};

	/* 设置列表控件数据 */
	public void setData(ClockListResponse list) {
		appData = list;
		setAdapter(adapter);
	}

	/* 全选或全不选 */
	public void setAllChoose(boolean choose){
		if (appData == null) { // 列表未加载成功，没有可选的应用
			return;
		}
		for(ClockListResponse.ClockItem item : appData.items){
			item.enabled = choose;
		}
		// Only the model flags were changed above; notifyDataSetChanged redraws the visible rows
		// from them.
		adapter.notifyDataSetChanged();
	}

	private class AppItemHolder {
		private LinearLayout layoutView;
		private ChooseView chooseView;
		private ImageView iconView;
		private TextView nameView;
		private int position;
	}

}
