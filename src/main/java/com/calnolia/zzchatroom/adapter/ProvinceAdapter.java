/*
 * Displays a list of CountryArea entries as single text rows. The row whose sid equals the sid
 * given at construction is colored blue, and the rest dark gray. A tap on a row passes its
 * position to the CallBack set via setCallbackFrom, and the caller can map it back through
 * getItem. Nothing here changes selectedSid after construction, so the highlighted row stays
 * fixed.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.CountryArea;

import java.util.List;

/**
 * Rows of a popup list of CountryArea entries; the entry whose sid is the selected one is
 * highlighted, and a tap on a row is reported through the callback.
 */
public class ProvinceAdapter extends BaseAdapter {

	private List<CountryArea> list;
	private LayoutInflater mInflater;
	/**
	 * Compared with equals against each area's sid; if this is null, no row matches it.
	 */
	private String selectedSid;

	public ProvinceAdapter(Context context, List<CountryArea> list, String selectedSid) {
		super();
		this.list = list;
		this.selectedSid = selectedSid;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView name;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_province, null);
		}
		// Looked up on every bind because no holder is cached.
		name = (TextView) convertView.findViewById(R.id.tv_province_name);
		CountryArea area = list.get(position);
		name.setText(area.getName());
		boolean selected = area.getSid() != null && area.getSid().equals(selectedSid);
		// Both colors are set on each bind, so a recycled row that was highlighted is reset.
		name.setTextColor(selected ? Color.parseColor("#1E88E5") : Color.parseColor("#333333"));
		// A new listener per bind captures this row's position, replacing the one a recycled row
		// carried.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.clickFrom(v, position);
				}
			}
		});
		return convertView;
	}

	public interface CallBack {
		/**
		 * 点击条目时的回调
		 *
		 * @param view     被点击的view
		 * @param position 条目位置
		 */
		void clickFrom(View view, int position);
	}

	private CallBack callback;

	public void setCallbackFrom(CallBack callback) {
		this.callback = callback;
	}
}
