/*
 * Backs a flat list of users using the same row layout as the grouped list, with the role image
 * hidden. Each row shows the user's name, icon, online marker and four scores. Its checkbox feeds
 * positionSet through the shared checkListener, keyed by the uid stored in the box's tag. Preset
 * users from setOldState and uids already in positionSet are checked on bind. getPositionSet
 * exposes the set and stores it on the application object.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class SeachAdapter extends BaseAdapter {
	private List<UserInfo> perList = null;
	
	private Context mContext;
	public  BitmapUtils bitmapUtils;
	/**
	 * Holds the uids of checked rows and is kept across recycled views. It is public, so outside
	 * code can change it directly.
	 */
	public Set<String> positionSet=new HashSet<String>(); 
	/**
	 * Users to show as checked; when null or empty, positionSet alone decides.
	 */
	public  ArrayList<UserInfo> oldListUserInfo=null;
	public SeachAdapter(Context context, List<UserInfo> perList) {
		this.mContext=context;
		bitmapUtils=BitmapHelp.getBitmapUtils(context);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		this.perList = perList;
	}

	/**
	 * 获取列表大小
	 */
	@Override
	public int getCount() {
		return perList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final UserInfo userInfo = perList.get(position);
		final String username = userInfo.getUsername();
		String uid = userInfo.getUid();
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.online_person_groupitem_item, null);
			viewHolder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			viewHolder.shuye = (TextView) convertView.findViewById(R.id.shuye);
			viewHolder.gongye = (TextView) convertView.findViewById(R.id.gongye);
			viewHolder.daoye = (TextView) convertView.findViewById(R.id.daoye);
			viewHolder.jingye = (TextView) convertView.findViewById(R.id.jingye);
			viewHolder.headImage = (ImageView) convertView.findViewById(R.id.head_image);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.select_user);
			viewHolder.icon_off_online = (ImageView) convertView.findViewById(R.id.icon_off_online);
			viewHolder.iconImage = (CustomShapeImageView) convertView.findViewById(R.id.icon_image);
			// The role image is hidden once at inflation, and no later bind changes it, so no row
			// of this adapter shows it.
			viewHolder.headImage.setVisibility(View.INVISIBLE);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The logged-in user's row gets its own name colour. Both branches set a colour so reused
		// rows are reset.
		if (uid.equals(AppContext.appContext.getLoginUser().getUserEternalId())) {
			viewHolder.nickname.setTextColor(mContext.getResources().getColor(R.color.my_name_color));
		} else {
			viewHolder.nickname.setTextColor(mContext.getResources().getColor(R.color.black));
		}
		// Defaults to icon name "72" when headicon is null or empty. The tag check below skips
		// reloading when the reused view already shows this name.
		String  iconName = "72";
		if (userInfo != null&&userInfo.getHeadicon()!=null&&!userInfo.getHeadicon().equals("")) {
			iconName = userInfo.getHeadicon();
		}
		if (!iconName.equals(viewHolder.iconImage.getTag())) {
			AppContext.setHeadImage(viewHolder.iconImage, iconName, mContext);
			viewHolder.iconImage.setTag(iconName);
		}
		// "0" shows the offline marker; other values hide it.
		if (userInfo.getIsonline().equals("0")) {
			viewHolder.icon_off_online.setVisibility(View.VISIBLE);
		} else {
			viewHolder.icon_off_online.setVisibility(View.GONE);
		}
		final String str=userInfo.getUid();
		// The tag is set before the listener and before setChecked, so callbacks from this bind
		// use this row's uid.
		viewHolder.checkBox.setTag(str);
		viewHolder.checkBox.setOnCheckedChangeListener(checkListener);
		// setChecked fires the listener, so pre-checked uids enter positionSet on each bind, and
		// uids already in positionSet keep their check.
		if (oldListUserInfo!=null&&oldListUserInfo.size()>0) {
			Set<String> mInfo=new HashSet<String>() ;
			for(int i=0;i<oldListUserInfo.size();i++){
				mInfo.add(oldListUserInfo.get(i).getUid());
			}
				// A uid already in positionSet also stays checked when a preset list is present.
				if(mInfo.contains(str)||positionSet.contains(str)){
					viewHolder.checkBox.setChecked(true);
				}else{
					viewHolder.checkBox.setChecked(false);
				}
		} else {
			viewHolder.checkBox.setChecked(positionSet.contains(str));
		}
		viewHolder.nickname.setText(username);
		// Usertype "2" shows dashes in place of the scores.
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
		return convertView;
	}

	/**
	 * 获取列表项
	 */
	@Override
	public Object getItem(int position) {
		return perList.get(position);
	}
		/**
		 * Scans the list in order and returns the first user with the uid, or null if none
		 * matches.
		 */
		public UserInfo getUserByUid(String uid) {
			for(int i=0;i<perList.size();i++){
				UserInfo userInfo= perList.get(i);
				if(userInfo.getUid().equals(uid)){
					return userInfo;
				}
			}
		return null;
	}

	/**
	 * 获取列表id
	 */
	@Override
	public long getItemId(int position) {

		return position;
	}

	static class ViewHolder {
		private TextView nickname;
		private TextView shuye;
		private TextView gongye;
		private TextView daoye;
		private TextView jingye;
		private ImageView headImage;
		private CustomShapeImageView iconImage;
		private  ImageView icon_off_online;
		private  CheckBox checkBox;
	}

	/**
	 * One listener instance is shared by every row. It identifies the user only through the
	 * checkbox tag, so the tag must be set before any setChecked call.
	 */
	CompoundButton.OnCheckedChangeListener checkListener=new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				positionSet.add((String) buttonView.getTag());
			} else {
				positionSet.remove(buttonView.getTag());
			}
		}
	};

	public Set<String> getPositionSet() {
		// Assigns the same set object, so later check changes keep updating what the application
		// object holds.
		AppContext.appContext.searchListAdminSet=positionSet;
		Log.i("TAG","positionSet="+positionSet.size());
		return positionSet;
	}

	public void  setOldState(ArrayList<UserInfo> oldListUserInfo){
		this.oldListUserInfo=oldListUserInfo;
	}

}
