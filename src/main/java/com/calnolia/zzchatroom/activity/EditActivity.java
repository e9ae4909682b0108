/*
 * Lets the user edit one profile field and hands the new value back to the calling screen.
 * onCreate reads the field title and current value from the launching Intent and sets the editor's
 * hint, length limit and keyboard. The confirm button runs that field's checks, puts the text in
 * the "edit_text" extra and finishes with a field-specific result code. E-mail is the exception:
 * it is sent to the server first, the reply comes back through onEventMainThread and getMessage,
 * and Edit_Handler then returns the result or shows an error, with checkEmail and signCurrent
 * linking the request to its reply.
 */
package com.calnolia.zzchatroom.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.OwnInfo;
import com.calnolia.zzchatroom.bean.PublicBean;
import com.calnolia.zzchatroom.bean.ResponMessage;
import com.calnolia.zzchatroom.tran.MessageEvent;
import com.calnolia.zzchatroom.tran.TranObject;
import com.calnolia.zzchatroom.util.EmojiFilter;
import com.calnolia.zzchatroom.util.EncryptUtil;
import com.calnolia.zzchatroom.util.RegularExpression;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

// 个人信息编辑类
@SuppressLint("HandlerLeak")
public class EditActivity extends BaseActivity {
    /**
     * Result codes passed to setResult so the caller can tell which field the returned "edit_text"
     * belongs to; EMAIL is set only from Edit_Handler after the server replies.
     */
    protected static final int NACK_NAME = 201;
    protected static final int QQ = 202;
    protected static final int NAME = 203;
    protected static final int EMAIL = 204;
    protected static final int DEPARTMENT = 205;
    protected static final int TELE_NUM = 206;
    protected static final int GRADUATE_SCHOOL = 207;
    protected static final int PROFESSIONALS = 208;
    protected static final int WORK_LIFE = 209;
    protected static final int FEEL = 210;

    private AppContext appContext;
    /**
     * Rebuilt on each checkEmail call and used only to carry the e-mail into the request XML.
     */
    private OwnInfo msg;
    /**
     * Signature of the last e-mail request; a reply counts only if its signParent equals this
     * value.
     */
    private String signCurrent;

