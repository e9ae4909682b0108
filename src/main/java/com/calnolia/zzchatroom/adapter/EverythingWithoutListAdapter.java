/*
 * Binds a list of EverythingWithoutInfo records to rows of the fragment_everything_without_item
 * layout, one row per list element in list order. getView reuses a row when its tag holds a
 * ViewHolder, then fills creator, creation time, title, a message/user count and an update time.
 * It also picks the title colour from the overtime value and an end-state face icon from the
 * finish and repeat flags. The data list is held by reference and can be swapped through setData.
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
import com.calnolia.zzchatroom.bean.EverythingWithoutInfo;

import java.util.List;

public class EverythingWithoutListAdapter extends BaseAdapter {
	private Context context;
	private List<EverythingWithoutInfo> data;
	/**
	 * Holder for a click handler, assigned only through setCallbackFrom; getView does not call it.
	 */
	public EverythingWithoutCallBack callback;

	public List<EverythingWithoutInfo> getData() {
		return data;
	}

	public void setData(List<EverythingWithoutInfo> data) {
		this.data = data;
	}

	public EverythingWithoutListAdapter(Context context,
			List<EverythingWithoutInfo> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		EverythingWithoutInfo info = (EverythingWithoutInfo) getItem(position);
		// A recycled row without a tag is treated like a new one and inflated again, so the holder
		// cast in the else branch always sees a ViewHolder.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fragment_everything_without_item, null);
			holder.creater = ((TextView) convertView.findViewById(R.id.creater));
			holder.creatTime = ((TextView) convertView
					.findViewById(R.id.creatTime));
			holder.title = ((TextView) convertView.findViewById(R.id.title));
			holder.response = ((TextView) convertView
					.findViewById(R.id.response));
			holder.manageTime = ((TextView) convertView
					.findViewById(R.id.manageTime));
			holder.isEnd = ((View) convertView.findViewById(R.id.isEnd));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.creater.setText(info.getCreate_name());
		holder.creatTime.setText(info.getCreate_date());
		holder.title.setText(info.getTitle());

		// Shown as message count over user count, e.g. 3 messages and 10 users give "3/10".
		holder.response.setText(info.getMsgcount() + "/" + info.getUser_count());
		String manageTime = info.getUpdate_date();

		if (manageTime == null || manageTime.isEmpty()) {
			// A null or empty update date is shown as the placeholder text instead of leaving the
			// recycled row's old value.
			manageTime = "无";
		}

		holder.manageTime.setText(manageTime);

		String overtime = info.getOvertime();
		// When overtime is null or empty the title is shown in black; any other non-numeric value
		// throws NumberFormatException from parseFloat.
		if (overtime != null && !overtime.isEmpty()) {
			if (Float.parseFloat(overtime) > 0) {
				holder.title.setTextColor(Color.RED);
			} else {
				holder.title.setTextColor(Color.BLACK);
			}
		} else {
			holder.title.setTextColor(Color.BLACK);
		}
		// Visibility is reset on every bind because a recycled row may have been made invisible
		// for an earlier item.
		holder.isEnd.setVisibility(View.VISIBLE);

		String finishStatus = info.getFinish_status();
		String isRepeathandup = info.getIs_repeathandup();

		// When the repeat flag is "1" the icon is hidden whatever the finish status is. Otherwise
		// status "1", "2" and "3" each pick a face drawable, and any other value, null included,
		// hides it.
		if (!"1".equals(isRepeathandup)) {

			if ("1".equals(finishStatus)) {
				holder.isEnd.setBackgroundResource(R.drawable.face_eye_satisfaction);
			} else if ("2".equals(finishStatus)) {
				holder.isEnd.setBackgroundResource(R.drawable.face_eye_regret);
			} else if ("3".equals(finishStatus)) {
				holder.isEnd.setBackgroundResource(R.drawable.face_eye_query);
			} else {
				holder.isEnd.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.isEnd.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	public interface EverythingWithoutCallBack {
		public void click(View v, EverythingWithoutInfo everythingWithoutInfo);
	}

	public void setCallbackFrom(EverythingWithoutCallBack callback) {
		this.callback = callback;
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
