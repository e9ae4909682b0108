/*
 * Shows a list of strings as a CustomDia list, one inflated text row per entry. Rows are recycled
 * without a holder, so each bind looks the text view up again.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnolia.zzchatroom.R;

import java.util.List;

/**
 * One text row per string for the list type of CustomDia.
 */
public class CustomDiaListAdapter extends BaseAdapter {

	private List<String> datas;
	private LayoutInflater mInflater;

	public CustomDiaListAdapter(Context context, List<String> datas) {
		this.datas = datas;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a fresh row is inflated; a recycled one just gets new text.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_custom_dia_list, null);
		}
		((TextView) convertView.findViewById(R.id.tv_custom_dia_item)).setText(datas.get(position));
		return convertView;
	}
}
