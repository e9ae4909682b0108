/*
 * Shows a paged, searchable list of public topics, unread topics or the user's question-and-answer
 * records, and runs view, edit and delete actions on its rows. Each server call builds a request
 * with a fresh random signature, stores that signature in signCurrent, encrypts the request and
 * sends it through the shared client. Replies come back on the main thread through EventBus. They
 * are matched against that signature, routed by whichever request flag is set, and posted to
 * myHandler as a numbered message that updates the list, shows a toast or opens another screen. A
 * delayed message 19 acts as a five-second timeout for list loads and is cancelled when a list
 * reply is handled.
 */
package com.calnolia.zzchatroom.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.ChatAndTopicFragmentActivity;
import com.calnolia.zzchatroom.activity.TopicAddActivity;
import com.calnolia.zzchatroom.activity.TopicInfoActivityNew;
import com.calnolia.zzchatroom.activity.TopicQuestActivity;
import com.calnolia.zzchatroom.activity.TopicUpdateActivity;
import com.calnolia.zzchatroom.adapter.TopicAndQuestAdapter;
import com.calnolia.zzchatroom.adapter.TopicTypeAdapter;
import com.calnolia.zzchatroom.adapter.TopicTypeAdapter.CallBack;
import com.calnolia.zzchatroom.bean.BaseTopic;
import com.calnolia.zzchatroom.bean.CountryArea;
import com.calnolia.zzchatroom.bean.PublicBean;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.bean.RscrBean;
import com.calnolia.zzchatroom.bean.TopicAndQuestBean;
import com.calnolia.zzchatroom.bean.TopicBean;
import com.calnolia.zzchatroom.bean.TopicBeanRequest;
import com.calnolia.zzchatroom.bean.TopicInfoRequest;
import com.calnolia.zzchatroom.bean.TopicQuestBean;
import com.calnolia.zzchatroom.bean.TopicQuestPublic;
import com.calnolia.zzchatroom.bean.TopicQuestRequest;
import com.calnolia.zzchatroom.bean.UpdateTopicInfo;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.DensityUtil;
import com.calnolia.zzchatroom.util.EmojiFilter;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;
import com.calnolia.zzchatroom.util.StrDecodeAndEncod;
import com.calnolia.zzchatroom.util.ToastUtil;
import com.calnolia.zzchatroom.view.CustomDia;
import com.calnolia.zzchatroom.view.CustomDia.DiaType;
import com.calnolia.zzchatroom.view.UpdateTopicPopupWindow;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the three listener interfaces so that list taps, long presses and header clicks all
 * go through this class's own methods.
 */
