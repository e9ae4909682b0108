/*
 * Binds a list of TopicAndQuestBean rows into one of two row layouts, chosen by the adapter-wide
 * type field. When type is 3, each row shows the item's question bean; otherwise it shows its
 * topic bean. getView picks or inflates the row view and fills a view holder stored as a view tag
 * keyed by the layout id. It then copies the title, date, names and an unread badge into it, and
 * topic rows also get a reward label and a creator avatar. Every row reads the same type value, so
 * setType must be called before the list draws.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.TopicAndQuestBean;
import com.calnolia.zzchatroom.bean.TopicBean;
import com.calnolia.zzchatroom.bean.TopicQuestBean;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;

import java.util.List;

public class TopicAndQuestAdapter extends BaseAdapter {

	private Context context;
	private List<TopicAndQuestBean> data;
	private LayoutInflater inflater;
	/**
	 * Row mode shared by every position: 3 shows question rows, and any other value, including the
	 * default 0, shows topic rows.
	 */
	private int type;
	
	public TopicAndQuestAdapter(Context context, List<TopicAndQuestBean> data) {
		super();
		this.context = context;
		this.data = data;
		inflater = LayoutInflater.from(context);
	}
	
	
	public List<TopicAndQuestBean> getData() {
		return data;
	}

	public void setData(List<TopicAndQuestBean> data) {
		// Replaces the list reference only; BaseAdapter redraws only after notifyDataSetChanged is
		// called.
		this.data = data;
	}
	

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		QuestViewHolder questHolder = null;
		TopicViewHolder topicHolder = null;
		// A view is reused only when it carries holders under both layout keys. Otherwise a fresh
		// row is inflated for the current type, and only that type's holder gets its views filled
		// in.
		if (convertView != null && convertView.getTag(R.layout.quest_item)!= null
				&& convertView.getTag(R.layout.topic_main_layout_item) != null) {
			if (type == 3) {
				questHolder = (QuestViewHolder) convertView.getTag(R.layout.quest_item);
			} else {
				topicHolder = (TopicViewHolder) convertView.getTag(R.layout.topic_main_layout_item);
			}
		} else {
			questHolder = new QuestViewHolder();
			topicHolder = new TopicViewHolder();
			if (type == 3) {
				convertView = inflater.inflate(R.layout.quest_item, null);
				questHolder.quest_name = (TextView) convertView.findViewById(R.id.quest_name);
				questHolder.quest_time = (TextView) convertView.findViewById(R.id.quest_time);
				questHolder.quest_qName = (TextView) convertView.findViewById(R.id.quest_qName);
				questHolder.quest_eName = (TextView) convertView.findViewById(R.id.quest_eName);
				questHolder.quest_unMsg = (TextView) convertView.findViewById(R.id.unread_msg);
				convertView.setTag(R.layout.quest_item, questHolder);
			} else {
				convertView = inflater.inflate(R.layout.topic_main_layout_item, null);
				topicHolder.tvTopicName = (TextView) convertView.findViewById(R.id.tvTopicName_topic);
				topicHolder.tvCreateUser = (TextView) convertView.findViewById(R.id.tvCreateUser_topic);
				topicHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime_topic);
				topicHolder.tvTopicScore = (TextView) convertView.findViewById(R.id.tv_topic_score);
				topicHolder.tv_unMsg = (TextView) convertView.findViewById(R.id.unread_msg);
				topicHolder.ivHead = (CustomShapeImageView) convertView.findViewById(R.id.personal_icon_emda);
				convertView.setTag(R.layout.topic_main_layout_item, topicHolder);
			}
			
		}
		
		if (type == 3) {
			// The title goes through StrDecodeAndEncod.decode before display, while the date and
			// names are shown as stored behind fixed prefixes.
			TopicQuestBean quest = data.get(position).getQbean();
			
			questHolder.quest_name.setText(StrDecodeAndEncod.decode(quest.getQuestion_title()));
			questHolder.quest_time.setText(quest.getCreate_date());
			questHolder.quest_qName.setText("提问："+quest.getQuestioner_name());
			questHolder.quest_eName.setText("解决："+quest.getExperts_name());
			
			// A null count means zero, and a string that is not an integer makes Integer.valueOf
			// throw NumberFormatException. Counts are capped for display, so "150" shows as "99".
			// A count of zero or less sets the text "0" and hides the badge with INVISIBLE, so the
			// row keeps its layout space.
			String unreadmsgcount = quest.getUnreadmsgcount();
			int uCount = 0;
			if (unreadmsgcount != null) {
				uCount = Integer.valueOf(unreadmsgcount);
			}
			if (uCount >0) {
				if (uCount > 99) {
					uCount = 99;
				}
				questHolder.quest_unMsg.setText(""+uCount);
				questHolder.quest_unMsg.setVisibility(View.VISIBLE);
			} else {
				questHolder.quest_unMsg.setText("0");
				questHolder.quest_unMsg.setVisibility(View.INVISIBLE);
			}
		} else {
			TopicBean topicbean = data.get(position).gettBean();
			topicHolder.tvTopicName.setText(StrDecodeAndEncod.decode(topicbean.getTopic_name()));
			topicHolder.tvCreateUser.setText(topicbean.getCreate_name());
			topicHolder.tvTime.setText(topicbean.getCreate_date());			
			
			String unreadmsgcount = topicbean.getUnreadmessagecount();
			int uCount = 0;
			if (unreadmsgcount != null) {
				uCount = Integer.valueOf(unreadmsgcount);
			}
			if (uCount >0) {
				if (uCount > 99) {
					uCount = 99;
				}
				topicHolder.tv_unMsg.setText(""+uCount);
				topicHolder.tv_unMsg.setVisibility(View.VISIBLE);
			} else {
				topicHolder.tv_unMsg.setText("0");
				topicHolder.tv_unMsg.setVisibility(View.INVISIBLE);
			}
			// Status "2.0" with a score other than "0.00" shows the fixed label, and status "1.0"
			// with such a score shows the score text itself. Anything else hides the label. Both
			// strings must be non-null, since equals is called on them.
			if (topicbean.getRewardstatus().equals("2.0") && !topicbean.getRewardscore().equals("0.00")) {
				topicHolder.tvTopicScore.setVisibility(View.VISIBLE);
				topicHolder.tvTopicScore.setText("已悬赏");
			} else if (topicbean.getRewardstatus().equals("1.0") && !topicbean.getRewardscore().equals("0.00")){
				topicHolder.tvTopicScore.setVisibility(View.VISIBLE);
				topicHolder.tvTopicScore.setText(topicbean.getRewardscore());
			} else{
				topicHolder.tvTopicScore.setVisibility(View.INVISIBLE);
			}
			String headicon;
			// When the logged-in user created the topic and the topic carries no icon, the icon
			// cached in AppContext.own is used. A missing icon or "h_noavatar2.gif" then falls
			// back to "72".
			if(topicbean.getCreate_uid().equals(AppContext.appContext.getLoginUser().getUserEternalId())&&topicbean.getHeadicon()==null){
				 headicon = AppContext.own.getHead_icon();
			}else{
				 headicon = topicbean.getHeadicon();				
			}
			if(headicon==null||headicon.equalsIgnoreCase("h_noavatar2.gif")){
				headicon = "72";
			}
			// The icon name kept in the view tag lets a recycled row skip reloading an image it
			// already shows.
			if (!headicon.equals(topicHolder.ivHead.getTag())) {
				AppContext.setHeadImage(topicHolder.ivHead,headicon, context);
				topicHolder.ivHead.setTag(headicon);
			}
		}
		return convertView;
	}

	static class QuestViewHolder {
		TextView quest_name;
		TextView quest_time;
		TextView quest_qName;
		TextView quest_eName;
		TextView quest_unMsg;
	}
	
	static class TopicViewHolder {
		TextView tvTopicName;
		TextView tvCreateUser;
		TextView tvTime;
		TextView tvTopicScore;
		TextView tvTopicreward;
		TextView tv_unMsg;
		CustomShapeImageView ivHead;

	}
	

}
