/*
 * Builds list rows for EverythingWithoutInfo items held in the inherited mDatas list of
 * ListBaseAdapter. getRealView inflates a row or reuses a recycled one, caches its child views in
 * a ViewHolder stored as the view's tag, then fills in the creator, creation time, decoded title,
 * a count pair, the update time, the title colour and a status face icon. A caller can store an
 * EverythingWithoutCallBack through setCallbackFrom.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.EverythingWithoutInfo;
import com.calnolia.zzchatroom.topicrefresh.ListBaseAdapter;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;

public class EverythingWithoutFragmentAdapter extends
		ListBaseAdapter<EverythingWithoutInfo> {

	private Context context;
	public EverythingWithoutCallBack callback;

	public EverythingWithoutFragmentAdapter(Context mContext) {
		this.context = mContext;
	}

	public void setCallbackFrom(EverythingWithoutCallBack callback) {
		this.callback = callback;
	}

	/**
	 * Hands over the clicked view together with the row's item, so a listener gets the data
	 * without looking it up by position.
	 */
	public interface EverythingWithoutCallBack {
		void click(View view, EverythingWithoutInfo info);
	}

	@Override
	protected View getRealView(int position, View convertView, ViewGroup parent) {
		final EverythingWithoutInfo cmtInfo = mDatas.get(position);
		ViewHolder viewHolder = null;
		// The tag check also sends a recycled view that carries no ViewHolder down the inflate
		// path; otherwise the cast below would give a null holder.
		if (convertView == null || convertView.getTag() == null) {
			viewHolder = new ViewHolder();
			// With a null parent, the layout_* attributes of the item's root element are not
			// applied by the inflater.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fragment_everything_without_item, null);
			viewHolder.creater = (TextView) convertView
					.findViewById(R.id.creater);
			viewHolder.creatTime = (TextView) convertView
					.findViewById(R.id.creatTime);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.response = (TextView) convertView
					.findViewById(R.id.response);
			viewHolder.manageTime = (TextView) convertView
					.findViewById(R.id.manageTime);
			viewHolder.isEnd = convertView.findViewById(R.id.isEnd);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.creater.setText(cmtInfo.getCreate_name());
		viewHolder.creatTime.setText(cmtInfo.getCreate_date());
		// Only the title passes through decodeTwo; the creator and the dates are shown as stored.
		viewHolder.title.setText(StrDecodeAndEncod.decodeTwo(cmtInfo.getTitle()));
		// For example, a msgcount of 5 and a user_count of 12 display as "5/12".
		viewHolder.response.setText(cmtInfo.getMsgcount() + "/"
				+ cmtInfo.getUser_count());
		String time = cmtInfo.getUpdate_date();
		// A null or empty update date gets fixed placeholder text, so a reused row never keeps the
		// previous item's time.
		if (time == null || time.isEmpty()) {
			time = "无";
		}
		viewHolder.manageTime.setText(time);
		// When overtime is null the title is shown in black, so a recycled row does not keep the
		// colour of the item it showed before.
		String overtime = cmtInfo.getOvertime();
		if (overtime == null) {
			viewHolder.title.setTextColor(Color.BLACK);
		} else {
			// Overtime must be numeric text, or parseFloat throws NumberFormatException; "2.5"
			// turns the title red, while "0" or "-1" keeps it black.
			if (Float.parseFloat(overtime) > 0.0f) {
				viewHolder.title.setTextColor(Color.RED);
			} else {
				viewHolder.title.setTextColor(Color.BLACK);
			}
		}

		// Visibility is reset first because a recycled row may have hidden the icon; each branch
		// below either hides it or sets its background.
		viewHolder.isEnd.setVisibility(View.VISIBLE);
		String statusMan = cmtInfo.getFinish_status();
		String isIncharge = cmtInfo.getIs_repeathandup();
		// A value of "1" here hides the icon whatever the finish status is; otherwise finish
		// status "1", "2" or "3" picks one of three faces, and any other value, including null,
		// hides it.
		if ("1".equals(isIncharge)) {
			viewHolder.isEnd.setVisibility(View.INVISIBLE);
		} else {
			if ("1".equals(statusMan)) {
				// 满意
				viewHolder.isEnd.setBackgroundResource(R.drawable.face_eye_satisfaction);
			} else if ("2".equals(statusMan)) {
				// 不满意
				viewHolder.isEnd.setBackgroundResource(R.drawable.face_eye_regret);
			} else if ("3".equals(statusMan)) {
				// 不知道
				viewHolder.isEnd.setBackgroundResource(R.drawable.face_eye_query);
			} else {
				viewHolder.isEnd.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}

	static class ViewHolder {
		TextView creater;
		TextView creatTime;
		TextView title;
		TextView response;
		TextView manageTime;
		View isEnd;
	}

}
