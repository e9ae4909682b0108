/*
 * Adapts a list of group titles and a parallel list of UserInfo lists for an expandable list,
 * where itemList.get(i) holds the children of groupList.get(i). Group rows show the title and an
 * arrow that reflects expansion. Child rows show a user's name, avatar, offline marker and role
 * badge. Both row kinds recycle views through holder objects stored as the view tag, so each bind
 * must reset every state it may have changed.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.UserInfo;
import com.calnolia.zzchatroom.util.BitmapHelp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsernameAdapter extends BaseExpandableListAdapter {
	private List<String> groupList = null;
	/**
	 * Needs one entry per group title, in the same order; getChildrenCount and getChild index it
	 * by group position, so a shorter list throws IndexOutOfBoundsException.
	 */
	private List<List<UserInfo>> itemList = null;
	public ArrayList<UserInfo> oldListUserInfo = null;
	private Context mContext;
	public BitmapUtils bitmapUtils;

	public UsernameAdapter(Context context, List<String> groupList,
			List<List<UserInfo>> itemList) {
		this.mContext = context;
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		// RGB_565 drops alpha and stores two bytes per pixel, half of ARGB_8888, for bitmaps this
		// BitmapUtils loads.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);

		this.groupList = groupList;
		this.itemList = itemList;
	}

	public int getGroupCount() {
		return groupList.size();
	}

	public int getChildrenCount(int groupPosition) {
		return itemList.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return itemList.get(groupPosition).get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Ids are only positions and shift whenever the lists change, which matches hasStableIds
	 * returning false.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String title = groupList.get(groupPosition);
		GroupHolder viewHolder;
		if (convertView == null) {
			viewHolder = new GroupHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.online_person_group_item, null);
			viewHolder.arrow = convertView.findViewById(R.id.arrow);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupHolder) convertView.getTag();
		}
		// Reset to the collapsed arrow first, because a recycled view may still show the expanded
		// arrow from another group.
		viewHolder.arrow.setBackgroundResource(R.drawable.ie_arrow1);
		if (isExpanded) {
			viewHolder.arrow.setBackgroundResource(R.drawable.ie_arrow2);
		}
		viewHolder.title.setText(title);
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ItemHolder viewHolder;
		UserInfo info = itemList.get(groupPosition).get(childPosition);
		String username = info.getUsername();
		String uid = info.getUid();
		if (convertView == null) {
			viewHolder = new ItemHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.chatquestion_username_item, null);
			viewHolder.username = (TextView) convertView
					.findViewById(R.id.username);
			viewHolder.headicon = (CustomShapeImageView) convertView
					.findViewById(R.id.headicon);

			viewHolder.icon_off_online = (ImageView) convertView
					.findViewById(R.id.icon_off_online);
			viewHolder.head_image = (ImageView) convertView
					.findViewById(R.id.head_image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ItemHolder) convertView.getTag();
		}

		// Colors the logged-in user's own entry differently; uid must be non-null here.
		if (uid.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
			viewHolder.username.setTextColor(mContext.getResources().getColor(
					R.color.my_name_color));
		} else {
			viewHolder.username.setTextColor(mContext.getResources().getColor(
					R.color.black));
		}
		// The avatar key defaults to "72". A uid starting with an ASCII letter always keeps it,
		// and any other uid uses its own headicon when that is non-null and non-empty.
		String headicon = "72";
		Pattern p = Pattern.compile("[a-zA-Z]"); // 判断首字母是否是英文字母
		// subSequence(0, 1) needs a uid at least one character long, otherwise it throws
		// StringIndexOutOfBoundsException.
		Matcher m = p.matcher((String) (info.getUid()).subSequence(0, 1));
		if (m.matches() == true) {
			headicon = "72";
		} else {
			if (info.getHeadicon() != null && !info.getHeadicon().equals("")) {
				headicon = info.getHeadicon();
			}
		}

		// The avatar view's own tag remembers the key it last loaded, so a recycled row that
		// already shows the same key skips reloading; the row view's tag holds the ItemHolder
		// instead.
		if (!headicon.equals(viewHolder.headicon.getTag())) {
			AppContext.setHeadImage(viewHolder.headicon, headicon, mContext);
			viewHolder.headicon.setTag(headicon);
		}

		// An isonline of "0" shows the offline marker and any other value hides it; isonline must
		// be non-null.
		if (info.getIsonline().equals("0")) {
			viewHolder.icon_off_online.setVisibility(View.VISIBLE);
		} else {
			viewHolder.icon_off_online.setVisibility(View.GONE);
		}

		// getType must be non-null here and in the switch below. INVISIBLE, unlike GONE, still
		// reserves the badge's space in the layout.
		if (info.getType().equals("1")) {
			viewHolder.head_image.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.head_image.setVisibility(View.VISIBLE);
		}

		// Combined role strings pick the badge from the group position: for "2,3", group 0 gets
		// group_admin and group 1 gets group_item, while the cases containing 4 give group 1
		// group_super_expert. Only groups 0 and 1 set an image in these cases.
		switch (info.getType()) {
		case "1":

			break;
		// 主持人
		case "2":
			viewHolder.head_image.setImageResource(R.drawable.group_admin);
			break;
		// 普通用户
		case "3":
			viewHolder.head_image.setImageResource(R.drawable.group_item);
			break;
		// 主持人,普通用户
		case "2,3":
			if (groupPosition == 0) {
				viewHolder.head_image.setImageResource(R.drawable.group_admin);
			} else if (groupPosition == 1) {
				viewHolder.head_image.setImageResource(R.drawable.group_item);
			}
			break;
		// 专家
		case "3,4":
		// 特邀专家,主持人
		case "2,3,4":
			if (groupPosition == 0) {
				viewHolder.head_image.setImageResource(R.drawable.group_admin);
			} else if (groupPosition == 1) {
				viewHolder.head_image
						.setImageResource(R.drawable.group_super_expert);
			}
			break;
		case "3,3,4":
		case "2,3,3,4":
			if (groupPosition == 0) {
				viewHolder.head_image.setImageResource(R.drawable.group_admin);
			} else if (groupPosition == 1) {
				viewHolder.head_image
						.setImageResource(R.drawable.group_super_expert);
			}
			break;

		default:

			break;
		}

		viewHolder.username.setText(username);
		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	static class GroupHolder {
		private TextView title;
		private View arrow;
	}

	/**
	 * Child-row views, looked up once per inflated view and reused when the row is recycled.
	 */
	static class ItemHolder {
		TextView username;
		CustomShapeImageView headicon;
		ImageView icon_off_online;
		ImageView head_image;
	}

}
