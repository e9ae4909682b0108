/*
 * Backs an expandable list of users split into titled groups, where groupList holds the titles and
 * itemList holds the users under the same index. Each child row shows the user's name, icon,
 * online and role markers and four scores. Each row also has a checkbox whose uid is tracked in
 * positionSet through a change listener. A preset list given to setOldState forces its users'
 * boxes on when rows are bound. getPositionSet hands out the accumulated selection and also stores
 * it on the application object.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.UserInfo;
import com.calnolia.zzchatroom.util.BitmapHelp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PersonListAdapter extends BaseExpandableListAdapter {
	private List<String> groupList = null;
	private List<List<UserInfo>> itemList = null;
	public BitmapUtils bitmapUtils;
	private Context mContext;
	/**
	 * Holds the uids of checked rows. It outlives recycled row views, so check state survives
	 * scrolling.
	 */
	private Set<String> positionSet=new HashSet<String>();
	/**
	 * Users to show as checked; when null or empty, positionSet alone decides.
	 */
	private ArrayList<UserInfo> oldListUserInfo=null;

	public PersonListAdapter(Context context, List<String> groupList, List<List<UserInfo>> itemList) {
		this.mContext=context;
		bitmapUtils=BitmapHelp.getBitmapUtils(context);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		this.groupList = groupList;
		this.itemList = itemList;
	}

	public List<List<UserInfo>> getItemList() {
		return itemList;
	}
	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return itemList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return itemList.get(groupPosition).get(childPosition);
	}

	/**
	 * Searches every group in order and returns the first match, so a uid listed in two groups
	 * yields the entry from the lower group index. Returns null when the uid is absent.
	 */
	public UserInfo getUserByUid(String uid) {
		UserInfo userInfo;
		for(int i=0;i<itemList.size();i++){
			for(int j=0;j<itemList.get(i).size();j++){
				userInfo= itemList.get(i).get(j);
				if(userInfo.getUid().equals(uid))
					return userInfo;
			}
		}
		return null;
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder = null;
		String title = groupList.get(groupPosition);
		if (convertView == null) {
			viewHolder = new GroupViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.online_person_group_item, null);
			viewHolder.arrow = convertView.findViewById(R.id.arrow);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}
		// Resets to the collapsed arrow first, because a recycled view may still show the expanded
		// one.
		viewHolder.arrow.setBackgroundResource(R.drawable.ie_arrow1);
		if (isExpanded) {
			viewHolder.arrow.setBackgroundResource(R.drawable.ie_arrow2);
		}
		viewHolder.title.setText(title);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		try {
			ItemViewHolder viewHolder = null;
			final UserInfo userInfo = itemList.get(groupPosition).get(childPosition);
			final String username =userInfo.getUsername();
			String uid=userInfo.getUid();
			if (convertView == null) {
				viewHolder = new ItemViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.online_person_groupitem_item, null);
				viewHolder.nickname = (TextView) convertView.findViewById(R.id.nickname);
				viewHolder.shuye = (TextView) convertView.findViewById(R.id.shuye);
				viewHolder.gongye = (TextView) convertView.findViewById(R.id.gongye);
				viewHolder.daoye = (TextView) convertView.findViewById(R.id.daoye);
				viewHolder.jingye = (TextView) convertView.findViewById(R.id.jingye);
				viewHolder.headImage = (ImageView) convertView.findViewById(R.id.head_image);
				viewHolder.iconImage = (CustomShapeImageView) convertView.findViewById(R.id.icon_image);
				viewHolder.icon_off_online = (ImageView) convertView.findViewById(R.id.icon_off_online);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.select_user);
				viewHolder.line=convertView.findViewById(R.id.line);
				viewHolder.no_msg= convertView.findViewById(R.id.no_msg);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ItemViewHolder) convertView.getTag();
			}
			// Rows of the logged-in user get a distinct name colour. Both branches set a colour so
			// a recycled row doesn't keep the previous one.
			if (uid.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
				viewHolder.nickname.setTextColor(mContext.getResources().getColor(R.color.my_name_color));
			} else {
				viewHolder.nickname.setTextColor(mContext.getResources().getColor(R.color.black));
			}
			// The divider is hidden only under the last child of the group.
			if(childPosition==getChildrenCount(groupPosition)-1){
				viewHolder.line.setVisibility(View.GONE);
			}else{
				viewHolder.line.setVisibility(View.VISIBLE);
			}
			// Falls back to the icon name "72" when the user's headicon is null or empty.
			String  iconName = "72";
			if (userInfo != null&&userInfo.getHeadicon()!=null&&!userInfo.getHeadicon().equals("")) {
				iconName = userInfo.getHeadicon();
			}
			// The icon view's tag caches the name last loaded, so a reused row showing the same
			// icon skips the reload. A fresh view has a null tag and always loads.
			if (!iconName.equals(viewHolder.iconImage.getTag())) {
				AppContext.setHeadImage(viewHolder.iconImage, iconName, mContext);
				viewHolder.iconImage.setTag(iconName);
			}
			// An online value of "0" shows the offline marker; any other value hides it.
			if (userInfo.getIsonline().equals("0")) {
				viewHolder.icon_off_online.setVisibility(View.VISIBLE);
			} else {
				viewHolder.icon_off_online.setVisibility(View.GONE);
			}
			// Type "1" hides the role image. Every other type shows it, even when no case below
			// sets a picture.
			if (userInfo.getType().equals("1")) {
				viewHolder.headImage.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.headImage.setVisibility(View.VISIBLE);
			}
			// Types are compared as exact strings, so "3,2" matches no case. For combined types
			// the picture depends on the group: "2,3" shows the admin image in group 0 and the
			// group item image in group 1, and leaves the image unchanged in any other group.
			switch (userInfo.getType()) {
			case "2":
				viewHolder.headImage.setImageResource(R.drawable.group_admin);
				break;
			case "3":
				viewHolder.headImage.setImageResource(R.drawable.group_item);
				break;
			case "2,3":
				if(groupPosition==0){
					viewHolder.headImage.setImageResource(R.drawable.group_admin);
					break;
				}else if(groupPosition==1){
					viewHolder.headImage.setImageResource(R.drawable.group_item);
					break;
				}
				break;
			case "3,4":
			case "3,3,4":
				viewHolder.headImage.setImageResource(R.drawable.group_super_expert);
				break;
			case "2,3,4":
			case "2,3,3,4":
				if(groupPosition==0){
					viewHolder.headImage.setImageResource(R.drawable.group_admin);
					break;
				}else if(groupPosition==1){
					viewHolder.headImage.setImageResource(R.drawable.group_super_expert);
					break;
				}
				break;
			default:
				break;
			}
			// State "2" shows the no_msg marker.
			if(userInfo.getState().equals("2")){
				viewHolder.no_msg.setVisibility(View.VISIBLE);
			}else{
				viewHolder.no_msg.setVisibility(View.GONE);
			}
			final String str=userInfo.getUid();
			// The tag is set before the listener and before setChecked. The listener fired by
			// setChecked therefore reads this row's uid, not the uid of the row this view showed
			// before.
			viewHolder.checkBox.setTag(str);
			viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						positionSet.add((String) buttonView.getTag());
					} else {
						positionSet.remove(buttonView.getTag());
					}
				}
			});
			// mInfo is rebuilt from the whole preset list on every bind. A preset user's box is
			// forced on, and if that changes the box, the listener adds the uid to positionSet.
			// Other rows follow positionSet alone.
			if (oldListUserInfo!=null&&oldListUserInfo.size()>0) {
				Set<String> mInfo=new HashSet<String>() ;
				for(int i=0;i<oldListUserInfo.size();i++){
					mInfo.add(oldListUserInfo.get(i).getUid());
				}
				if(mInfo.contains(str)){
					viewHolder.checkBox.setChecked(true);
				}else{
					viewHolder.checkBox.setChecked(positionSet.contains(str));
				}
			} else {
				viewHolder.checkBox.setChecked(positionSet.contains(str));
			}
			viewHolder.nickname.setText(username);
			// Usertype "2" shows dashes in place of the four scores.
			if(userInfo.getUsertype().equals("2")){
				viewHolder.daoye.setText("-");
				viewHolder.gongye.setText("-");
				viewHolder.shuye.setText("-");
				viewHolder.jingye.setText("-");
			}else{
				viewHolder.daoye.setText("道:" +userInfo.getSys_score() );
				viewHolder.gongye.setText("功:" +userInfo.getMerits_score());
				viewHolder.shuye.setText("术:" +userInfo.getProfessional_score());
				viewHolder.jingye.setText("敬:" +userInfo.getRespect_work_score());
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	public Set<String> getPositionSet() {
		// Assigns the same set object, so later check changes keep altering what the application
		// object holds.
		AppContext.appContext.personListAdminSet=positionSet;
		return positionSet;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Counts as empty when there are no group titles, whatever itemList contains.
	 */
	@Override
	public boolean isEmpty() {
		return groupList == null || groupList.size() == 0;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {

	}

	@Override
	public void onGroupExpanded(int groupPosition) {

	}

	static class GroupViewHolder {
		private View arrow;
		private TextView title;
	}

	static class ItemViewHolder {
		private TextView nickname;
		private TextView shuye;
		private TextView gongye;
		private TextView daoye;
		private TextView jingye;
		private ImageView headImage;
		private CustomShapeImageView iconImage;
		private ImageView icon_off_online;
		private CheckBox checkBox;
		private View line;
		private View no_msg;
	}

	public void  setOldState(ArrayList<UserInfo> oldListUserInfo){
		this.oldListUserInfo=oldListUserInfo;
	}
}
