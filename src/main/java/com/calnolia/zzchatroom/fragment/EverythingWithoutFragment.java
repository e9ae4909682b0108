/*
 * Shows one tab of a chat room's question list (unresolved, resolved, yesterday, day before,
 * search, recommended or favourites) as a paged ListView inside a SmartRefreshLayout. Each load
 * sets mCurrentPage, arms a five-second LOAD_FAIL timeout on myHandler and calls requestData,
 * which sends an encrypted XML request through AppContext.sClient on the thread pool. Replies come
 * back through EventBus into getMessage, which keeps only the reply whose signParent matches the
 * latest request's flagStr and posts it as REFRESH_COMPLETE. The handler then cancels the timeout,
 * and executeOnLoadFinish replaces or appends rows depending on the refresh layout's state. The
 * search tab saves its last keyword and search field per room and user in the local database and
 * restores them on start.
 */
package com.calnolia.zzchatroom.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.EverythingChatActivity;
import com.calnolia.zzchatroom.adapter.EverythingWithoutListAdapter;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.bean.ChatParseMsgInfo;
import com.calnolia.zzchatroom.bean.EverySeachSaveInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutSendInfo;
import com.calnolia.zzchatroom.bean.EverythingWithoutToInfo;
import com.calnolia.zzchatroom.bean.OsUserInfo;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EmojiFilter;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.view.EverythingWithoutControlDia;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EverythingWithoutFragment extends Fragment {
    private static final String TYPE_STR = "TYPE_STR";
    private static final String TYPE = "TYPE";
    private static final String CHATMSGINFO = "CHATMSGINFO";
    /**
     * Search field codes: one is sent as searchtype and saved as the search type, and title is the
     * default.
     */
    private static final String SEACH_TITLE = "title";
    private static final String SEACH_CREATENAME = "createname";
    private static final String SEACH_CONTENT = "content";

    private ListView listview;
    private SmartRefreshLayout refreshLayout;
    private LinearLayout progressbar;
    private String typeStr;
    private String type;
    private AppContext appContext;
    private View view;
    private ChatMsgInfo chatMsgInfo;
    private EverythingWithoutControlDia dialog;
    /**
     * Shared with the long-press dialog, which receives this pool in its constructor.
     */
    protected ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    private EverythingWithoutListAdapter mAdapter;
    /**
     * One-based page index sent as pageindex: load-more raises it, refresh and a new search reset
     * it to 1, and a failed load-more lowers it again.
     */
    private int mCurrentPage = 1;
    private TextView seach_back;
    private RadioGroup radiogroup_seach;
    private LinearLayout seach_layout;
    private RadioButton radiogbutton_creater;
    private RadioButton radiogbutton_content;
    private RadioButton radiogbutton_title;
    private EditText et_keywords;
    /**
     * Always one of the three search codes, kept in step by the radio group listener.
     */
    private String checkedIdStr=SEACH_TITLE;
    /**
     * Trimmed editor text, so a keyword made only of spaces counts as empty.
     */
    private String keywordsStr="";
    /**
     * Signature of the most recent request. Each request overwrites it, so replies to earlier
     * requests no longer match in getMessage.
     */
    private String flagStr;

    /**
     * param1 becomes typeStr, the tab label that picks seltabtype and the search behaviour; param2
     * is sent as isall. onCreateView reads these arguments without a null check, so the fragment
     * has to be built here.
     */
    public static EverythingWithoutFragment newInstance(String param1, String param2, ChatMsgInfo chatMsgInfo) {
        EverythingWithoutFragment fragment = new EverythingWithoutFragment();
        Bundle args = new Bundle();
        args.putString(TYPE_STR, param1);
        args.putString(TYPE, param2);
        args.putSerializable(CHATMSGINFO, chatMsgInfo);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_everything_without, container, false);
        // Paired with the unregister in onDestroyView, so replies are only handled while the view
        // exists.
        EventBus.getDefault().register(this);
        appContext = (AppContext) getActivity().getApplicationContext();
        Bundle bundle = getArguments();
        typeStr = bundle.getString("TYPE_STR");
        type = bundle.getString("TYPE");
        chatMsgInfo = (ChatMsgInfo) bundle.getSerializable(CHATMSGINFO);
        // Views must be found before the listeners are attached and before init uses them.
        findViewById();
        setListent();
        init();
        return view;
    }


    private void setListent() {
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // The page is raised before the request so that the next page is asked for;
                // executeOnLoadFail lowers it again if the timeout fires while still loading.
                mCurrentPage++;
                // If no matching reply cancels this message within five seconds, executeOnLoadFail
                // runs.
                myHandler.sendEmptyMessageDelayed(LOAD_FAIL, 5 * 1000);
                requestData();
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if ("搜索".equals(typeStr)) {
                    hideKeyboard();
                }
                if (progressbar != null && progressbar.getVisibility() == View.VISIBLE) {
                    progressbar.setVisibility(View.GONE);
                }
                // Resets to page 1; because the layout is in the Refreshing state,
                // executeOnLoadFinish will replace the rows rather than append.
                listview.setSelection(0);
                mCurrentPage = 1;
                myHandler.sendEmptyMessageDelayed(LOAD_FAIL, 5 * 1000);
                requestData();
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A position outside the adapter's current list is ignored through the caught
                // IndexOutOfBoundsException.
                try {
                    if (AppContext.mDeviceModel.isNetworkConnected()) {
                        final EverythingWithoutInfo info = mAdapter.getData().get(position);
                        Intent intent = new Intent(getActivity(), EverythingChatActivity.class);
                        intent.putExtra("everyinfo", info);
                        getActivity().startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "请检查当前网络连接", Toast.LENGTH_SHORT).show();
                    }
                } catch (IndexOutOfBoundsException ex) {
                }
            }
        });


        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    if (AppContext.mDeviceModel.isNetworkConnected()) {
                        final EverythingWithoutInfo info = mAdapter.getData().get(position);
                        // Kept in a field so that getMessage and onActivityResult can forward
                        // server replies and a chosen username to the open dialog.
                        dialog = new EverythingWithoutControlDia(getActivity(), EverythingWithoutFragment.this, view, info, type, typeStr, cachedThreadPool, new EverythingWithoutControlDia.Callback() {
                            @Override
                            public void onSuccess() {
                                // Removes the row at the captured position. An emptied list sets
                                // noMoreData, which stops further load-more.
                                mAdapter.getData().remove(position);
                                if (mAdapter.getCount() == 0) {
                                    refreshLayout.setNoMoreData(true); //加载完成（是否还有新数据）
                                } else {
                                    refreshLayout.setNoMoreData(false); //加载完成（是否还有新数据）
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                        dialog.showLongDialog();
                    } else {
                        Toast.makeText(getActivity(), "请检查当前网络连接", Toast.LENGTH_SHORT).show();
                    }
                } catch (IndexOutOfBoundsException ex) {
                }
                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }
        });
    }


    private void init() {
        // Starts empty; executeOnLoadFinish later replaces or extends this list.
        mAdapter = new EverythingWithoutListAdapter(getActivity(),new ArrayList<EverythingWithoutInfo>());
        listview.setAdapter(mAdapter);
        // Armed even when the search tab sends nothing. If that timeout fires, executeOnLoadFail
        // finds no refresh or load state and a hidden progress bar, so it does nothing.
        myHandler.sendEmptyMessageDelayed(LOAD_FAIL, 5 * 1000);
        mCurrentPage = 1;//初始化为第一页
        // The search tab turns off pull-to-refresh and shows the search bar. It only requests data
        // when a search was saved earlier for this room and user.
        if ("搜索".equals(typeStr)) {
            progressbar.setVisibility(View.GONE);
            seach_layout.setVisibility(View.VISIBLE);

            radiogroup_seach.setVisibility(View.VISIBLE);
            refreshLayout.setEnableRefresh(false);
            try {
                // One record per room and user pair, because the save path updates an existing
                // match instead of adding a new one.
                EverySeachSaveInfo saveInfo=  AppContext.myDbUtils.findFirst(
                        Selector.from(EverySeachSaveInfo.class)
                                .where("chatroomid", "=", chatMsgInfo.getGuid())
                                .and("userid", "=", appContext.getLoginUser().getUserEternalId()));
                if (saveInfo!=null){
                    String seachStr=saveInfo.getSeachKeyword();
                    String seachType=saveInfo.getSeachType();
                    if (seachStr!=null){
                        et_keywords.setText(seachStr);
                        et_keywords.setSelection(et_keywords.getText().length());
                        keywordsStr=seachStr;
                    }
                    // A missing type falls back to title. setChecked fires the radio listener
                    // attached in findViewById, so checkedIdStr is set before requestData reads
                    // it.
                    if (seachType==null){seachType=SEACH_TITLE;}
                    switch (seachType) {
                        case SEACH_CREATENAME:
                            radiogbutton_creater.setChecked(true);
                            break;
                        case SEACH_CONTENT:
                            radiogbutton_content.setChecked(true);
                            break;
                        default:
                            radiogbutton_title.setChecked(true);
                            break;
                    }
                    // The visible progress bar sends the reply into the replace branch of
                    // executeOnLoadFinish.
                    progressbar.setVisibility(View.VISIBLE);
                    requestData();
                }

            } catch (DbException e) {
                e.printStackTrace();
            }
        } else {
            requestData();
        }
    }

    /**
     * 初始化控件
     */
    private void findViewById() {
        listview = (ListView) view.findViewById(R.id.bill_listview);
        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.swipe_refreshLayout);
        refreshLayout.setEnableFooterFollowWhenLoadFinished(true);
        progressbar = (LinearLayout) view.findViewById(R.id.progressbar);
        seach_layout = (LinearLayout) view.findViewById(R.id.seach_layout);

        radiogroup_seach = (RadioGroup) view.findViewById(R.id.radiogroup_seach);
        radiogbutton_creater = (RadioButton) view.findViewById(R.id.radiogbutton_creater);
        radiogbutton_content = (RadioButton) view.findViewById(R.id.radiogbutton_content);

        radiogbutton_title = (RadioButton) view.findViewById(R.id.radiogbutton_title);
        et_keywords = (EditText) view.findViewById(R.id.et_keywords);
        seach_back = (TextView) view.findViewById(R.id.seach_back);
        // Back closes the whole hosting activity.
        seach_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        et_keywords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps keywordsStr current so that the editor action and the background request
                // read it without touching the view.
                keywordsStr=editable.toString().trim();
            }
        });

        et_keywords.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action counts as submit; an empty keyword only shows a toast and
                // sends nothing.
                if (keywordsStr.isEmpty()) {
                    Toast.makeText(getActivity(), "请输入关键字", Toast.LENGTH_SHORT).show();
                } else {
                    // A new search starts at page 1 and shows the progress bar, so the reply
                    // replaces the old results.
                    mCurrentPage = 1;
                    listview.setSelection(0);
                    hideKeyboard();
                    progressbar.setVisibility(View.VISIBLE);
                    myHandler.sendEmptyMessageDelayed(LOAD_FAIL, 5 * 1000);
                    requestData();

                    try {
                        // Saves the search after sending it, either updating the room and user
                        // record or creating one that also holds the room name. A database error
                        // is only printed, and the request already sent still stands.
                        EverySeachSaveInfo saveInfo=  AppContext.myDbUtils.findFirst(
                                Selector.from(EverySeachSaveInfo.class)
                                        .where("chatroomid", "=", chatMsgInfo.getGuid())
                                        .and("userid", "=", appContext.getLoginUser().getUserEternalId()));
                         if (saveInfo!=null){
                             saveInfo.setSeachType(checkedIdStr);
                             saveInfo.setSeachKeyword(keywordsStr);
                             AppContext.myDbUtils.update(saveInfo);
                         }else{
                             EverySeachSaveInfo info =new EverySeachSaveInfo();
                             info.setChatroomid(chatMsgInfo.getGuid());
                             info.setChatroomName(chatMsgInfo.getName());
                             info.setUserid(appContext.getLoginUser().getUserEternalId());
                             info.setSeachType(checkedIdStr);
                             info.setSeachKeyword(keywordsStr);
                             AppContext.myDbUtils.save(info);
                         }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }

                }
                // Consumes the action in every case, including the empty-keyword case.
                return true;
            }
        });


        radiogroup_seach.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id, including the title button, maps to the title search.
                if (checkedId == R.id.radiogbutton_creater) {
                    checkedIdStr = SEACH_CREATENAME;
                } else if (checkedId == R.id.radiogbutton_content) {
                    checkedIdStr = SEACH_CONTENT;
                } else {
                    checkedIdStr = SEACH_TITLE;
                }
            }
        });

    }


    /**
     * Public entry point for a full reload. It is ignored before the view and adapter exist, and
     * the visible progress bar makes the reply replace the list.
     */
    public void refresh() {
        if ((listview != null) && (mAdapter != null)) {
            mCurrentPage = 1;
            progressbar.setVisibility(View.VISIBLE);
            myHandler.sendEmptyMessageDelayed(LOAD_FAIL, 5 * 1000);
            requestData();
        }
    }


    private void requestData() {
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // If the client is not started or the network is down, LOAD_FAIL is posted at
                // once. The request below is still sent whenever sClient exists.
                if ((appContext.isClientStart() && AppContext.mDeviceModel.isNetworkConnected())) {

                } else {
                    myHandler.sendEmptyMessage(LOAD_FAIL);
                }

                if (AppContext.sClient != null) {
                    TranObject<String> o = new TranObject<>(3);
                    EverythingWithoutSendInfo msg = new EverythingWithoutSendInfo();
                    msg.setType("3");
                    msg.setVersion("150508");

                    // n lies between 10,000,000 and 109,999,999; for example, a random value of
                    // 0.5 gives 60,000,000, whose upper-cased MD5 hex becomes the 32-character
                    // flagStr.
                    int n = 10000000 + (int) (Math.random() * 100000000);
                    flagStr = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
                    msg.setSignCurrent(flagStr);
                    msg.setSignParent("");
                    msg.setMarkCurrent("ZZCHAT0001");

                    msg.setPageid(AppContext.pageId);
                    msg.setFuid(appContext.getLoginUser().getUserEternalId());
                    msg.setAct("getchatquestionlist");
                    msg.setDevicetype("3");
                    msg.setChatroomguid(chatMsgInfo.getGuid());
                    msg.setIsall(type);
                    // Page size is fixed at 10 rows.
                    msg.setPageindex("" + mCurrentPage);
                    msg.setPagesize("10");
                    msg.setSeltabtype(getSeltabtype());
                    // Keyword and search field are added only on the search tab, with emoji
                    // removed from the keyword first.
                    if ("搜索".equals(typeStr)) {
                        msg.setSearchtype(checkedIdStr);
                        msg.setKeywords(EmojiFilter.filterEmoji(keywordsStr));
                    }

                    // The request is serialised to XML, encrypted with the same mark and type,
                    // wrapped in a type 3 TranObject and handed to the socket client.
                    String str = EverythingWithoutSendInfo.writeXmlStr(msg);
                    String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
                    o.setObject(encryptStr);
                    AppContext.sClient.sendMsg(o);
                }
            }
        });
    }

    /**
     * Maps the tab label to the seltabtype code; for example, "已结" gives "1" and "收藏" gives "7".
     * "未结" and any unknown label both give "0".
     */
    private String getSeltabtype() {
        String type;
        if ("未结".equals(typeStr)) {
            type = "0";
        } else if ("已结".equals(typeStr)) {
            type = "1";
        } else if ("昨日".equals(typeStr)) {
            type = "2";
        } else if ("前天".equals(typeStr)) {
            type = "3";
        } else if ("搜索".equals(typeStr)) {
            type = "5";
        } else if ("推荐".equals(typeStr)) {
            type = "6";
        } else if ("收藏".equals(typeStr)) {
            type = "7";
        } else {
            type = "0";
        }
        return type;
    }

    /**
     * Only type 4 replies are handled. Each parsed reply goes to the open dialog first, then is
     * checked against this fragment's request signature, and then against the app-wide signature
     * that updates the shared os and ov values.
     */
    public void getMessage(TranObject msg) throws Exception {
        if (msg != null) {
            String str = (String) msg.getObject();
            // getBytes uses the platform default charset to feed the XML parser.
            InputStream inputStream = new ByteArrayInputStream(str.getBytes());
            switch (msg.getType()) {
                case 4:
                    ResponMessage message = ResponMessage.parseXml(inputStream);
                    if (message != null) {
                        if (dialog != null) {
                            dialog.getMessage(message);
                        }

                        // Only the reply to the latest request matches here; a reply with no
                        // matching signature changes nothing in the list.
                        if (flagStr != null && flagStr.equals(message.getSignParent())) {
                            String msgStr = message.getMsgStr();
                            EverythingWithoutToInfo toInfo = JSON.parseObject(msgStr, EverythingWithoutToInfo.class);
                            if (toInfo != null) {
                                List<EverythingWithoutInfo> infos = new ArrayList<>();
                                EverythingWithoutInfo[] list = toInfo.getList();
                                // The array is copied into a mutable list because load-more later
                                // appends to the adapter's list. A null array throws; the error is
                                // printed in onEventMainThread, and the pending timeout then
                                // reports the failure.
                                Collections.addAll(infos, list);
                                // Going through myHandler sends the data down the same path that
                                // cancels the pending timeout.
                                Message.obtain(myHandler, REFRESH_COMPLETE, infos).sendToTarget();
                            }

                        }


                        // ov must be non-empty for anything to change. os "empty" keeps the
                        // current AppContext.os, empty or "null" clears it, and any other text is
                        // parsed as an OsUserInfo.
                        if (appContext.getSignCurrent() != null && appContext.getSignCurrent().equals(message.getSignParent())) {
                            String msgStr = message.getMsgStr();
                            try {
                                ChatParseMsgInfo chatParseMsgBean = JSON.parseObject(msgStr, ChatParseMsgInfo.class);
                                String os = chatParseMsgBean.getOs();
                                String ov = chatParseMsgBean.getOv();
                                if (ov != null && !ov.isEmpty()) {
                                    if (os != null && !os.isEmpty() && !os.equals("null")
                                            && !os.equals("empty")) {
                                        AppContext.os = JSON.parseObject(os, OsUserInfo.class);
                                    } else {
                                        if (!"empty".equals(os)) {
                                            AppContext.os = null;
                                        }
                                    }
                                    AppContext.ov = ov;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    break;
            }
        }
    }


    /**
     * Called by EventBus on the main thread because of this method name; a failure in getMessage
     * is printed and otherwise ignored.
     */
    public void onEventMainThread(MessageEvent msg) {
        if (msg.getObject() != null) {
            try {
                getMessage(msg.getObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }


    /**
     * The layout state chooses the merge. Refreshing replaces the rows. Loading appends them, or
     * ends load-more when the page is empty. Otherwise the rows replace the list only while the
     * progress bar is visible, and any other reply is dropped.
     */
    protected void executeOnLoadFinish(List<EverythingWithoutInfo> data) {
        if (data == null) {
            data = new ArrayList<>();
        }

        if (refreshLayout.getState() == RefreshState.Refreshing) {
            refreshLayout.finishRefresh();
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
        } else if (refreshLayout.getState() == RefreshState.Loading) {
            if (data.size() == 0) {
                refreshLayout.finishLoadMoreWithNoMoreData();//将不会再次触发加载更多事件
            } else {
                refreshLayout.finishLoadMore();
                mAdapter.getData().addAll(data);
                mAdapter.notifyDataSetChanged();
            }

        } else {
            if (progressbar.getVisibility() == View.VISIBLE) {
                progressbar.setVisibility(View.GONE);
                mAdapter.setData(data);
                mAdapter.notifyDataSetChanged();
            }
        }
        // An empty list turns load-more off, and any rows turn it back on, even after an earlier
        // no-more-data finish.
        if (mAdapter.getCount() == 0) {
            refreshLayout.setNoMoreData(true); //加载完成（是否还有新数据）
        } else {
            refreshLayout.setNoMoreData(false); //加载完成（是否还有新数据）
        }
    }

    /**
     * Message codes for myHandler; REFRESH_COMPLETE carries the item list in obj.
     */
    private static final int REFRESH_COMPLETE = 0;
    private static final int LOAD_FAIL = 2;

    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // Removes every pending timeout, including ones armed by earlier requests that
                    // are still queued.
                    myHandler.removeMessages(LOAD_FAIL);//停止加载失败任务
                    List<EverythingWithoutInfo> data = (List<EverythingWithoutInfo>) msg.obj;
                    executeOnLoadFinish(data);
                    break;
                case LOAD_FAIL:
                    myHandler.removeMessages(LOAD_FAIL);//停止加载失败任务
                    executeOnLoadFail();
                    break;
            }
        }
    };

    /**
     * A refresh or load-more is finished as failed, and the progress bar is hidden. For example,
     * if page 2 times out during load-more, mCurrentPage goes back to 1, so the next pull asks for
     * page 2 again.
     */
    private void executeOnLoadFail() {
        if (refreshLayout.getState() == RefreshState.Refreshing) {
            ToastUtil.showShort("刷新失败，请检查网络连接后重试");
            refreshLayout.finishRefresh(false);
        }
        if (refreshLayout.getState() == RefreshState.Loading) {
            mCurrentPage--;
            ToastUtil.showShort("加载失败，请检查网络连接后重试");
            refreshLayout.finishLoadMore(false);
        }
        if (progressbar.getVisibility() == View.VISIBLE) {
            ToastUtil.showShort("加载失败，请检查网络连接后重试");
            progressbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Only request code 0x11 with result 0x00 and a data intent passes the username extra
            // on to the open dialog.
            if (requestCode == 0x11 && resultCode == 0x00) {
                String username = data.getStringExtra("username");
                if (dialog != null) {
                    dialog.setUsername(username);
                }
            }
        }
    }

    private void hideKeyboard() {
        // Hides the soft keyboard using the window token of the view that currently has focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

}
