/*
 * Shows one chat room's orders as swipeable tabs of list fragments. The "type" extra picks the tab
 * set: "1" gives four tabs and "0" gives six. onCreate binds the header and pager views first,
 * then init reads the extras, builds one fragment per title and hands them to the adapter, which
 * the ViewPager shows and the TabPageIndicator labels. A header button opens a popup that leads to
 * the search screen or the add screen. Results coming back are passed to every fragment or trigger
 * a page rebuild. Saved instance state carries the app-wide session fields along with this
 * screen's own two, and restoring them also asks the shared client to reconnect.
 */
package com.calnolia.zzchatroom.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.bean.OsUserInfo;
import com.calnolia.zzchatroom.bean.OwnInfo;
import com.calnolia.zzchatroom.bean.ResponLogin;
import com.calnolia.zzchatroom.fragment.EverythingWithoutFragment;
import com.calnolia.zzchatroom.tran.MessageEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EverythingWithoutActivity extends BaseActivity implements OnClickListener, OnPageChangeListener {
    private TabPageIndicator indicator;// 页卡标题指示器
    private ViewPager pager;// 页卡内容
    private String[] title;
    /**
     * The adapter is given this same list object, so instantiateItem's replacements land here too,
     * and onActivityResult walks these entries.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();

    private LinearLayout head_view;
    private TextView head_text_title, head_text_num, btn;
    private AppContext appContext;
    private String type;
    private ChatMsgInfo chatMsgInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_everything_without);
        findViewById();
        init();
    }

    @Override
    public void onEventMainThread(MessageEvent msg) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key written here must match the key and cast used in onRestoreInstanceState; most
        // values are static AppContext fields rather than this activity's own.
        outState.putSerializable("user", appContext.getLoginUser());
        outState.putString("pageId", appContext.pageId);
        outState.putBoolean("isTourist", AppContext.isTourist);
        outState.putInt("classify", appContext.classify);
        outState.putInt("serverIntervel", appContext.getServerIntervel());
        outState.putInt("statusIntervel", appContext.getStatusIntervel());
        outState.putSerializable("cocChatBack", (Serializable) AppContext.cocChatBack);
        outState.putSerializable("cocDwBack", (Serializable) AppContext.cocDwBack);
        outState.putSerializable("cumMap", AppContext.cumMap);
        outState.putSerializable("coc", (Serializable) AppContext.coc);
        outState.putString("cqv", AppContext.cqv);
        outState.putSerializable("os", AppContext.os);
        outState.putString("ov", AppContext.ov);
        outState.putSerializable("cl", (Serializable) AppContext.cl);
        outState.putString("cvMajor", AppContext.cvMajor);
        outState.putString("SiMaxSid", AppContext.SiMaxSid);
        outState.putString("maxMessageSid", AppContext.maxMessageSid);
        outState.putSerializable("own", AppContext.own);
        outState.putString("type", type);
        outState.putSerializable("chatMsgInfo", chatMsgInfo);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Mirrors onSaveInstanceState key by key; an absent key comes back as null, 0 or false by
        // Bundle defaults. initConnect runs only after every field is put back.
        appContext.setUser((ResponLogin) savedInstanceState.getSerializable("user"));
        appContext.pageId = savedInstanceState.getString("pageId");
        AppContext.isTourist = savedInstanceState.getBoolean("isTourist");
        appContext.classify = savedInstanceState.getInt("classify");
        appContext.setServerIntervel(savedInstanceState.getInt("serverIntervel"));
        appContext.setStatusIntervel(savedInstanceState.getInt("statusIntervel"));
        AppContext.cocChatBack = (List) savedInstanceState.getSerializable("cocChatBack");
        AppContext.cocDwBack = (List) savedInstanceState.getSerializable("cocDwBack");
        AppContext.cumMap = (ArrayList) savedInstanceState.getSerializable("cumMap");
        AppContext.coc = (List) savedInstanceState.getSerializable("coc");
        AppContext.cqv = savedInstanceState.getString("cqv");
        AppContext.os = (OsUserInfo) savedInstanceState.getSerializable("os");
        AppContext.ov = savedInstanceState.getString("ov");
        AppContext.cl = (List) savedInstanceState.getSerializable("cl");
        AppContext.cvMajor = savedInstanceState.getString("cvMajor");
        AppContext.SiMaxSid = savedInstanceState.getString("SiMaxSid");
        AppContext.maxMessageSid = savedInstanceState.getString("maxMessageSid");
        AppContext.own = (OwnInfo) savedInstanceState.getSerializable("own");
        type = savedInstanceState.getString("type");
        chatMsgInfo = (ChatMsgInfo) savedInstanceState.getSerializable("chatMsgInfo");
        initConnect();
    }

    /**
     * Acts only when no proxy-server lookup is flagged, the client is not started and sClient
     * exists; then it turns on reconnecting and calls initConnect(1), otherwise it does nothing.
     */
    private void initConnect() {
        if (!AppContext.isGetProxyServerUtil) {
            if (!AppContext.appContext.isClientStart()) {
                if (AppContext.sClient != null) {
                    AppContext.sClient.setReconnect(true);
                    AppContext.sClient.initConnect(1);
                }
            }
        }
    }

    private void init() {
        appContext = (AppContext) getApplication();
        Bundle bundle = getIntent().getExtras();
        // The room is read under the lowercase key "chatmsginfo", the same key used when this
        // screen starts the search activity.
        type = bundle.getString("type");
        chatMsgInfo = (ChatMsgInfo) bundle.getSerializable("chatmsginfo");
        head_text_title.setTextSize(18f);
        // "1" titles the header as the room's recent orders with four tabs; "0" titles it as the
        // user's own orders and adds two more tabs.
        if ("1".equals(type)) {
            head_text_title.setText("【" + chatMsgInfo.getName() + "】近期挂单");
            title = new String[]{"未结", "已结", "昨日", "前天"};
        } else if ("0".equals(type)) {
            head_text_title.setText("【" + chatMsgInfo.getName() + "】我的挂单");
            title = new String[]{"未结", "已结", "昨日", "前天", "推荐", "收藏"};
        }
        // Fragments are created in title order, so pager position i always pairs with title[i];
        // each gets its title, the type and the room.
        for (String aTitle : title) {
            fragments.add(EverythingWithoutFragment.newInstance(aTitle, type, chatMsgInfo));
        }
        adapter = new TabPageIndicatorAdapter(getFragmentManager(), fragments);
        pager.setAdapter(adapter);
        // The indicator builds its tabs from the pager's adapter, so the adapter is set first. The
        // listener is registered on the indicator, which passes page events on, so onPageSelected
        // still fires.
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(this);
    }

    /**
     * Must run before init, which writes to head_text_title and wires pager and indicator.
     * head_text_num is reused as a "返回" back button and right_left_text opens the popup.
     */
    private void findViewById() {
        pager = (ViewPager) findViewById(R.id.pager);
        indicator = (TabPageIndicator) findViewById(R.id.indicator);
        head_view = (LinearLayout) findViewById(R.id.head_view);
        head_view.setVisibility(View.VISIBLE);
        head_text_title = (TextView) findViewById(R.id.head_text_title);
        btn = (TextView) findViewById(R.id.right_left_text);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(this);
        head_text_num = (TextView) findViewById(R.id.head_text_num);
        head_text_num.setVisibility(View.VISIBLE);
        head_text_num.setText("返回");
        head_text_num.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_text_num:
                finish();
                break;
            case R.id.right_left_text:
                showPopuwind();
                break;
            default:
                break;
        }

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Index of the last selected page, starting at 0 for the first tab.
     */
    private int currentTabId = 0;

    @Override
    public void onPageSelected(int arg0) {
        currentTabId = arg0;
    }

    class TabPageIndicatorAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;
        /**
         * Countdown set by notifyDataSetChanged: the next mChildCount calls to getItemPosition
         * return POSITION_NONE so the pager drops and rebuilds those pages. With 4 tabs, a refresh
         * sets it to 4, the first four calls answer NONE and later calls fall back to the default.
         */
        private int mChildCount = 0;

        /**
         * Leaves the list null; init uses the two-argument form.
         */
        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        TabPageIndicatorAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Keeps the list pointing at the fragment the pager really shows, including one
            // the FragmentManager restored after recreation.
            Fragment f = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, f);
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // With one title per fragment, position % length equals position; for six tabs,
            // position 5 gives title[5].
            return title[position % title.length];
        }

        @Override
        public int getCount() {
            // Tab count follows the list, which init fills with one fragment per title.
            return fragments.size();
        }

        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

    }

    private FragmentPagerAdapter adapter;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 equals Activity.RESULT_CANCELED; such results go to each non-null fragment, each cast
        // to EverythingWithoutFragment. Result 1 only rebuilds the pages.
        if (resultCode == 0) {
            for(Fragment f: fragments){
                if(f!=null){
                    EverythingWithoutFragment fragment=(EverythingWithoutFragment)f;
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (resultCode == 1) {
            adapter.notifyDataSetChanged();
        }
        // Request 9 rebuilds pages whatever the result, so a result of 1 on request 9 calls
        // notifyDataSetChanged twice.
        if (requestCode == 9) {
            adapter.notifyDataSetChanged();
        }
    }

    private void showPopuwind() {
        View view = LayoutInflater.from(this).inflate(R.layout.popwin_everythingwithout,
                null);
        TextView seach_menu = (TextView) view.findViewById(R.id.seach_menu);
        TextView add_menu = (TextView) view.findViewById(R.id.add_menu);
        final PopupWindow pop = new PopupWindow(this);
        //去掉popuwindow 边框
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setWidth(LayoutParams.WRAP_CONTENT);
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        // Outside touches plus focus let a tap elsewhere or the back key close the popup.
        pop.setOutsideTouchable(true);
        pop.setAnimationStyle(R.style.PopupAnimation_clean);
        pop.setFocusable(true);
        pop.setContentView(view);
        //获取btn的底部坐标
        int y = (int) (btn.getBottom() * 1.5 + 5);
        int x = (int) (this.getWindowManager().getDefaultDisplay().getWidth() * 0.95);
        pop.showAtLocation((View) findViewById(R.id.fragment_main),
                Gravity.LEFT | Gravity.TOP, x, y);
        seach_menu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same type and room under the keys EverythingWithoutSeachActivity
                // reads; no result is requested.
                Intent intent = new Intent(EverythingWithoutActivity.this, EverythingWithoutSeachActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("type", type);
                bundle.putSerializable("chatmsginfo", chatMsgInfo);
                intent.putExtras(bundle);
                startActivity(intent);
                pop.dismiss();
            }
        });
        add_menu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add screen gets the room under "chatroomInfo" and request code 1; its result
                // comes back through onActivityResult above.
                Intent intent = new Intent(EverythingWithoutActivity.this, EveryAddActivity.class);
                intent.putExtra("chatroomInfo", chatMsgInfo);
                startActivityForResult(intent, 1);
                pop.dismiss();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground: it clears the in-chat flag and broadcasts action
        // "intervel" with extra "intervel_server".
        AppContext.isInChat = false;
        Intent broadCast = new Intent();
        broadCast.setAction("intervel");
        broadCast.putExtra("intervel", "intervel_server");
        sendBroadcast(broadCast);
    }
}
