/*
 * Shows the signed-in user's profile screen. onCreate loads the cached OwnInfo row for the login
 * user's id from the local database and fills the views. On every resume, a user whose id starts
 * with a letter gets zeroed guest placeholders; any other user causes a signed getowninfo request
 * to go out through the shared client. The reply comes back through onEventMainThread as a type-4
 * TranObject. getMessage applies it only if its parent sign equals strType, the sign of the latest
 * request, and then replaces the cached row and redraws the screen. Click handlers open photo,
 * scan, settings and edit screens, plus a card dialog holding a QR code.
 */
package com.calnolia.zzchatroom.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.meg7.widget.CustomShapeImageView;
import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.CountryArea;
import com.calnolia.zzchatroom.bean.OwnInfo;
import com.calnolia.zzchatroom.bean.RequestMessage;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.encrypt.DESA;
import com.calnolia.zzchatroom.interfaces.OnTabActivityResultListener;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.BitmapUtil;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.LogUtil;
import com.calnolia.zzchatroom.util.SharePreferenceUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyActivity extends BaseActivity implements View.OnClickListener,OnTabActivityResultListener {
	private TextView userName;

	private ImageView tv_gender;

	private TextView tv_lv;
	private TextView tv_respect_score;

	private TextView tv_business_score;
	private TextView tv_zz_score;

	private TextView daoye;
	private TextView gongye;

	private TextView shuye;

	private TextView tv_qq;
	private TextView tv_more, tv_visiting;
	private TextView tv_address, tv_signer;

	private Button mBtLogout;
	private ImageView setting;

	private View impression_view, visiting_view;
	private Dialog alertDialog;

	private ImageView qrimage;

	private AppContext appContext;

	private OwnInfo ownInfo;

	/**
	 * Filled in onCreate from the display metrics; the card's QR code is half of it, so a width of
	 * 1080 px gives a 540 px code.
	 */
	protected int mScreenWidth; // 实际宽度
	private CustomShapeImageView myimage;
	private TextView tv_my_nickname;

	private String uid;
	/**
	 * Matcher over the first character of uid; m.matches() is true only when that character is one
	 * ASCII letter. onResume uses it to pick the guest branch and onClick uses it to block the
	 * photo change, so it must be set in onCreate before the first onResume.
	 */
	private Pattern p;
	private Matcher m;

	private CustomShapeImageView ivHead;
	private TextView tv_qr;

	/**
	 * Overwritten by each getOwnInfo call, so only the reply carrying the newest request's sign is
	 * applied.
	 */
	private String strType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置窗口背景
		setContentView(R.layout.main_my);
		appContext = (AppContext) getApplicationContext();
		// 获取系统宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;// 宽度，像素单位
		// Must run before setView, which writes into the view fields bound here.
		findViewById();

		// If the lookup throws, ownInfo stays null and the views keep their layout defaults until
		// a server reply arrives.
		try {
			// 非游客查询出个人信息
			uid = AppContext.loginUser.getUserEternalId();
			ownInfo = AppContext.myDbUtils.findFirst(Selector.from(OwnInfo.class).where("uid", "=", uid));
			if (ownInfo != null) {
				setView(ownInfo);
				AppContext.setHeadImage(ivHead,ownInfo.getHead_icon(),this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Built outside the try, so the guest flag exists even when the database lookup fails;
		// substring(0, 1) needs uid to be non-empty.
		p = Pattern.compile("[a-zA-Z]");
		m = p.matcher(uid.substring(0, 1));
		setOnListener();

	}

	/**
	 * Passes the event's TranObject to getMessage.
	 */
	@Override
	public void onEventMainThread(
			com.calnolia.zzchatroom.tran.MessageEvent _messageEvent) {
		getMessage(_messageEvent.getObject());
	}

	/**
	 * Only type 4 is handled; the payload is cast to String and parsed as an XML reply, and any
	 * other type is ignored.
	 */
	public void getMessage(TranObject msg) {
		if (msg != null) {
			String str = (String) msg.getObject();
			InputStream inputStream = new ByteArrayInputStream(str.getBytes());
			switch (msg.getType()) {

			case 4:
				ResponMessage message = ResponMessage.parseXml(inputStream);
				if (message != null) {
					// Drops replies to earlier or other requests; only a parent sign equal to the
					// current strType gets through.
					if (message.getSignParent().equals(strType)) {
						String msgStr = message.getMsgStr();
						//xml解析
						try {
							AppContext.own = OwnInfo.praser(msgStr);
							String headIcon = AppContext.own != null ? AppContext.own.getHead_icon() : null;
							Pattern p = Pattern.compile("[a-zA-Z]");
							Matcher m = p.matcher(TextUtils.isEmpty(headIcon) ? "" : headIcon.substring(0, 1));
							SharePreferenceUtil util = new SharePreferenceUtil(
									MyActivity.this, "saveImage");
							// && binds tighter than ||, so this reads headIcon non-empty AND
							// ((first char a letter AND saved uid differs) OR saved URL differs
							// from the raw head icon).
							if (!TextUtils.isEmpty(headIcon) && (m.matches() && !util.getUid().equals(AppContext.own.getUid())
									|| !util.getHeadImgUrl().equals(AppContext.own.getHead_icon()))) {
								// Takes the text after the last underscore, so "x_123" gives
								// "123"; with no underscore, lastIndexOf returns -1 and the whole
								// string is used.
								String iconSid = headIcon
										.substring(headIcon.lastIndexOf("_") + 1,
												headIcon.length());
								String url = AppContext.hostUrl
										+ "/chatroom/filehandle.aspx?act=getimg&sid="
										+ iconSid;
								util.setHeadImgUrl(url, AppContext.own.getUid());
							}
							// Keeps exactly one OwnInfo row by clearing the table before saving,
							// then syncs the login user's shown name and redraws the screen.
							if (AppContext.own != null) {
								AppContext.myDbUtils.deleteAll(OwnInfo.class);
								AppContext.myDbUtils.save(AppContext.own);
								ownInfo = AppContext.own;
								appContext.getLoginUser().setUserShowName(AppContext.own.getUsername());
								setView(AppContext.own);
								AppContext.setHeadImage(ivHead,AppContext.own.getHead_icon(),this);
							}
						} catch (DbException e) {
							e.printStackTrace();
						}

					}

				}
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 游客情况
		if (m.matches()) {
			userName.setText(AppContext.loginUser.getUserShowName());
			ivHead.setImageResource(R.drawable.avatar_72);
			tv_lv.setText("游客登录");
			tv_respect_score.setText("0");
			tv_zz_score.setText("0");
			tv_business_score.setText("0");
			daoye.setText("0");
			gongye.setText("0");
			shuye.setText("0");
			tv_more.setVisibility(View.GONE);
			tv_visiting.setVisibility(View.GONE);
			impression_view.setVisibility(View.GONE);
			visiting_view.setVisibility(View.GONE);
			tv_qr.setVisibility(View.GONE);
		} else {
			// 获取个人信息
			getOwnInfo();
		}
	}

	private void setOnListener() {
		mBtLogout.setOnClickListener(this);
		ivHead.setOnClickListener(this);
		tv_more.setOnClickListener(this);
		tv_visiting.setOnClickListener(this);
		tv_qr.setOnClickListener(this);
		setting.setOnClickListener(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On a Back press the home screen is launched instead. The return value is true for every
		// Back event, both down and up, so the activity is not finished; all other keys go to
		// super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				Intent setIntent = new Intent(Intent.ACTION_MAIN);
				setIntent.addCategory(Intent.CATEGORY_HOME);
				setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(setIntent);
				break;
			default:
				break;
			}
		}
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.personal_icon:
				// Guests cannot change the photo. The activity is started through the parent, and
				// request code 0 matches the check in onResult.
				if (!m.matches()) {
					Intent intent = new Intent(this, SetMyHeadPhotosActivity.class);
					getParent().startActivityForResult(intent, 0);
				}
				break;
			case R.id.tv_qr:
				// 捕获二维码
				Intent intent = new Intent();
				intent.setClass(MyActivity.this, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);;
				break;
			case R.id.iv_setting:
				// 打开设置界面
				intent = new Intent(MyActivity.this, SettingActivity.class);
				startActivity(intent);
				break;
			case R.id.tv_more:
				Intent intent1 = new Intent(MyActivity.this,
						EditMyDataActivity.class);
				// Passes the uid and name of the profile last loaded into ownInfo.
				intent1.putExtra("uid", ownInfo.getUid());
				intent1.putExtra("name", ownInfo.getUsername());
				startActivity(intent1);
				break;
			case R.id.tv_visiting:
				try {
					// The QR content is the DESA-encrypted uid. Any exception, including a null
					// AppContext.own, is printed and no dialog is shown.
					String uri = DESA.encrypt(AppContext.own.getUid());
					Bitmap bitmap = BitmapUtil.createQRCode(uri ,(mScreenWidth/2));
					if (bitmap != null) {
						showDialog(bitmap,AppContext.own);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			default:
				break;

		}

	}
	/**
	 * A new Dialog is built on each call and kept in alertDialog. Its views are looked up from the
	 * inflated layout, and the nickname is cut to one line ending in an ellipsis.
	 */
	private void showDialog(Bitmap bitmap,OwnInfo info) {
		View v = LayoutInflater.from(this).inflate(R.layout.my_visiting, null);
		alertDialog = new Dialog(this, R.style.loading_dialog);
		alertDialog.setContentView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		alertDialog.show();
		myimage = (CustomShapeImageView) v
				.findViewById(R.id.personal_icon_visting);
		AppContext.setHeadImage(myimage,info.getHead_icon(),this);
		tv_my_nickname = (TextView) v.findViewById(R.id.tv_my_nickname);
		tv_my_nickname.setSingleLine();
		tv_my_nickname.setEllipsize(TextUtils.TruncateAt.END);
		qrimage = (ImageView) v.findViewById(R.id.qr_image);

		tv_my_nickname.setText(info.getUsername());
		qrimage.setImageBitmap(bitmap);

	}

	/**
	 * 重写onResult方法获取上一个activity传来的结果
	 */
	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		// Acts only on request code 0 with result code 0 and non-null data; the "name" extra is
		// passed as the new head icon.
		if (data != null) {
			if (resultCode == 0 && requestCode == 0) {
				String str_icon = data.getStringExtra("name");
				AppContext.setHeadImage(ivHead,str_icon,this);
			}
		}
	}

	public void setView(OwnInfo ownInfo1) {
		if (ownInfo1 != null) {
			userName.setText(ownInfo1.getUsername());
			// "1" selects the girl icon; "0" and any other value select the boy icon.
			switch (ownInfo1.getSex()) {
				case "1":
					tv_gender.setBackgroundResource(R.drawable.ic_sex_girl);
					break;
				case "0":
					tv_gender.setBackgroundResource(R.drawable.ic_sex_boy);
					break;
				default:
					tv_gender.setBackgroundResource(R.drawable.ic_sex_boy);
					break;
			}
			tv_lv.setText(ownInfo1.getUserlevel());
			// "0.0" shows as "0". A value in exponent form is expanded by BigDecimal, so "1.5E7"
			// shows "15000000"; any other value is shown as it is.
			if (ownInfo1.getScore().equals("0.0")) {
				tv_zz_score.setText("0");
			} else {
				if(ownInfo1.getScore().contains("E")){
					BigDecimal bd = new BigDecimal(ownInfo1.getScore());
					tv_zz_score.setText(bd.toPlainString());
					LogUtil.i("ownInfo.getScore()="+bd.toPlainString());
				}else {
					tv_zz_score.setText(ownInfo1.getScore());
				}

			}

			tv_respect_score.setText(ownInfo1.getRespect_work_score());
			tv_business_score.setText(ownInfo1.getBusiness_score());
			if (ownInfo1.getSys_score().equals("0.0")) {
				daoye.setText("0");
			} else {
				daoye.setText(ownInfo1.getSys_score());
			}
			// subString drops the fraction, so "12.50" shows "12".
			gongye.setText(subString(ownInfo1.getMetris_score()));
			shuye.setText(subString(ownInfo1.getProfessional_score()));

			tv_qq.setText(ownInfo1.getQq());

			// An empty address is rebuilt from the province, city and area rows found by sid; a
			// non-empty one is shown as it is.
			if (ownInfo1.getAdress().equals("")) {
				try {
					String provinceId = ownInfo1.getProvince_sid();
					CountryArea province = AppContext.myDbUtils.findFirst(Selector
							.from(CountryArea.class).where("sid", "=", ownInfo1.getProvince_sid()));
					CountryArea city = AppContext.myDbUtils.findFirst(Selector
							.from(CountryArea.class).where("sid", "=", ownInfo1.getCity_sid()));
					CountryArea area = AppContext.myDbUtils.findFirst(Selector
							.from(CountryArea.class).where("sid", "=", ownInfo1.getArea_sid()));
					if (province == null && city == null && area == null) {
						tv_address.setText("");
					} else {
						String address = "";
						// For these three province ids only the province name is shown.
						if (provinceId.equals("13564")
								|| provinceId.equals("13565")
								|| provinceId.equals("13566"))
						{
							address = province.getName();
						} else {
							// Otherwise the most specific level found wins; for example, a
							// province and a city with no area give "Province,City".
							if (area != null) {
								address = province.getName() + "," + city.getName()
										+ "," + area.getName();
							} else if (city != null) {
								address = province.getName() + "," + city.getName();
							} else if (province != null) {
								address = province.getName();
							}
						}
						tv_address.setText(address);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
			} else {
				tv_address.setText(ownInfo1.getAdress());
			}
			tv_signer.setText(ownInfo1.getSignutre());

		} else {
			// With no profile, only the name, level text and three counters are set.
			userName.setText(AppContext.loginUser.getUserShowName());
			tv_lv.setText("游客登录");
			daoye.setText("0");
			gongye.setText("0");
			shuye.setText("0");
		}

	}

	/**
	 * Cuts at the last dot, so "3.0" gives "3" and "1.2.3" gives "1.2"; strings without a dot are
	 * returned unchanged.
	 */
	private String subString(String str) {
		return str.contains(".") ? str.substring(0, str.lastIndexOf("."))
				: str;
	}

	/**
	 * Binds every view field. It must run after setContentView, or each lookup returns null.
	 */
	private void findViewById() {
		tv_gender = (ImageView) findViewById(R.id.tv_gender);
		userName = (TextView) findViewById(R.id.tv_nickname);
		tv_lv = (TextView) findViewById(R.id.tv_lv);
		tv_respect_score = (TextView) findViewById(R.id.tv_respect_score);
		tv_zz_score = (TextView) findViewById(R.id.tv_zz_score);
		tv_business_score = (TextView) findViewById(R.id.tv_business_score);
		daoye = (TextView) findViewById(R.id.daoye);
		gongye = (TextView) findViewById(R.id.gongye);
		shuye = (TextView) findViewById(R.id.shuye);
		tv_qq = (TextView) findViewById(R.id.tv_qq);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_signer = (TextView) findViewById(R.id.tv_signer);
		tv_more = (TextView) findViewById(R.id.tv_more);
		tv_visiting = (TextView) findViewById(R.id.tv_visiting);
		impression_view = findViewById(R.id.impression_view);
		visiting_view = findViewById(R.id.visiting_view);
		mBtLogout = (Button) findViewById(R.id.bt_logout);
		ivHead = (CustomShapeImageView) findViewById(R.id.personal_icon);
		tv_qr = (TextView) findViewById(R.id.tv_qr);
		setting = (ImageView) findViewById(R.id.iv_setting);
	}
	private void getOwnInfo(){
		// Does nothing unless the client has started and sClient exists, and in that case strType
		// keeps its old value.
		if(appContext.isClientStart() && AppContext.sClient!=null) {
			TranObject<String> o = new TranObject<String>(3);
			// 设置发送对象
			// 包装XML消息
			RequestMessage msg = new RequestMessage();
			msg.setType("3");
			msg.setVersion("150508");
			// Math.random() * 100000000 casts to 0..99999999, so n ranges from 10000000 to
			// 109999999. Its uppercase MD5 hex becomes the request's sign and is saved in strType
			// for matching in getMessage.
			int n = 10000000 + (int) (Math.random() * 100000000);
			strType = EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE);
			msg.setSignCurrent(strType);
			msg.setSignParent("");
			msg.setMarkCurrent("ZZCHAT0001");
			msg.setPageId(AppContext.pageId);
			// Both the sender id and the checked id are the login user's own id.
			msg.setfUid(appContext.getLoginUser().getUserEternalId());
			msg.setAct("getowninfo");
			msg.setDeviceType("3");
			msg.setCheckuid(appContext.getLoginUser().getUserEternalId());
			String str = RequestMessage.writeXmlStr(msg);
			LogUtil.i("receive owninfo：" + str);
			// The XML is encrypted with mode 3 and the mark above, then sent wrapped in a type-3
			// TranObject.
			String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
			o.setObject(encryptStr);
			AppContext.sClient.sendMsg(o);
		}

	}
}
