package com.calnolia.zzchatroom.adapter;

import android.content.Context;

import com.calnolia.zzchatroom.bean.CountryArea;

import java.util.List;

/**
 * Topic type popup list: the same rows as ProvinceAdapter (topic types are kept as CountryArea
 * entries), with its own CallBack name for its callers.
 */
public class TopicTypeAdapter extends ProvinceAdapter {

	public TopicTypeAdapter(Context context, List<CountryArea> list, String selectedSid) {
		super(context, list, selectedSid);
	}

	/**
	 * This extends ProvinceAdapter.CallBack, so an implementation can be passed to the inherited
	 * setCallbackFrom.
	 */
	public interface CallBack extends ProvinceAdapter.CallBack {
	}
}