    Button back, confirm;
    TextView top_name;
    EditText edittext;
    /**
     * -1 means no request was ever sent, 1 means a request is waiting for its reply, 0 means the
     * reply was handled, so later replies are dropped.
     */
    private int checkEmail = -1;// 是否在等待服务端的邮箱校验结果
    String top_title = null;
    String value_edit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_data_edit_seting);
        this.appContext = (AppContext) this.getApplicationContext();
        back = (Button) findViewById(R.id.back_home);
        confirm = (Button) findViewById(R.id.rightButton);
        top_name = (TextView) findViewById(R.id.title);
        edittext = (EditText) findViewById(R.id.edit_seting);
        back.setText("取消");
        confirm.setText("确认");
        back.setVisibility(View.VISIBLE);
        confirm.setVisibility(View.VISIBLE);
        top_name.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        // Both extras are required: the switch below cannot work on a null title, and
        // value_edit.length() needs a non-null value.
        top_title = intent.getStringExtra("title");
        value_edit = intent.getStringExtra("price");
        //判断输入的字符串
        switch (top_title) {
            case "昵称":
                edittext.setHint("请输入你的昵称");
                edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});//最大16字符

                break;
            case "Q Q":
                edittext.setHint("请输入qq");
                edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});//最大16字符
                edittext.setInputType(InputType.TYPE_CLASS_NUMBER);//设置为数字键盘
                break;
            case "姓名":
                edittext.setHint("真实姓名");
                edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});//最大10字符
                break;
            case "手机":
                edittext.setHint("请输入手机号");
                edittext.setInputType(InputType.TYPE_CLASS_NUMBER);//设置为数字键盘
                edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});//最大12字符
                break;
            case "工作年限":
                edittext.setHint("请输入工作年限");
                // A two-character limit on a number keyboard keeps entries to 0-99, which matches
                // the range checked on confirm.
                edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});//最大2字符
                edittext.setInputType(InputType.TYPE_CLASS_NUMBER);//设置为数字键盘
                break;
            case "邮箱":
                edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});//最大50字符
                edittext.setHint("请输入你的邮箱");
                break;
            // No hint is set for this field, only a 200-character limit.
            case "感念":
                edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});//最大200字符
                break;
            case "毕业院校":
                edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});//最大50字符
                edittext.setHint("请输入毕业院校");
                break;
            case "所学专业":
                edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});//最大50字符
                edittext.setHint("请输入所学专业");
                break;
            case "单位":
                edittext.setHint("请输入单位名称");
                edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});//最大50字符
                break;
        }

        // Prefills the current value and puts the cursor after it, so for "abc" the selection
        // index is 3.
        edittext.setText(value_edit);
        edittext.setSelection(value_edit.length());
        top_name.setText(top_title);
        back.setOnClickListener(back_listener);
        confirm.setOnClickListener(confirm_listener);

    }

    private View.OnClickListener back_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    private View.OnClickListener confirm_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Hides the keyboard before a toast is shown or the screen closes.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
            switch (top_title) {
                case "昵称": {
                    Intent intent = new Intent();
                    String editString = edittext.getText().toString();
                    // Only the nickname refuses an empty value; most other branches treat "" as
                    // valid, which lets the user clear the field.
                    if (editString.equals("")) {
                        Toast.makeText(EditActivity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
                    } else if (editString.length() < 2) {
                        Toast.makeText(EditActivity.this, "昵称不能少于两个字", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        //过滤非法字符
                        String s = RegularExpression.stringFilter(editString);
                        if (editString.equals(s)) {
                            intent.putExtra("edit_text", editString);
                            setResult(NACK_NAME, intent);
                            finish();
                        } else {
                            Toast.makeText(EditActivity.this, "昵称不能输入特殊字符", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case "Q Q": {
                    Intent intent = new Intent();
                    String editString = edittext.getText().toString();
                    // An empty value passes, lengths 1-3 are rejected (for example "123"), and the
                    // 16-character filter caps the top of the 4-16 range.
                    if (!editString.equals("") && (editString.length() < 4)) {
                        Toast.makeText(EditActivity.this, "QQ号码应为4-16位的数字", Toast.LENGTH_SHORT).show();
                    } else {
                        intent.putExtra("edit_text", editString);
                        setResult(QQ, intent);
                        finish();
                    }
                    break;
                }
                case "姓名": {
                    Intent intent = new Intent();
                    String editString = edittext.getText().toString();
                    // Empty passes; a single character such as "A" is rejected before the
                    // special-character check runs.
                    if (!editString.equals("") && (editString.length() < 2)) {
                        Toast.makeText(EditActivity.this, "真实姓名不能少于两个字",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        String s = RegularExpression.stringFilter(editString);
                        if (editString.equals(s)) {
                            intent.putExtra("edit_text", editString);
                            setResult(NAME, intent);
                            finish();
                        } else {
                            Toast.makeText(EditActivity.this, "姓名不能输入特殊字符", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                // Does not finish here. Both an empty and a well-formed address go to the server,
                // and Edit_Handler closes the screen when the reply allows it.
                case "邮箱":
                    if (edittext.getText().toString().equals("")) {
                        checkEmail();
                    } else if (RegularExpression.isEmail(edittext.getText().toString())) {
                        checkEmail();
                    } else {
                        Toast.makeText(EditActivity.this, "邮箱设置不正确，请重新设置", Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case "单位": {
                    Intent intent = new Intent();
                    String editString = edittext.getText().toString();
                    // Empty is allowed; otherwise validgeneralchar must accept the whole string.
                    if (!editString.equals("") && !RegularExpression.validgeneralchar(editString)) {
                        Toast.makeText(EditActivity.this, "公司名称不能输入特殊字符", Toast.LENGTH_SHORT).show();
                    } else {
                        intent.putExtra("edit_text", editString);
                        setResult(DEPARTMENT, intent);
                        finish();
                    }
                    break;
                }
                case "手机": {
                    Intent intent = new Intent();
                    String editString = edittext.getText().toString();
                    // The results of these two calls are not used, so only the length rule below
                    // decides: lengths 1-6 fail, and 7-12 or empty pass.
                    RegularExpression.cellphone(editString);
                    RegularExpression.phone(editString);
                    if (!editString.equals("") && (editString.length() < 7)) {
                        Toast.makeText(EditActivity.this, "手机号7-12位", Toast.LENGTH_SHORT).show();
                    } else {
                        intent.putExtra("edit_text", editString);
                        setResult(TELE_NUM, intent);
                        finish();
                    }
                    break;
                }
                case "毕业院校": {
                    Intent intent = new Intent();
                    String editString = edittext.getText().toString();
                    if (!editString.equals("") && !RegularExpression.validgeneralchar(editString)) {
                        Toast.makeText(EditActivity.this, "学校名称不能输入特殊字符", Toast.LENGTH_SHORT).show();
                    } else {
                        intent.putExtra("edit_text", editString);
                        setResult(GRADUATE_SCHOOL, intent);
                        finish();
                    }
                    break;
                }
                case "所学专业": {
                    Intent intent = new Intent();
                    String editString = edittext.getText().toString();
                    if (!editString.equals("") && !RegularExpression.validgeneralchar(editString)) {
                        Toast.makeText(EditActivity.this, "专业名称不能输入特殊字符", Toast.LENGTH_SHORT).show();
                    } else {
                        intent.putExtra("edit_text", editString);
                        setResult(PROFESSIONALS, intent);
                        finish();
                    }

                    break;
                }
                case "工作年限": {
                    Intent intent = new Intent();
                    String editString = edittext.getText().toString();
                    // Empty passes. Otherwise the value is parsed, so "07" becomes 7 and is
                    // accepted, while anything outside 0-99 shows the range toast.
                    if (!editString.equals("") && ((Integer.valueOf(editString) < 0) || (100 <= Integer.valueOf(editString)))) {
                        Toast.makeText(EditActivity.this, "工作年限0-99年", Toast.LENGTH_SHORT).show();
                    } else {
                        intent.putExtra("edit_text", editString);
                        setResult(WORK_LIFE, intent);
                        finish();
                    }
                    break;
                }
                case "感念": {
                    Intent intent = new Intent();
                    //过滤单引号
                    String editString = edittext.getText().toString().replace("'", "’");
                    if (!editString.equals("") && (EmojiFilter.containsEmoji(editString))) {
                        Toast.makeText(EditActivity.this, "感念不能输入特殊字符", Toast.LENGTH_SHORT).show();
                    } else {
                        intent.putExtra("edit_text", editString);
                        setResult(FEEL, intent);
                        finish();
                    }
                    break;
                }
            }
        }
    };
    //Handler对象
    private Handler Edit_Handler = new Handler() {
        @SuppressLint("ShowToast")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // what 2 is the only code getMessage posts; obj is the server's one-character
                // status string.
                case 2:
                    String iResult = (String) msg.obj;
                    switch (iResult) {
                        // Statuses "0" and "2" keep the screen open so the user can change the
                        // address.
                        case "0":
                            Toast.makeText(getApplication(), "邮箱设置错误", Toast.LENGTH_SHORT).show();
                            break;
                        // Status "1" shows that an activation mail was sent and returns the text
                        // the editor holds now, not the text that was sent for checking.
                        case "1": {
                            Toast.makeText(getApplication(), "系统已向修改的邮箱发送激活邮件", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            String editString = edittext.getText().toString();
                            intent.putExtra("edit_text", editString);
                            setResult(EMAIL, intent);
                            finish();
                            break;
                        }
                        case "2":
                            Toast.makeText(getApplication(), "该邮箱已经注册，请重新填写邮箱", Toast.LENGTH_SHORT).show();
                            break;
                        // Statuses "3" and "4" return the address under EMAIL with no toast; any
                        // other status does nothing.
                        case "3": {
                            Intent intent = new Intent();
                            String editString = edittext.getText().toString();
                            intent.putExtra("edit_text", editString);
                            setResult(EMAIL, intent);
                            finish();
                            break;
                        }
                        case "4": {
                            Intent intent = new Intent();
                            String editString = edittext.getText().toString();
                            intent.putExtra("edit_text", editString);
                            setResult(EMAIL, intent);
                            finish();
                            break;
                        }
                    }
                    break;

            }
        }

    };

    /**
     * 向服务端发送邮箱校验请求
     */
    private void checkEmail() {
        // If the client is not started or sClient is null, nothing is sent and the confirm tap has
        // no effect.
        if (appContext.isClientStart()) {
            // Marked as waiting before sending, so a reply that arrives quickly is still accepted.
            checkEmail = 1;
            if (AppContext.sClient != null) {
                TranObject<String> o = new TranObject<>(3);
                msg = new OwnInfo();
                PublicBean bean = new PublicBean();
                bean.setType("3");
                bean.setVersion("150508");
                // Math.random()*1E08 truncates to 0..99999999, so n falls in 10000000..109999999,
                // an eight- or nine-digit number.
                int n = 10000000 + (int) (Math.random() * 1E08);
                // The uppercase MD5 hex of n becomes this request's signature; the server is
                // expected to echo it as signParent.
                bean.setSignCurrent(EncryptUtil.get32MD5Str(String.valueOf(n)).toUpperCase(Locale.CHINESE));
                bean.setSignParent("");
                // Saved so getMessage can match the reply to this request.
                this.signCurrent = bean.getSignCurrent();
                bean.setMarkCurrent("ZZCHAT0001");
                bean.setPageid(AppContext.pageId);
                bean.setFuid(this.appContext.getLoginUser().getUserEternalId());
                bean.setAct("checkemail");
                bean.setDevicetype("3");
                // The address is read from the editor again here, so the request carries what is
                // on screen when confirm is tapped.
                msg.setEmail(edittext.getText().toString());
                String str = msg.writeEmailXml(msg, bean);
                // The XML is encrypted, wrapped in a type-3 TranObject and sent; the reply comes
                // back asynchronously as type 4.
                String encryptStr = EncryptUtil.getEncryptMsgString(3, "ZZCHAT0001", str);
                o.setObject(encryptStr);
                AppContext.sClient.sendMsg(o);
            }
        }

    }

    //EventBus回调，接收服务发回的数据
    @Override
    public void onEventMainThread(MessageEvent msg) {
        // Every server event comes through here; getMessage decides whether it concerns this
        // screen.
        TranObject message = msg.getObject();
        getMessage(message);
    }

    /**
     * 处理EventBus发回来的数据并放到handler信道里
     *
     * @param msg 服务发回TranObject对象
     */
    public void getMessage(TranObject msg) {
        // A null event is ignored; otherwise the payload must be a String holding the reply XML.
        if (msg != null) {
            String str = (String) msg.getObject();
            // str.getBytes() uses the platform's default charset to turn the reply into the byte
            // stream the parser reads.
            InputStream inputStream = new ByteArrayInputStream(str.getBytes());
            switch (msg.getType()) {
                // Only type 4 replies are handled; other types are skipped after being read as a
                // string.
                case 4: {
                    ResponMessage message = ResponMessage.parseXml(inputStream);
                    String str1 = message.getMsgStr();
                    // A reply is accepted only if it answers the last request (signParent equals
                    // signCurrent) and carries a status of at most one character.
                    if (message.getSignParent() != null && this.signCurrent != null && this.signCurrent.equals(message.getSignParent())
                            && (str1.length() <= 1)) {
                        // Resetting to 0 before posting makes any repeated matching reply a no-op,
                        // so the screen finishes at most once per request.
                        if (checkEmail == 1) {
                            checkEmail = 0;
                            Message m = Message.obtain();
                            m.what = 2;
                            m.obj = str1;
                            // Passed to Edit_Handler, which shows the toast and calls setResult
                            // and finish.
                            Edit_Handler.sendMessage(m);// 发送消息跟新UI
                        }
                    }
                    break;
                }
            }
        }

    }
}
