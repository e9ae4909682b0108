/*
 * Feeds an expandable friend list: each group is a FriendGroupBean, and its children are the
 * FriendBean list stored in the map under that group's sid. Group rows show the unescaped group
 * name, an online/total count and an expand indicator. Child rows show name, last message, device
 * icon, head image, online state and a divider. Every child lookup goes group position, then sid,
 * then map, then child position, so the map must hold a list for every group sid. Tapping a head
 * image opens FriendDetailActivity for that friend.
 */
package com.calnolia.zzchatroom.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.FriendDetailActivity;
import com.calnolia.zzchatroom.bean.FriendBean;
import com.calnolia.zzchatroom.bean.FriendGroupBean;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FriendsAdapter extends BaseExpandableListAdapter {
    private LayoutInflater groupLayout;
    private LayoutInflater childLayout;
    private Context context;
    List<FriendGroupBean> mGroupList;
    /**
     * Keyed by group sid; getChildrenCount and getChild both index into the list stored under the
     * sid of the group at the given position.
     */
    private HashMap<String, List<FriendBean>> mHashMap = null;
    /**
     * Index 0 is used when the PC flag is set, with or without mobile, and index 1 when only the
     * mobile flag is set.
     */
    private int[] deviceType = {R.drawable.computer, R.drawable.phone};

    public FriendsAdapter(List<FriendGroupBean> groupList, Context context, HashMap<String, List<FriendBean>> hashMap) {
        mGroupList = groupList;
        mHashMap = hashMap;
        this.context = context;
        this.groupLayout = LayoutInflater.from(context);
        this.childLayout = LayoutInflater.from(context);
    }

    /**
     * 修改分组数据源
     *
     */
    public void setListDate(List<FriendGroupBean> list) {
        // Replaces only the group list; the sid-to-friends map is not touched, so each new group's
        // sid must already have an entry.
        this.mGroupList = list;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Looks up the group's sid, then returns the friend at childPosition in that sid's list.
        String sid = mGroupList.get(groupPosition).getSid();
        return mHashMap.get(sid).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of the list stored under this group's sid.
        return mHashMap.get(mGroupList.get(groupPosition).getSid()).size();
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder = null;
        // Reuse depends only on convertView being non-null; reused views are assumed to carry a
        // ChildViewHolder tag.
        if (convertView == null) {
            convertView = childLayout.inflate(R.layout.friend_child_item, null);
            childViewHolder = new ChildViewHolder();
            childViewHolder.customShapeImageView = (CustomShapeImageView) convertView.findViewById(R.id.head);
            childViewHolder.icon_off_online = (ImageView) convertView.findViewById(R.id.icon_off_online);
            childViewHolder.tvNickName = (TextView) convertView.findViewById(R.id.nickName);
            childViewHolder.tvNetType = (ImageView) convertView.findViewById(R.id.iv_network);
            childViewHolder.tvSign = (TextView) convertView.findViewById(R.id.qianming);
            childViewHolder.tvIsOnline = (TextView) convertView.findViewById(R.id.tv_is_online);
            childViewHolder.view = convertView.findViewById(R.id.view_line);

            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }
        FriendBean friendBean = null;
        String sid = mGroupList.get(groupPosition).getSid();
        List<FriendBean> list_friend = mHashMap.get(sid);
        // A child position outside the list leaves friendBean null, so the row skips all content
        // binding and only the divider is updated.
        try {
            friendBean = list_friend.get(childPosition);
        } catch (Exception e) {
        }
        if (friendBean != null) {
            // A null username leaves the name text from the recycled view.
            if (friendBean.getUsername() != null) {
                // A blank username falls back to nickname; both are unescaped from HTML entities,
                // with &amp; last so "&amp;lt;" becomes "&lt;" rather than "<".
                if (friendBean.getUsername().trim().equals("")) {
                    childViewHolder.tvNickName.setText(friendBean.getNickname().replace("&lt;", "<").replace("&quot;", "\"").replace("&gt;", ">")
                            .replace("&#39;", "\'").replace("&apos;", "\'").replace("&amp;", "&"));
                } else {
                    childViewHolder.tvNickName.setText(friendBean.getUsername().replace("&lt;", "<").replace("&quot;", "\"").replace("&gt;",
                            ">").replace("&#39;", "\'").replace("&apos;", "\'").replace("&amp;", "&"));
                }
            }
            if (friendBean.getLastChatMessage() != null) {
                childViewHolder.tvSign.setText(friendBean.getLastChatMessage());
            } else {
                childViewHolder.tvSign.setText("");
            }

            String isonmobile = friendBean.getIsonmobile();
            String isonpc = friendBean.getIsonpc();
            // The network icon is only shown when both flags are non-null and at least one of
            // them is "1".
            childViewHolder.tvNetType.setVisibility(View.GONE);
            if (isonmobile != null && isonpc != null && (isonpc.equalsIgnoreCase("1") || isonmobile.equalsIgnoreCase("1"))) {
                childViewHolder.tvNetType.setVisibility(View.VISIBLE);
                if (isonpc.equalsIgnoreCase("1") && isonmobile.equalsIgnoreCase("1")) {
                    // 两端操作
                    childViewHolder.tvNetType.setBackgroundResource(deviceType[0]);
                } else if (isonmobile.equalsIgnoreCase("1")) {
                    // 手机端
                    childViewHolder.tvNetType.setBackgroundResource(deviceType[1]);
                } else if (isonpc.equalsIgnoreCase("1")) {
                    // 电脑端
                    childViewHolder.tvNetType.setBackgroundResource(deviceType[0]);
                }
            }
            // "72" is the key passed to setHeadImage when the friend has no head icon.
            String iconUrl = "72";
            if (friendBean.getHeadicon() != null && !friendBean.getHeadicon().equals("")) {
                iconUrl = friendBean.getHeadicon();
            }

            // The image view's tag records the icon key last loaded into it, so a recycled row
            // showing the same icon is not reloaded.
            if (!(iconUrl.equals(childViewHolder.customShapeImageView.getTag()))) {
                AppContext.setHeadImage(childViewHolder.customShapeImageView, iconUrl, context);
                childViewHolder.customShapeImageView.setTag(iconUrl);
            }

            //根据uid过滤自己添加的那个
            Pattern p = Pattern.compile("[a-zA-Z]");
            // Takes only the first character of the uid and tests it against a single ASCII
            // letter; the matcher is captured by the click listener below.
            final Matcher m = p.matcher(friendBean.getUid().substring(0, 1));

            // The listener re-reads the friend from the map at click time using the captured group
            // and child positions, so it uses the data present then, not the bean bound here.
            childViewHolder.customShapeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!m.matches()) {// 如果uid开头不是字母则跳转
                        // 头像点击事件
                        Intent intentDetail = new Intent(context, FriendDetailActivity.class);
                        String sid = mGroupList.get(groupPosition).getSid();
                        FriendBean fb = mHashMap.get(sid).get(childPosition);
                        intentDetail.putExtra("friendId", fb.getUid());
                        intentDetail.putExtra("friendname", fb.getNickname());
                        context.startActivity(intentDetail);
                    }
                }
            });

            // Only "0" counts as offline: the offline icon and leave-a-message label are shown;
            // any other value shows the online label.
            if (friendBean.getIsonline().equals("0")) { //当前离线
                childViewHolder.icon_off_online.setVisibility(View.VISIBLE);
                childViewHolder.tvIsOnline.setText("[离线请留言]");
            } else {
                childViewHolder.icon_off_online.setVisibility(View.GONE);
                childViewHolder.tvIsOnline.setText("在线");

            }
        }
        // The divider is hidden under the last child of a group, e.g. with 3 friends only
        // childPosition 2 hides it.
        if (childPosition == list_friend.size() - 1) {
            childViewHolder.view.setVisibility(View.INVISIBLE);
        } else {
            childViewHolder.view.setVisibility(View.VISIBLE);
        }
        return convertView;
    }


    @Override
    public Object getGroup(int groupPosition) {
        // Returns the position itself rather than the FriendGroupBean.
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return mGroupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder = null;

        if (convertView == null) {
            convertView = groupLayout.inflate(R.layout.friend_group_item, null);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.groupName = (TextView) convertView.findViewById(R.id.group_text);
            groupViewHolder.groupCount = (TextView) convertView.findViewById(R.id.group_count);
            groupViewHolder.indicatorView = (ImageView) convertView.findViewById(R.id.iv_image);

            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        FriendGroupBean friendGroupBean = mGroupList.get(groupPosition);

        // Same entity unescaping as child names, with &amp; replaced last.
        groupViewHolder.groupName.setText(friendGroupBean.getName().replace("&lt;", "<").replace("&quot;", "\"").replace("&gt;", ">")
                .replace("&#39;", "\'").replace("&apos;", "\'").replace("&amp;", "&"));

        // Shown as online count over total, e.g. 2 online of 5 gives "2/5".
        groupViewHolder.groupCount.setText(friendGroupBean.getOnline_count() + "/" + friendGroupBean.getCount());

        // ddu2 is shown while the group is expanded and ddu while it is collapsed.
        if (isExpanded) {
            groupViewHolder.indicatorView.setBackgroundResource(R.drawable.ddu2);
        } else {
            groupViewHolder.indicatorView.setBackgroundResource(R.drawable.ddu);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static class GroupViewHolder {
        public TextView groupName;
        public TextView groupCount;
        public ImageView indicatorView;
    }

    private static class ChildViewHolder {
        public CustomShapeImageView customShapeImageView;
        public TextView tvNickName;
        public TextView tvSign;
        public ImageView tvNetType;
        public TextView tvIsOnline;
        public View view;
        private ImageView icon_off_online;

    }
}
