/*
 * Handles taps and long presses on a list of topics or questions. mAdapter, topicType and the
 * topic fields set here come from SwipeFragmentActivity. When topicType is 3, each row is read as
 * a TopicQuestBean; otherwise it is read as a TopicBean. A tap on a topic stores its identifiers
 * in the inherited fields, shows a cancelable loading dialog and calls getTopicDelete. A tap on a
 * question opens TopicQuestActivity. A long press on either kind opens an UpdateTopicPopupWindow
 * wired to itemsOnClick at the bottom centre of the screen.
 */
package com.calnolia.zzchatroom.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.TopicAndQuestAdapter;
import com.calnolia.zzchatroom.bean.TopicAndQuestBean;
import com.calnolia.zzchatroom.bean.TopicBean;
import com.calnolia.zzchatroom.bean.TopicQuestBean;
import com.calnolia.zzchatroom.topicrefresh.ListBaseAdapter;
import com.calnolia.zzchatroom.topicrefresh.SwipeFragmentActivity;
import com.calnolia.zzchatroom.util.DialogUtil;
import com.calnolia.zzchatroom.view.UpdateTopicPopupWindow;

public class TopicFragment extends SwipeFragmentActivity<TopicAndQuestBean> {

	@Override
	protected ListBaseAdapter<TopicAndQuestBean> getListAdapter() {
		// Rows are drawn by a TopicAndQuestAdapter built on the hosting activity.
		return new TopicAndQuestAdapter(getActivity());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
		TopicAndQuestBean taqb = mAdapter.getItem(position);
		if(taqb != null){
			if(topicType != 3){
				TopicBean tb = taqb.gettBean();
				sid = tb.getSid();
				guid = tb.getTopic_guid();
				// topic_chatroomguid receives the same topic guid as guid.
				topic_chatroomguid = tb.getTopic_guid();
				topic_state = tb.getRewardstatus();
				topic_type_guid = tb.getType_guid();
				pd = DialogUtil.createLoadingDialog(getActivity(),"加载数据中....");
				pd.setCancelable(true);
				pd.show();
				getTopicDelete(sid, guid,topic_type);
			}else {
				final TopicQuestBean tqb = taqb.getQbean();
				Intent intent=new Intent(getActivity(),TopicQuestActivity.class);
				// sendid and sendname always describe the current user's side of the question,
				// while receiveId and receiveName describe the other party. That party is the
				// expert when isquestioner equals "1" (ignoring case) and the questioner
				// otherwise. Title, sid and guid are passed the same way in both branches.
				if(tqb.getIsquestioner().equalsIgnoreCase("1")){//当前是提问者
					intent.putExtra("receiveName", tqb.getExperts_name());
					intent.putExtra("receiveId", tqb.getExperts_sid());
					intent.putExtra("sendid", tqb.getQuestioner_sid());
					intent.putExtra("sendname", tqb.getQuestioner_name());
					intent.putExtra("qname", tqb.getQuestion_title());
					intent.putExtra("qsid", tqb.getSid());
					intent.putExtra("qguid", tqb.getQuestion_guid());
				}
				else{//当前是回答者
					intent.putExtra("receiveName", tqb.getQuestioner_name());
					intent.putExtra("receiveId", tqb.getQuestioner_sid());
					intent.putExtra("sendid", tqb.getExperts_sid());
					intent.putExtra("sendname", tqb.getExperts_name());
					intent.putExtra("qname", tqb.getQuestion_title());
					intent.putExtra("qsid", tqb.getSid());
					intent.putExtra("qguid", tqb.getQuestion_guid());
				}
				// Started for a result with request code 0.
				startActivityForResult(intent, 0);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		//长点事件
		TopicAndQuestBean taqb = mAdapter.getItem(position);
		if(taqb != null){
			if(topicType != 3){
				TopicBean tb = taqb.gettBean();
				 sid = tb.getSid();
				String topic_name = tb.getTopic_name();
				guid = tb.getTopic_guid();
				topic_chatroomguid = tb.getTopic_guid();
				topic_state = tb.getRewardstatus();
				String topic_isdel = tb.getIscandelete();
				String topic_cruid = tb.getCreate_uid();
				View mView = getActivity().getLayoutInflater().inflate(R.layout.copy_topic_main_layout, null);
				// The topic menu receives the topic name, creator uid, deletable flag, current
				// user's id, topicType and type guid. The question branch below passes the
				// questioner sid as creator, "1" as the deletable flag and an empty type guid.
				menuWindow = new UpdateTopicPopupWindow(getActivity(), itemsOnClick, topic_name,topic_cruid,topic_isdel, appContext.user.getUserEternalId(),topicType, tb.getType_guid());
				menuWindow.setBackgroundDrawable(new BitmapDrawable());
				menuWindow.showAtLocation(mView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}else {
				beanQuest = taqb.getQbean();
				View mView = getActivity().getLayoutInflater().inflate(R.layout.copy_topic_main_layout, null);
				menuWindow = new UpdateTopicPopupWindow(getActivity(), itemsOnClick, beanQuest.getQuestion_title(),beanQuest.getQuestioner_sid(),"1", appContext.user.getUserEternalId(),topicType, "");
				menuWindow.setBackgroundDrawable(new BitmapDrawable());
				menuWindow.showAtLocation(mView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		}
		// True reports the long press as handled, also when the row has no item.
		return true;
	}
	
}