public class TopicFragment extends Fragment implements OnItemClickListener,
		OnItemLongClickListener, OnClickListener {

	protected View view;
	/**
	 * One loading dialog is shared across the class. It is shown before type switches, filter
	 * picks and row taps, and closed by the handler cases or by executeOnLoadFinish and
	 * executeOnLoadFail.
	 */
	protected CustomDia progressDialog;
	protected ListView topicListView;

	// 消息列表
	protected TopicAndQuestAdapter mAdapter;
	protected EditText topicSeach;
	protected TextView tv1, tv2, tv3;
	protected TextView topiTypeSelec;
	protected LinearLayout topic_select_layout;
	protected TextView tv_name;
	protected ImageView iv_image;
	protected ImageView topicClean;
	protected PopupWindow popup;
	protected UpdateTopicPopupWindow menuWindow;
	protected LinearLayout add_layout;
	protected TextView btn_quest;
	/**
	 * Request code used by every startActivityForResult call here; onActivityResult reacts only to
	 * this code.
	 */
	public static final int ACTIVITY_FOR_TOPIC_DETAIL_RETURN = 0;
	/**
	 * Set in onActivityResult and consumed by the next page-0 request in getDataTopic, which then
	 * keeps the enlarged pagesize once instead of resetting it to 30.
	 */
	private boolean activityReturnFlag = false; // 是否从详情页返回list页面
	/**
	 * Row to scroll to after the next successful load, where -1 means none. It is taken from
	 * getFirstVisiblePosition before another screen opens, or set to 0 after opening the add
	 * screen, and executeOnLoadFinish resets it to -1 once used.
	 */
	private int itemPosition = -1;
	protected SharePreferenceUtil util;

	/**
	 * Runs the search requests from seachItemData off the main thread.
	 */
	protected ExecutorService cachedThreadPool = Executors
			.newCachedThreadPool();

	protected AppContext appContext;
	/**
	 * 1 selects the public topic list, 2 the unread topic list and 3 the question list, matching
	 * the act names chosen in getDataTopic.
	 */
	protected int topicType = 1;

	protected ArrayList<TopicAndQuestBean> topicAndQuest = new ArrayList<TopicAndQuestBean>();
	/**
	 * "4" while a topic list is shown and "5" for the question list. It is sent with the delete
	 * check and the detail screen, and getMessage uses it to decide which "deleted" code to post.
	 */
	protected String topic_type = "4";

	/**
	 * Set by checkTopicDelete so that getMessage parses the matching reply as a BaseTopic check
	 * result; handler case 3 clears it.
	 */
	protected boolean checkDelete = false; // 是否是 查检删除话题
	/**
	 * The three filter fields are sent with every topic list request. The type popup sets at most
	 * one of them away from "0": a category sid, isowntopic "1" or isreword_topic "1". Type
	 * switches and searches reset all three to "0".
	 */
	protected String topic_Type_sid = "0";
	protected String topic_Type_isowntopic = "0";
	protected String topic_Type_isreword_topic = "0";
	/**
	 * Index of the last requested page. onLoadMore increments it before sending, and
	 * executeOnLoadFail decrements it again if that load fails.
	 */
	protected int mCurrentPage = 0; // 当前页码
	/**
	 * Rows per request. It is normally 30, but is set to the loaded row count on return from
	 * another screen so that the following page-0 reload brings back the whole list.
	 */
	private int pagesize = 30; // 每页条数

	/**
	 * Set when Edit is picked from the long-press menu, so the delete-check reply leads to the
	 * edit flow instead of the detail screen. The cancel button of the edit dialog clears it.
	 */
	protected boolean isDele = false;
	/**
	 * Marks the pending reply as topic edit information, handled as case 5.
	 */
	protected boolean isUpdate = false;
	/**
	 * Marks the pending reply as a delete receipt, handled as case 6.
	 */
	protected boolean deleteTopic = false;
	/**
	 * Marks the pending reply as a question-edit result, handled as case 8.
	 */
	protected boolean questUpdate = false;
	/**
	 * Marks the pending reply as a question list (case 7). getMessage tests this flag first, so it
	 * takes precedence over every other flag.
	 */
	protected boolean questMsg = false;
	// 搜索标记
	protected boolean searchFlag = false;
	/**
	 * Sent as the search key by getDataTopic. It is set only when doSearchTopic accepts the input,
	 * and most header clicks clear it.
	 */
	private String keywords = "";
	/**
	 * Name last chosen in the type-filter popup.
	 */
	private String mSelectedTopic = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		appContext = (AppContext) getActivity().getApplicationContext();
		view = inflater.inflate(R.layout.copy_topic_main_layout, container,
				false);
		// Registering here lets onEventMainThread receive server replies while the view exists.
		EventBus.getDefault().register(this);
		util = new SharePreferenceUtil(this.getActivity(), "saveUser");
		// The dialog starts out cancelable; later callers switch it to cancelable(false) before
		// showing it for loads.
		progressDialog = new CustomDia(getActivity(), DiaType.LOADING)
				.cancelable(true);

		// Order matters: findByid assigns refreshLayout and the views that setListent wires up,
		// and setInitTypeData fills the category list before any filter popup can open.
		this.findByid(view);
		this.setListent();
		setInitTypeData();

		this.init();
		// The "DeleteTopic" broadcast reloads the current list from page 0. The receiver is
		// unregistered in onDestroyView.
		IntentFilter filter = new IntentFilter("DeleteTopic");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		getActivity().registerReceiver(reciver, filter);
		return view;

	}

	/**
	 * 初始化布局数据
	 */
	private void init() {
		// topicType=1 公共话题
		if (mAdapter != null) {

			// When the view is recreated while the fragment object survives, mAdapter still holds
			// the earlier rows, so they are reattached without a new request.
			topicListView.setAdapter(mAdapter);

		} else {

			mAdapter = new TopicAndQuestAdapter(getActivity(),
					new ArrayList<TopicAndQuestBean>());
			topicListView.setAdapter(mAdapter);
			// If no list reply arrives within 5000 ms, case 19 ends the load as a failure.
			myHandler.sendEmptyMessageDelayed(19, 5000);
			mCurrentPage = 0;
			// Each branch passes topicType straight through; for example topicType 2 becomes
			// getDataTopic(0, 2).
			if (topicType == 1) {
				getDataTopic(mCurrentPage, 1);

			} else if (topicType == 2) {
				getDataTopic(mCurrentPage, 2);

			} else {
				getDataTopic(mCurrentPage, 3);
			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Guest users get the add layout hidden.
		if (AppContext.isTourist) {
			btn_quest.setEnabled(true);
			add_layout.setVisibility(View.GONE);
		}
		// Reruns the current search text on every resume. With an empty box this reloads page 0 of
		// the current list, which is how the list refreshes after returning from another screen,
		// using the pagesize saved in onActivityResult.
		doSearchTopic(topicSeach.getText().toString());

	}

	/**
	 * Fetches page 0 of the current list. A topicType outside 1 to 3 fetches nothing, whereas
	 * getUpDate falls back to the question list.
	 */
	private void getInternetOrNative() {
		topicAndQuest.clear();
		if (topicType == 1) {

			// /获取输入账号的公共话题内容
			getDataTopic(0, 1);

		} else if (topicType == 2) {

			// /获取输入账号的未读话题内容
			getDataTopic(0, 2);

		} else if (topicType == 3) {

			// /获取输入账号的问答内容
			getDataTopic(0, 3);
		}

	}

	/**
	 * 两种情况需要刷新话题和问答列表： （1）问答信息改变后，需刷新问答列表； （2）话题被删除或者话题信息改变后，需刷新话题列表；
	 */
	private void getUpDate() {

		// Called after a successful delete or edit and by the "DeleteTopic" broadcast. Any
		// topicType other than 1 or 2 reloads the question list.
		topicAndQuest.clear();
		if (topicType == 1) {

			// /获取输入账号的公共话题内容
			getDataTopic(0, 1);

		} else if (topicType == 2) {
			// /获取输入账号的未读话题内容
			getDataTopic(0, 2);

		} else {

			// /获取输入账号的问答内容
			getDataTopic(0, 3);

		}
	}

	/**
	 * 绑定xml中的ID
	 */
	private void findByid(View v) {
		topicListView = (ListView) v.findViewById(R.id.topicListView);
		refreshLayout = (SmartRefreshLayout) v.findViewById(R.id.swipe_layout);
		// Lets the footer stay just under the last row after setNoMoreData(true) marks the end of
		// the data.
		refreshLayout.setEnableFooterFollowWhenLoadFinished(true);
		// The view field is assigned in onCreateView before this method runs, so it is the same
		// layout as v.
		topicSeach = (EditText) view.findViewById(R.id.topicSeach);
		topicClean = (ImageView) view.findViewById(R.id.topicClean);
		btn_quest = (TextView) view.findViewById(R.id.iv_add);
		topiTypeSelec = (TextView) view.findViewById(R.id.topiTypeSelect);
		topic_select_layout = (LinearLayout) view
				.findViewById(R.id.topic_select_layout);
		tv_name = (TextView) view.findViewById(R.id.topicSelectName);
		iv_image = (ImageView) view.findViewById(R.id.selectLa);
		add_layout = (LinearLayout) view.findViewById(R.id.ly_add_topic);

	}

	/**
	 * 设置监听
	 */
	private void setListent() {

		// 添加下拉和上拉动作
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh(RefreshLayout refreshlayout) {
				// 刷新的时候回溯顶端
				topicListView.setSelection(0);
				// A refresh always restarts from page 0 and queues its own timeout.
				mCurrentPage = 0;
				myHandler.sendEmptyMessageDelayed(19, 5000);
				if (topicType == 1) {
					getDataTopic(mCurrentPage, 1);
				} else if (topicType == 2) {
					getDataTopic(mCurrentPage, 2);
				} else {
					getDataTopic(mCurrentPage, 3);
				}
			}

		});
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {

			@Override
			public void onLoadMore(RefreshLayout refreshlayout) {
				// For example, going from page 0 to 1 requests page 1; if that load fails,
				// executeOnLoadFail sets the index back to 0.
				mCurrentPage++;
				myHandler.sendEmptyMessageDelayed(19, 5000);
				if (topicType == 1) {
					getDataTopic(mCurrentPage, 1);
				} else if (topicType == 2) {
					getDataTopic(mCurrentPage, 2);
				} else {
					getDataTopic(mCurrentPage, 3);
				}
			}
		});

		// onItemLongClick returns true, so a long press does not also fire onItemClick.
		topicListView.setOnItemClickListener(this);
		topicListView.setOnItemLongClickListener(this);
		topic_select_layout.setOnClickListener(this);
		topiTypeSelec.setOnClickListener(this);
		btn_quest.setOnClickListener(this);
		topicClean.setOnClickListener(this);
		topicSeach.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Every edit to the box runs doSearchTopic, so typing sends one request per
				// change; only the reply to the last request matches signCurrent and is applied.
				doSearchTopic(s.toString());

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon is visible only while the box holds text.
				if (s.length() == 0) {
					topicClean.setVisibility(View.GONE);
				} else {
					topicClean.setVisibility(View.VISIBLE);
				}
			}
		});

		topicSeach.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Type switches hide the cursor, and tapping the box shows it again.
				topicSeach.setCursorVisible(true);

			}
		});

	}

	private void doSearchTopic(String v) {
		searchFlag = true;
		// Non-empty input drops any category filter, so a search always spans all categories.
		if (!v.isEmpty()) {
			if (!mSelectedTopic.isEmpty()) {
				topiTypeSelec.setText(mSelectedTopic); // 不为空，则继续使用之前选中态
			}

			// 检索直接全部搜索
			topic_Type_sid = "0";
			topic_Type_isowntopic = "0";
			topic_Type_isreword_topic = "0";
		}
		topicAndQuest.clear();
		// Whitespace-only input is non-empty but trims to nothing, so it falls through to the else
		// branch and reloads the full list.
		if (v.trim().length() > 0) {
			topiTypeSelec.setText("全部");
			// Pull-to-refresh stays off while a search is active. It is switched back on when the
			// box is emptied or when timeout case 19 runs.
			refreshLayout.setEnableRefresh(false);  // 不使用下拉刷新
			if (v.length() > 0) {
				// 搜索时，默认从第0页开始搜索
				mCurrentPage = 0;
				String regEx = "[`~^&*+=|''\\[\\]<>/~&*+|”“]";
				Pattern p = Pattern.compile(regEx);
				// 字符串是否与正则表达式相匹配
				Matcher m = p.matcher(v);
				// matches() requires the whole input to be a single character from the class. For
				// example "&" is rejected with a toast, while "a&b" is sent as a search.
				boolean flag = m.matches();
				// 是否包含特殊字符
				if (!flag) {
					keywords = v;
					seachItemData(v);

				} else {
					ToastUtil.showShort("不能输入特殊字符！");
				}

			}
		} else {
			// 在搜索框删除字符时，将全部列表展示出来，下拉刷新开启
			this.keywords = "";
			// Emptying the box leaves search mode and reloads page 0 of the current list.
			refreshLayout.setEnableRefresh(true);
			searchFlag = false;
			topicAndQuest.clear();
			mCurrentPage = 0;
			getInternetOrNative();
		}
	}

	@Override
	public void onClick(View v) {

		// Any click first closes the list-type menu and resets the arrow icon.
		if (popup != null) {
			popup.dismiss();
			iv_image.setImageResource(R.drawable.widget_xia);
		}

		switch (v.getId()) {

			// 切换话题
			case R.id.main_head_public_topic:
				this.keywords = ""; //清空关键字
				// 清空搜索框
				topicSeach.setText("");
				topicSeach.setCursorVisible(false);
				topicAndQuest.clear();
				mCurrentPage = 0;
				topicType = 1;
				mAdapter.setType(1);
				mAdapter = new TopicAndQuestAdapter(getActivity(),
						new ArrayList<TopicAndQuestBean>());
				topicListView.setAdapter(mAdapter);

				// 存储当前话题状态
				util.setType("0");
				topiTypeSelec.setText("全部");
				topic_Type_sid = "0";
				topic_Type_isowntopic = "0";
				topic_Type_isreword_topic = "0";
				// tv1 to tv3 exist only after showSelectTopicPop has built the menu, hence the
				// popup check.
				if (popup != null) {
					tv_name.setText(tv1.getText().toString());
				}

				progressDialog.cancelable(false).contentText("加载数据中...").show();
				topiTypeSelec.setVisibility(View.VISIBLE);
				// 获取输入公共话题传递type参数
				topic_type = "4";

				getDataTopic(0, 1);

				break;
			case R.id.main_head_unread_topic:

				this.keywords = "";
				// 清空搜索框
				topicSeach.setText("");
				topicSeach.setCursorVisible(false);
				topicAndQuest.clear();
				mCurrentPage = 0;
				topicType = 2;
				mAdapter.setType(2);
				mAdapter = new TopicAndQuestAdapter(getActivity(),
						new ArrayList<TopicAndQuestBean>());
				topicListView.setAdapter(mAdapter);

				// 存储当前话题状态
				util.setType("0");
				topiTypeSelec.setText("全部");
				topic_Type_sid = "0";
				topic_Type_isowntopic = "0";
				topic_Type_isreword_topic = "0";
				if (popup != null) {
					tv_name.setText(tv2.getText().toString());
				}

				progressDialog.cancelable(false).contentText("加载数据中...").show();
				topiTypeSelec.setVisibility(View.VISIBLE);
				// 获取未读话题传递type参数
				topic_type = "4";

				getDataTopic(0, 2);
				break;
			case R.id.main_head_myqa:
				this.keywords = "";
				// 清空搜索框
				topicSeach.setText("");
				topicSeach.setCursorVisible(false);
				// 清空当前页
				mCurrentPage = 0;
				topicAndQuest.clear();
				topicType = 3;
				mAdapter = new TopicAndQuestAdapter(getActivity(),
						new ArrayList<TopicAndQuestBean>());
				mAdapter.setType(3);
				topicListView.setAdapter(mAdapter);
				if (popup != null) {
					tv_name.setText(tv3.getText().toString());
				}
				progressDialog.cancelable(false).contentText("加载问答中...").show();
				// The category filter is hidden in question mode, because the filter fields are
				// sent only with topic requests.
				topiTypeSelec.setVisibility(View.GONE);
				topic_type = "5";

				getDataTopic(0, 3);
				break;
			case R.id.topic_select_layout:
				this.keywords = "";
				iv_image.setImageResource(R.drawable.widget_shang);
				// Only the category sid is reset here; the own-topic and reward flags keep their
				// values.
				topic_Type_sid = "0";

				showSelectTopicPop();
				break;
			case R.id.topiTypeSelect:
				this.keywords = "";
				showPopuwind();

				break;
			case R.id.topicClean:

				this.keywords = "";
				topicSeach.setText("");
				searchFlag = false;
				// 清空话题列表
				topicAndQuest.clear();
				mCurrentPage = 0;
				getInternetOrNative(); // 重新从接口加载数据
				break;
			case R.id.iv_add:

				this.keywords = "";
				Intent intent = new Intent(getActivity(), TopicAddActivity.class);
				intent.putExtra("topicType", topicType);
				startActivity(intent);
				// Makes the next successful load scroll to the top.
				itemPosition = 0; // 每次返回当前页时，定位到第0项位置
				break;
			default:
				break;
		}

	}

	/**
	 * 选择话题类型【公共话题、未读话题、我的问答】
	 */
	private void showSelectTopicPop() {
		// A new menu and popup are built on each open, and tv1 to tv3 are rebound so that onClick
		// can copy the chosen label into tv_name.
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(getActivity())
				.inflate(R.layout.select_topic_menu, null);
		tv1 = (TextView) rootView.findViewById(R.id.main_head_public_topic);
		tv1.setOnClickListener(this);
		tv2 = (TextView) rootView.findViewById(R.id.main_head_unread_topic);
		tv2.setOnClickListener(this);
		tv3 = (TextView) rootView.findViewById(R.id.main_head_myqa);
		tv3.setOnClickListener(this);
		// Guests cannot open the question list.
		if (AppContext.isTourist) {
			tv3.setVisibility(View.GONE);
		}
		rootView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		popup = new PopupWindow(getActivity());
		popup.setWidth(LayoutParams.WRAP_CONTENT);
		popup.setHeight(LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(getResources().getDrawable(
				android.R.color.transparent));
		popup.setContentView(rootView);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		// Shown below the selector, shifted 40 pixels to the left.
		popup.showAsDropDown(topic_select_layout, -40, 0);
		popup.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				iv_image.setImageResource(R.drawable.widget_xia);
			}
		});

	}

	//获取话题 类型名称及其标签
	private List<CountryArea> list = new ArrayList<CountryArea>();;

	/**
	 * Built only once, while the list is empty. For a signed-in user with three matching database
	 * rows the result is six entries: 全部 (sid 0), 我的话题 (sid 1), 悬赏话题 (sid 2), then the three rows.
	 * A DbException leaves the list empty, so the next call tries again.
	 */
	private void setInitTypeData() {
		if (list.size() <= 0) {
			try {
				List<RscrBean> rscr = AppContext.myDbUtils
						.findAll(Selector.from(RscrBean.class).where("parentsid", "=", "232"));
				for (RscrBean rscrBean : rscr) {
					CountryArea arayle = new CountryArea(rscrBean.getChildCid(),
							rscrBean.getChildName(), rscrBean.getParentsid());
					list.add(arayle);
				}
				CountryArea arayle1 = new CountryArea("0", "全部", "232");
				list.add(0, arayle1);

				if (AppContext.isTourist) {
					CountryArea arayle3 = new CountryArea("2", "悬赏话题", "232");
					list.add(1, arayle3);

				} else {
					CountryArea arayle2 = new CountryArea("1", "我的话题", "232");
					CountryArea arayle3 = new CountryArea("2", "悬赏话题", "232");
					list.add(1, arayle2);
					list.add(2, arayle3);
				}

			} catch (DbException e) {
				e.printStackTrace();
			}
		}

	}

	private TopicTypeAdapter provinceAdapter;
	private ListView province_listview; //话题类型列表
	private String tsid = "";
	protected PopupWindow pop;

	private void showPopuwind() {

		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.popwin_topictype, null);
		province_listview = (ListView) view.findViewById(R.id.lv_topic_type);

		String popProvince = "";
		// The label "全部" forces sid "0"; otherwise the stored type is used, and null or empty
		// falls back to "0".
		if (topiTypeSelec.getText().equals("全部")) {
			popProvince = "0";
		} else {
			popProvince = util.getType();
		}

		Log.i("TAG", "popProvince=" + popProvince);
		if (popProvince == null || popProvince.isEmpty()
				|| popProvince.isEmpty()) {
			tsid = "0";
		} else {
			tsid = popProvince;
		}

		provinceAdapter = new TopicTypeAdapter(getActivity(), list, tsid);
		province_listview.setAdapter(provinceAdapter);

		province_listview.setSelection(0);
		// The loop keeps the last entry whose sid matches. A tsid that is not in the list leaves
		// the selection at 0.
		for (int i1 = 0; i1 < list.size(); i1++) {
			if (list.get(i1).getSid().equals(tsid)) {
				province_listview.setSelection(i1);

			}
		}

		provinceAdapter.setCallbackFrom(new CallBack() {

			@Override
			public void clickFrom(View v, int position) {

				topicAndQuest.clear();
				pop.dismiss();
				CountryArea countryArea = (CountryArea) provinceAdapter
						.getItem(position);
				// Sids "0", "1" and "2" are the synthetic entries added in setInitTypeData; any
				// other sid is a database category sent as topic_Type_sid.
				if (countryArea.getSid().equalsIgnoreCase("0")) {
					topic_Type_sid = "0";
					topic_Type_isowntopic = "0";
					topic_Type_isreword_topic = "0";
				} else if (countryArea.getSid().equalsIgnoreCase("1")) {
					topic_Type_isowntopic = "1";
					topic_Type_sid = "0";
					topic_Type_isreword_topic = "0";
				} else if (countryArea.getSid().equalsIgnoreCase("2")) {
					topic_Type_isreword_topic = "1";
					topic_Type_sid = "0";
					topic_Type_isowntopic = "0";
				} else {
					topic_Type_sid = countryArea.getSid();
					topic_Type_isowntopic = "0";
					topic_Type_isreword_topic = "0";
				}

				topiTypeSelec.setText(countryArea.getName());
				mSelectedTopic = countryArea.getName();
				// 清空搜索框
				topicSeach.setText("");
				progressDialog.cancelable(false).contentText("加载数据中...")
						.show();

				// 按照话题分类检索
				if (topicType == 1) {
					getDataTopic(0, 1);
				} else {
					getDataTopic(0, 2);
				}

			}
		});

		pop = new PopupWindow(getActivity());
		pop.setBackgroundDrawable(new BitmapDrawable());
		// 150 dp converted to pixels for this screen's density.
		pop.setWidth(DensityUtil.dip2px(getActivity(), 150));
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.PopupAnimation_province);
		pop.setFocusable(true);
		pop.setContentView(view);
		int x = 0;
		int y = DensityUtil.dip2px(getActivity(), 13);
		pop.showAsDropDown(topiTypeSelec, x, y);

	}

	// 接受问答Dialo控件
	protected TextView btn, btnCanle;;
	protected TextView questAndrEX;
	protected EditText questName, questScore;
	protected LinearLayout qname, qCon;
	protected TopicQuestBean beanQuest;
	public Dialog alertDialog;

	/**
	 * Edits the title of beanQuest, which the long-press handler sets before this dialog can open.
	 */
	private void showQuestDialog() {
		View v = LayoutInflater.from(appContext).inflate(
				R.layout.accept_question, null);

		alertDialog = new Dialog(getActivity(), R.style.loading_dialog);
		alertDialog.getWindow();
		alertDialog.setCancelable(false);
		alertDialog.setContentView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		alertDialog.show();
		questAndrEX = (TextView) v.findViewById(R.id.agreed_questAndrEX);
		btn = (TextView) v.findViewById(R.id.btnAgreed);
		btn.setText("确定");

		questName = (EditText) v.findViewById(R.id.agreed_quesContent);
		questScore = (EditText) v.findViewById(R.id.agreed_questScore);
		btnCanle = (TextView) v.findViewById(R.id.btncancle);
		qname = (LinearLayout) v.findViewById(R.id.qname);
		qCon = (LinearLayout) v.findViewById(R.id.qCon);
		qname.setVisibility(View.VISIBLE);
		questScore.setEnabled(true);
		qCon.setVisibility(View.GONE);
		questAndrEX.setText("问答修改");
		questName
				.setText(StrDecodeAndEncod.decode(beanQuest.getQuestion_title()));
		// Places the cursor after the decoded title.
		questName.setSelection(StrDecodeAndEncod.decode(
				beanQuest.getQuestion_title()).length());
		questName.setEnabled(true);
		questScore.setText("0");
		questScore.setEnabled(true);

		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = questName.getText().toString().trim();
				String guid = beanQuest.getQuestion_guid();
				// 过滤表情字符
				name = EmojiFilter.filterEmoji(name);
				// Emoji are stripped first, so a title made only of emoji counts as empty.
				if (name != null && !name.equals("")) {
					name = StrDecodeAndEncod.encode(name);

					// The 500 limit applies to the encoded string, which is what gets sent.
					if (name.length() > 500) {
						ToastUtil.showShort("问答名称不能超过500字！");

					} else {
						// 修改问答信息
						postSendUpdateQuest(name, guid);
					}
				} else {
					Toast.makeText(getActivity(), "问答名字不能为空", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		btnCanle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				isDele = false;
				alertDialog.dismiss();

			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTIVITY_FOR_TOPIC_DETAIL_RETURN:
				activityReturnFlag = true;
				// For example, with 75 rows loaded, pagesize becomes 75. The resume reload then
				// asks for 75 rows on page 0 and scrolls to itemPosition, and a later page-0
				// request resets pagesize to 30.
				pagesize = mAdapter.getCount();
				break;
		}
	}

	/**
	 * 接口交互
	 */
	private void getMessage(TranObject<String> msg) {
		if (msg != null) {
			// The reply text is turned into bytes for ResponMessage's XML parser.
			ByteArrayInputStream byteInput = new ByteArrayInputStream(msg
					.getObject().getBytes());
			switch (msg.getType()) {

				case 4:
					// 解析消息包
					ResponMessage message = ResponMessage.parseXml(byteInput);

					if (message != null) {
						if (message.getSignParent() != null
								&& this.signCurrent != null) {
							// Every send overwrites signCurrent. If a list request is followed by
							// a delete check, only the check's reply matches, and the list reply
							// is dropped.
							if (this.signCurrent.equals(message.getSignParent())) {
								String msgStr = message.getMsgStr();
								// Flags are tested in a fixed order: questMsg, checkDelete,
								// questUpdate, isUpdate, deleteTopic. When none is set, the reply
								// is parsed as a topic list.
								if (questMsg) {
									TopicQuestPublic questPublic = JSON.parseObject(
											msgStr, TopicQuestPublic.class);
									Message.obtain(myHandler, 7, questPublic)
											.sendToTarget();

								} else if (checkDelete) {
									publicinfo = JSON.parseObject(msgStr,
											BaseTopic.class);
									// "true" posts code 1. "false" posts 2 for a topic and 3 for a
									// question, depending on topic_type.
									if (publicinfo.getStatus().equalsIgnoreCase(
											"true")) {

										Message.obtain(myHandler, 3, "1")
												.sendToTarget();

									} else if (publicinfo.getStatus()
											.equalsIgnoreCase("false")
											&& topic_type
											.equalsIgnoreCase("4")) {

										Message.obtain(myHandler, 3, "2")
												.sendToTarget();

									} else if (publicinfo.getStatus()
											.equalsIgnoreCase("false")
											&& topic_type
											.equalsIgnoreCase("5")) {
										Message.obtain(myHandler, 3, "3")
												.sendToTarget();
									}

								} else if (questUpdate) {
									questUpdate = false;
									isDele = false;

									Message.obtain(myHandler, 8, msgStr)
											.sendToTarget();

								} else if (isUpdate) {
									isUpdate = false;
									UpdateTopicInfo info = JSON.parseObject(msgStr,
											UpdateTopicInfo.class);
									Message.obtain(myHandler, 5, info)
											.sendToTarget();

								} else if (deleteTopic) {
									deleteTopic = false;
									Message.obtain(myHandler, 6, msgStr)
											.sendToTarget();

								} else {

									ArrayList<TopicBean> topicList = (ArrayList<TopicBean>) TopicBean
											.parseJSON(msgStr);
									Message.obtain(myHandler, 1, topicList)
											.sendToTarget();

								}

							}
						}
					}

					break;
			}

		}
	}

	protected String signCurrent;
	protected String selectTopicSid;
	protected String guid;
	protected String topic_chatroomguid;
	protected String topic_state; // 话题悬赏标志
	protected String topic_type_guid;
	protected BaseTopic publicinfo;

	/**
	 * 话题被删除时刷新列表
	 */
	private BroadcastReceiver reciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			getUpDate();
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: // 话题列表

					// Cancels the pending timeout so that it cannot later mark this load as
					// failed.
					removeMessages(19);
					List<TopicBean> list = (List<TopicBean>) msg.obj;
					List<TopicAndQuestBean> result = new ArrayList<TopicAndQuestBean>();
					// A null parse result becomes an empty page, which can signal the end of the
					// data during a load-more.
					if (list != null) {
						for (TopicBean topicBean : list) {
							TopicAndQuestBean b = new TopicAndQuestBean();
							b.settBean(topicBean);
							result.add(b);
						}
					}
					executeOnLoadFinish(result);

					break;

				case 7: // 问答列表

					removeMessages(19);
					// Cleared so that later topic replies are not routed to this case.
					questMsg = false;
					TopicQuestPublic questPublic = (TopicQuestPublic) msg.obj;
					ArrayList<TopicQuestBean> bean = (ArrayList<TopicQuestBean>) JSON
							.parseArray(questPublic.getQuestionlist(),
									TopicQuestBean.class);
					List<TopicAndQuestBean> beanlist = new ArrayList<TopicAndQuestBean>();
					for (TopicQuestBean b : bean) {
						TopicAndQuestBean b2 = new TopicAndQuestBean();
						b2.setQbean(b);
						beanlist.add(b2);
					}
					executeOnLoadFinish(beanlist);

					break;

				case 19:
					// Each refresh, load-more and init queues its own 19, so several may be
					// pending; removing them all reports the failure only once.
					myHandler.removeMessages(19);
					// Re-enables pull-to-refresh, which a search may have turned off.
					refreshLayout.setEnableRefresh(true); // 重新开启刷新动作
					executeOnLoadFail();
					break;

				case 6: // 删除回执
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					String receiveMsg = (String) msg.obj;
					// A question delete reply is a bare string where "1" means success. A topic
					// reply is JSON carrying status, data and msg.
					if (topicType == 3) {  // 问答回执信息
						if (receiveMsg.equalsIgnoreCase("1")) {
							ToastUtil.showShort("删除成功！");
							getUpDate();
						} else {
							ToastUtil.showShort("删除失败！");
						}

					} else {  // 话题接口返回回执信息
						JSONObject obj = JSON.parseObject(receiveMsg);
						String status = obj.getString("status");
						String data = obj.getString("data");
						String reMsg = obj.getString("msg");

						// Success needs status "true" and data "success". For data "failure" the
						// server's msg is shown, with a fixed text as fallback.
						if (status.equalsIgnoreCase("true")
								&& data.equalsIgnoreCase("success")) {
							ToastUtil.showShort("删除成功！");
							getUpDate();

						} else if (data.equalsIgnoreCase("failure")) {

							if (reMsg != null && !reMsg.isEmpty()) {
								ToastUtil.showShort(reMsg);
							} else {
								ToastUtil.showShort("发布失败！");
							}

						} else if (data.equalsIgnoreCase("remission_score_error")) {
							ToastUtil.showShort("返还积分失败！");
						}
					}

					break;

				case 8: // 问答修改回执
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					String questUpresult = msg.obj.toString();
					// String.matches requires the whole reply to be a number. For example "1", "0"
					// or "-2.5" counts as success, while "false" shows the failure toast.
					String regex = "^(-?[1-9]\\d*\\.?\\d*)|(-?0\\.\\d*[1-9])|(-?[0])|(-?[0]\\.\\d*)$";
					if (questUpresult.matches(regex)) {
						alertDialog.dismiss();
						ToastUtil.showShort("修改成功！");
						getUpDate();
					} else {
						ToastUtil.showShort("修改失败！");
					}

					break;
				// 获取话题修改信息
				case 5:
					isUpdate = false;
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					UpdateTopicInfo info = (UpdateTopicInfo) msg.obj;
					// A null info result closes the dialog without opening the editor.
					if (info != null) {
						itemPosition = topicListView.getFirstVisiblePosition(); // 记录当前可见位置

						Intent intent = new Intent(getActivity(),
								TopicUpdateActivity.class);
						intent.putExtra("info", info);
						intent.putExtra("topic_type", topic_type);
						startActivityForResult(intent, ACTIVITY_FOR_TOPIC_DETAIL_RETURN); // 需返回上一页
					}
					break;
				case 3: // 检查话题是否被删除的结果
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// Codes "2" and "3" mean the item is gone, so the list is reloaded.
					if (msg.obj != null
							&& ((String) msg.obj).equalsIgnoreCase("2")) {
						checkDelete = false;
						ToastUtil.showShort("此话题已删除！");
						getUpDate();
					} else if (msg.obj != null
							&& ((String) msg.obj).equalsIgnoreCase("3")) {
						checkDelete = false;
						ToastUtil.showShort("此问答已删除！");
						getUpDate();
					} else {
						// With code "1", a plain tap or View opens the detail screen. Edit goes to
						// the else branch.
						if (!isDele && checkDelete) {
							checkDelete = false;
							itemPosition = topicListView
									.getFirstVisiblePosition(); // 记录当前可见位置

							Intent intent = new Intent(getActivity(),
									TopicInfoActivityNew.class);

							intent.putExtra("signcurrent", signCurrent);
							intent.putExtra("topic_guid", guid);
							intent.putExtra("topic_sid", selectTopicSid);
							intent.putExtra("topic_type", topic_type);
							intent.putExtra("topic_chatroomguid",
									topic_chatroomguid);
							intent.putExtra("topic_state", topic_state); // 悬赏话题已被抢答标志
							intent.putExtra("topic_moblie",
									publicinfo.getData());
							intent.putExtra("topic_type_guid",
									topic_type_guid); // 话题类型的guid

							startActivityForResult(intent, ACTIVITY_FOR_TOPIC_DETAIL_RETURN);  // 需返回上一页
							// The selection is cleared once the detail screen has been started.
							signCurrent = null;
							guid = null;
							selectTopicSid = null;
						} else { // 编辑话题：获取话题修改信息
							// The edit information reply arrives through a later main-thread
							// event, so setting isUpdate after sending is in time. checkDelete is
							// cleared so that the reply is routed to the isUpdate branch.
							isDele = false;
							getUpdateTopic(selectTopicSid);
							isUpdate = true;
							checkDelete = false;

						}
					}
					break;

			}
		}

	};

	@Override
	public void onItemClick(final AdapterView<?> parent, View view,
							final int position, long id) {
		// position indexes the adapter data directly, because the list has no header rows.
		TopicAndQuestBean taqb = mAdapter.getData()
				.get(position);
		if (taqb != null) {
			if (topicType != 3) {

				TopicBean tb = taqb.gettBean();
				selectTopicSid = tb.getSid();
				guid = tb.getTopic_guid();
				topic_chatroomguid = tb.getTopic_guid();
				topic_state = tb.getRewardstatus();
				topic_type_guid = tb.getType_guid();
				progressDialog.cancelable(false).contentText("加载数据中....")
						.show();
				// The detail screen opens only after the check reply is handled in case 3.
				checkTopicDelete(selectTopicSid, guid, topic_type);
			} else {
				TopicQuestBean tqb = taqb.getQbean();
				Intent intent = new Intent(getActivity(),
						TopicQuestActivity.class);
				// When isquestioner is "2", the other party is the questioner; otherwise it is the
				// expert.
				if (tqb.getIsquestioner().equalsIgnoreCase("2")) {
					intent.putExtra("sendid", tqb.getQuestioner_sid());
					intent.putExtra("sendName", tqb.getQuestioner_name());
				} else {
					intent.putExtra("sendid", tqb.getExperts_sid());
					intent.putExtra("sendName", tqb.getExperts_name());
				}
				intent.putExtra("qname", tqb.getQuestion_title());
				intent.putExtra("qsid", tqb.getSid());
				intent.putExtra("qguid", tqb.getQuestion_guid());
				itemPosition = topicListView.getFirstVisiblePosition(); // 每次点击问答进入会话列表时，记录当前页码
				startActivityForResult(intent, ACTIVITY_FOR_TOPIC_DETAIL_RETURN);  // 需返回上一页


			}
		}

	}

	protected View.OnClickListener itemsOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closes the menu before acting on the chosen item.
			menuWindow.dismiss();
			switch (v.getId()) {
				case R.id.up_see:
					// For topics this runs the delete check with isDele unset, so the reply opens
					// the detail screen. For questions it shows a read-only dialog.
					if (topicType == 1 || topicType == 2) {
						checkTopicDelete(selectTopicSid, guid,
								topic_type);
					} else if (topicType == 3) {
						showQuestionDialog(beanQuest);
					}
					break;
				case R.id.up_edit:
					if (topicType == 1 || topicType == 2) {
						progressDialog.contentText("加载消息中").show();
						checkTopicDelete(
								selectTopicSid, guid, topic_type);
					} else if (topicType == 3) {
						showQuestDialog();
					}
					// Set after the check is sent. The reply is handled in a later main-thread
					// event, so case 3 sees isDele and enters the edit flow.
					isDele = true;
					break;

				case R.id.up_del:
					CustomDia dele = new CustomDia(getActivity(), DiaType.NORMAL);
					dele.cancelable(true).title("提示").contentText("确定删除？");
					dele.cancelText("取消").cancelClick(new CustomDia.BtnCallback() {
						@Override
						public void onclick(CustomDia dialog) {
							dialog.dismiss();
						}
					});
					dele.confirmText("删除").confirmClick(new CustomDia.BtnCallback() {
						@Override
						public void onclick(CustomDia dialog) {
							dialog.dismiss();
							// Both topic lists delete with type 1; questions use type 3 with the
							// question sid.
							if (topicType == 1 || topicType == 2) {
								progressDialog.contentText("删除话题中……").show();
								deleteTopic(selectTopicSid, 1);

							} else if (topicType == 3) {
								progressDialog.contentText("删除问答中……").show();
								deleteTopic(beanQuest.getSid(),
										3);
							}
						}
					}).show();

					break;

				default:
					break;
			}

		}
	};

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, View view,
								   final int position, long id) {
		// Hides the soft keyboard before showing the menu.
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}

		TopicAndQuestBean taqb = mAdapter.getData()
				.get(position);
		if (taqb != null) {
			if (topicType != 3) {
				TopicBean tb = taqb.gettBean();
				selectTopicSid = tb.getSid();
				String name = tb.getTopic_name();
				guid = tb.getTopic_guid();
				topic_chatroomguid = tb.getTopic_guid();
				topic_state = tb.getRewardstatus();
				// These values are passed to UpdateTopicPopupWindow together with the signed-in
				// user's id and the topic type.
				String isDelete = tb.getIscandelete();
				String uid = tb.getCreate_uid();

				View v1 = getActivity().getLayoutInflater().inflate(R.layout.copy_topic_main_layout, null);
				// 实例化UpdateTopicPopupWindow
				menuWindow = new UpdateTopicPopupWindow(getActivity(),
						itemsOnClick, name, uid, isDelete,
						AppContext.loginUser.getUserEternalId(), topicType, tb.getType_guid());
				//显示窗口
				menuWindow.setBackgroundDrawable(new BitmapDrawable());
				menuWindow.showAtLocation(v1, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置 弹出层在页面的位置
			} else {

				beanQuest = taqb.getQbean();

				View v1 = getActivity().getLayoutInflater().inflate(R.layout.copy_topic_main_layout, null);
				// 实例化UpdateTopicPopupWindow
				menuWindow = new UpdateTopicPopupWindow(getActivity(),
						itemsOnClick, beanQuest.getQuestion_title(),
						beanQuest.getQuestioner_sid(), "1", AppContext.loginUser.getUserEternalId(), topicType, "");

				//显示窗口
				menuWindow.setBackgroundDrawable(new BitmapDrawable());
				menuWindow.showAtLocation(v1, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置 弹出层在页面的位置
			}

		}
		// Returning true consumes the long press.
		return true;

	}

	/**
	 * 获取话题或问答列表
	 */
	private void getDataTopic(int pageIndex, int topicType) {

		// With no network or stopped client, message 19 is posted at once and the load ends as a
		// failure.
		if (appContext.isClientStart()
				&& AppContext.mDeviceModel.isNetworkConnected()) {
			if (AppContext.sClient != null) {
				TranObject<String> o = new TranObject<String>(3);
				PublicBean msg = baseData();
				// 将此次发送的消息签名传入成员变量，接收消息签名时对比
				signCurrent = msg.getSignCurrent();
				String str;

				if (topicType == 3) {
					questMsg = true;
					msg.setAct("getexpertanswerrecordlist");
					TopicQuestRequest quest = new TopicQuestRequest();
					quest.setPageindex(pageIndex + "");
					quest.setSearch_key(keywords);
					quest.setIsRefresh("1");
					quest.setOrderbystr("lastspeaktimedesc");
					// On a page-0 request pagesize is reset to 30, unless the request follows a
					// return from another screen; that flag is used up here.
					if (pageIndex == 0) {
						if (activityReturnFlag) {
							activityReturnFlag = false;
						} else {
							pagesize = 30;
						}
					}
					quest.setPagesize(pagesize + "");

					str = TopicQuestRequest.writeXmlStr(msg, quest, 1);

				} else {
					// Cleared so that the topic reply is not parsed as a question list.
					questMsg = false;
					if (topicType == 1) {
						msg.setAct("gettopiclist");
					} else {
						msg.setAct("getunreadtopiclist");
					}

					TopicBeanRequest bean = new TopicBeanRequest();
					// 如果结果是分页式的,所有的分页api需要传递页码参数
					bean.setPageindex(pageIndex + "");
					bean.setIsSearchBySid("0");
					bean.setTopiccount("1");
					bean.setTopic_key(keywords);
					// Sends the category filter chosen in showPopuwind.
					bean.setTopic_type(topic_Type_sid);
					bean.setIsowntopic(topic_Type_isowntopic);
					bean.setIsreword_topic(topic_Type_isreword_topic);
					bean.setOrderbystr("lastspeaktimedesc");
					if (pageIndex == 0) {
						if (activityReturnFlag) {
							activityReturnFlag = false;
						} else {
							pagesize = 30;
						}
					}
					bean.setPagesize(pagesize + "");
					bean.setLastspeaktimedesc("");
					str = TopicBeanRequest.writeXmlStr(msg, bean);

				}

				// 加密字段
				String encryptStr = EncryptUtil.getEncryptMsgString(3,
						"ZZCHAT0001", str);

				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);
			}
		} else {
			myHandler.sendEmptyMessage(19);
		}
	}

	/**
	 * 检查话题是否被删除
	 */
	public void checkTopicDelete(String sid, String guid, String type) {

		if (this.appContext.isClientStart()
				&& AppContext.mDeviceModel.isNetworkConnected()) {
			if (AppContext.sClient != null) {
				// Set before sending so that getMessage treats the matching reply as a check
				// result.
				checkDelete = true;
				TranObject<String> o = new TranObject<String>(3);
				TopicInfoRequest msg = new TopicInfoRequest();
				msg.setType("3");
				msg.setVersion("150508");
				// n falls between 10,000,000 and 109,999,999. Its MD5 hex string is uppercased to
				// form the signature.
				int n = 10000000 + (int) (Math.random() * 100000000);
				msg.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n))
						.toUpperCase(Locale.CHINESE));
				signCurrent = msg.getSignCurrent();
				msg.setSignParent("");
				msg.setMarkCurrent("ZZCHAT0001");
				msg.setPageid(AppContext.pageId);
				msg.setFuid(this.appContext.getLoginUser().getUserEternalId());
				msg.setDevicetype("3");
				msg.setAct("gettopicmsg");
				msg.setGuid(guid);
				msg.setTopic_sid(sid);
				msg.setTopic_type(type);
				msg.setUserid(this.appContext.getLoginUser().getUserEternalId());

				String str = TopicInfoRequest.writeXmlTopicMsg(msg);
				// 加密字段
				String encryptStr = EncryptUtil.getEncryptMsgString(3,
						"ZZCHAT0001", str);

				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);
			}
		} else {

			myHandler.sendEmptyMessage(19);

		}
	}

	/**
	 * 获取话题修改信息
	 */
	public void getUpdateTopic(String sid) {

		// No flag is set here; handler case 3 sets isUpdate after calling this method.
		if (this.appContext.isClientStart()
				&& AppContext.mDeviceModel.isNetworkConnected()) {
			if (AppContext.sClient != null) {
				TranObject<String> o = new TranObject<String>(3);
				TopicInfoRequest bena = new TopicInfoRequest();
				bena.setType("3");
				bena.setVersion("150508");
				int n = 10000000 + (int) (Math.random() * 100000000);
				bena.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n))
						.toUpperCase(Locale.CHINESE));
				signCurrent = bena.getSignCurrent();
				bena.setSignParent("");
				bena.setMarkCurrent("ZZCHAT0001");
				bena.setPageid(AppContext.pageId);
				bena.setFuid(this.appContext.getLoginUser().getUserEternalId());
				bena.setDevicetype("3");
				bena.setAct("gettopicinfo");
				bena.setSid(sid);

				String str = TopicInfoRequest.writeXmlIsdeleteTopic(bena);
				// 加密字段
				String encryptStr = EncryptUtil.getEncryptMsgString(3,
						"ZZCHAT0001", str);

				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);
			}
		} else {
			myHandler.sendEmptyMessage(19);
		}
	}

	/**
	 * 删除话题
	 */
	private void deleteTopic(String sid, int type) {

		if (this.appContext.isClientStart()
				&& AppContext.mDeviceModel.isNetworkConnected()) {
			if (AppContext.sClient != null) {
				deleteTopic = true;
				TranObject<String> o = new TranObject<String>(3);
				TopicInfoRequest bean = new TopicInfoRequest();
				bean.setType("3");
				bean.setVersion("150508");
				int n = 10000000 + (int) (Math.random() * 100000000);
				bean.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n))
						.toUpperCase(Locale.CHINESE));
				signCurrent = bean.getSignCurrent();
				bean.setSignParent("");
				bean.setMarkCurrent("ZZCHAT0001");
				bean.setPageid(AppContext.pageId);
				bean.setFuid(this.appContext.getLoginUser().getUserEternalId());
				bean.setDevicetype("3");
				// A type other than 1 or 3 leaves the act unset.
				if (type == 1) {
					bean.setAct("deletetopic");
				} else if (type == 3) {
					bean.setAct("deletequestion");
				}
				bean.setSid(sid);

				String str = TopicInfoRequest.writeXmlIsdeleteTopic(bean);
				// 加密字段
				String encryptStr = EncryptUtil.getEncryptMsgString(3,
						"ZZCHAT0001", str);

				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);
			}
		} else {
			myHandler.sendEmptyMessage(19);
		}
	}

	/**
	 * 修改问答
	 */
	private void postSendUpdateQuest(String name, String guid) {

		if (this.appContext.isClientStart()
				&& AppContext.mDeviceModel.isNetworkConnected()) {
			if (AppContext.sClient != null) {
				questUpdate = true;
				TranObject<String> o = new TranObject<String>(3);
				PublicBean bena = new PublicBean();
				bena.setType("3");
				bena.setVersion("150508");
				int n = 10000000 + (int) (Math.random() * 100000000);
				bena.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n))
						.toUpperCase(Locale.CHINESE));
				signCurrent = bena.getSignCurrent();
				bena.setSignParent("");
				bena.setMarkCurrent("ZZCHAT0001");
				bena.setPageid(AppContext.pageId);
				bena.setFuid(this.appContext.getLoginUser().getUserEternalId());
				bena.setDevicetype("3");
				bena.setAct("updatequestion");
				TopicQuestBean quest = new TopicQuestBean();
				quest.setQuestion_guid(guid);
				quest.setQuestion_title(name);

				String str = TopicQuestBean.writeUpdateXml(bena, quest);

				// The replacement is applied to the already-written XML before encryption.
				str = str.replace("&amp;", "&");
				// 加密字段
				String encryptStr = EncryptUtil.getEncryptMsgString(3,
						"ZZCHAT0001", str);

				o.setObject(encryptStr);
				AppContext.sClient.sendMsg(o);
			}
		} else {
			myHandler.sendEmptyMessage(19);
		}
	}

	/**
	 * 搜索框 话题检索
	 */
	private void seachItemData(final String keyValue) {
		// Runs on the pool thread and always asks for 30 rows with no category filter, starting at
		// the page that doSearchTopic reset to 0.
		cachedThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				if (appContext.isClientStart()
						&& AppContext.mDeviceModel.isNetworkConnected()) {
					if (AppContext.sClient != null) {
						TranObject<String> o = new TranObject<String>(3);
						PublicBean msg = baseData();
						signCurrent = msg.getSignCurrent();
						String str;
						if (topicType == 3) {

							questMsg = true;
							msg.setAct("getexpertanswerrecordlist");
							TopicQuestRequest quest = new TopicQuestRequest();

							quest.setPageindex(mCurrentPage + "");
							quest.setSearch_key(keyValue);
							quest.setIsRefresh("1");
							quest.setOrderbystr("lastspeaktimedesc");
							quest.setPagesize("30");

							str = TopicQuestRequest.writeXmlStr(msg, quest, 1);

						} else {
							if (topicType == 1) {
								msg.setAct("gettopiclist");
							} else {
								msg.setAct("getunreadtopiclist");
							}
							TopicBeanRequest bean = new TopicBeanRequest();
							// 如果结果是分页式的,所有的分页api需要传递页码参数
							bean.setPageindex(mCurrentPage + "");
							bean.setIsSearchBySid("0");
							bean.setTopiccount("1");
							bean.setTopic_key(keyValue);
							bean.setTopic_type("0");
							bean.setIsowntopic("0");
							bean.setIsreword_topic("0");
							bean.setOrderbystr("lastspeaktimedesc");
							bean.setPagesize("30");
							bean.setLastspeaktimedesc("");
							str = TopicBeanRequest.writeXmlStr(msg, bean);
						}
						// 加密字段
						String encryptStr = EncryptUtil.getEncryptMsgString(3,
								"ZZCHAT0001", str);
						o.setObject(encryptStr);
						AppContext.sClient.sendMsg(o);
					}
				} else {
					// The handler is bound to the main thread, so posting 19 from the pool thread
					// still runs the failure path on the UI thread.
					myHandler.sendEmptyMessage(19);
				}
			}
		});
	}

	/**
	 * 公共消息基础包
	 */
	private PublicBean baseData() {
		// Shared request header. Every call gets a new signature, built the same way as in
		// checkTopicDelete.
		PublicBean msg = new PublicBean();
		msg.setType("3");
		msg.setVersion("150508");
		int n = 10000000 + (int) (Math.random() * 100000000);
		msg.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n))
				.toUpperCase(Locale.CHINESE));
		msg.setSignParent("");
		msg.setMarkCurrent("ZZCHAT0001");
		msg.setDevicetype("3");
		msg.setPageid(AppContext.pageId);
		msg.setFuid(this.appContext.getLoginUser().getUserEternalId());
		return msg;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters in the reverse of the onCreateView order, once for every created view.
		EventBus.getDefault().unregister(this);
		// Removes the receiver registered in onCreateView, so the next view creation can register
		// it again.
		getActivity().unregisterReceiver(reciver);
	}

	/**
	 * EventBus calls methods with this name on the main thread, so getMessage and everything it
	 * posts run on the UI thread.
	 */
	public void onEventMainThread(MessageEvent msg) {
		getMessage(msg.getObject());
	}

	/**
	 * 显示问答详情
	 */
	private void showQuestionDialog(TopicQuestBean tqb) {
		View v = LayoutInflater.from(appContext).inflate(R.layout.question_dialog, null);

		alertDialog = new Dialog(getActivity(), R.style.loading_dialog);
		alertDialog.setCancelable(true);
		alertDialog.setContentView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		alertDialog.show();

		EditText question_name = (EditText) v.findViewById(R.id.question_name);
		TextView question_createname = (TextView) v.findViewById(R.id.question_createname);

		TextView question_answername = (TextView) v.findViewById(R.id.question_answername);
		TextView question_creattime = (TextView) v.findViewById(R.id.question_creattime);
		TextView btn_close = (TextView) v.findViewById(R.id.btncancle);

		question_creattime.setText(tqb.getCreate_date());
		question_name
				.setText(StrDecodeAndEncod.decode(tqb.getQuestion_title()));
		// Lets long titles scroll inside the field.
		question_name.setMovementMethod(ScrollingMovementMethod.getInstance());
		// When isquestioner is "1", the creator row shows the expert's name and the answer row
		// shows the questioner's.
		if (tqb.getIsquestioner().equalsIgnoreCase("1")) {
			question_createname.setText(tqb.getExperts_name());
			question_answername.setText(tqb.getQuestioner_name());
		} else {
			question_createname.setText(tqb.getQuestioner_name());
			question_answername.setText(tqb.getExperts_name());
		}
		btn_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (alertDialog.isShowing()) {
					alertDialog.dismiss();
				}

			}
		});

	}

	private SmartRefreshLayout refreshLayout;

	private void executeOnLoadFinish(List<TopicAndQuestBean> data) {
		if (data == null) {
			data = new ArrayList();
		}
		// Clears any earlier end-of-data mark so that loading more is possible again.
		refreshLayout.setNoMoreData(false);
		// The refresh state decides the merge. A pull-refresh replaces the rows, a load-more
		// appends them, and any other load (init, type switch, search) replaces them and closes
		// the dialog.
		if (refreshLayout.getState() == RefreshState.Refreshing) { //如果是刷新状态
			refreshLayout.finishRefresh();
			mAdapter.setData(data);
			mAdapter.notifyDataSetChanged();

		} else if (refreshLayout.getState() == RefreshState.Loading) {
			// An empty page during load-more ends paging. For example, if page 3 returns no rows,
			// the footer shows that there is no more data.
			if (data.size() == 0) {
				refreshLayout.finishLoadMore();
				refreshLayout.setNoMoreData(true);
			} else {
				refreshLayout.finishLoadMore();
				mAdapter.getData().addAll(data);
				mAdapter.notifyDataSetChanged();
			}
		} else {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			mAdapter.setData(data);
			mAdapter.notifyDataSetChanged();
		}
		// Restores the saved scroll row only when there is data. The row is reset afterwards so
		// that later loads do not jump.
		if (mAdapter.getCount() != 0) {
			topicListView.setSelection(itemPosition);
			itemPosition = -1;
		}
	}

	private void executeOnLoadFail() {

		if (refreshLayout.getState() == RefreshState.Refreshing) { //如果是刷新状态
			ToastUtil.showShort("刷新失败，请检查网络连接后重试");
			refreshLayout.finishRefresh(false);
		} else if (refreshLayout.getState() == RefreshState.Loading) { //如果是加载状态
			// Undoes the increment from onLoadMore so that the next attempt asks for the same page
			// again.
			mCurrentPage--;
			ToastUtil.showShort("加载失败，请检查网络连接后重试");
			refreshLayout.finishLoadMore(false);
		} else {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			ChatAndTopicFragmentActivity ac = (ChatAndTopicFragmentActivity) getActivity();
			// Outside refresh or load-more, the failure toast appears only while the activity's
			// secondary sliding menu is showing.
			if (ac != null && ac.getSlidingMenu() != null && ac.getSlidingMenu().isSecondaryMenuShowing()) {
				ToastUtil.showShort("操作失败，请检查网络连接后重试");
			}
		}
	}
}
