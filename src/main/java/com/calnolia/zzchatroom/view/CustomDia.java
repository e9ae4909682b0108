/*
 * Builds and shows an AlertDialog whose content is either a view passed in or a layout inflated
 * for one of the DiaType kinds, then lets callers configure it with chained calls that each return
 * the same instance. init() inflates the layout and looks up the optional parts by id, and each
 * setter checks its view for null, so a call that does not fit the current kind does nothing. The
 * cancel and dismiss callbacks are only stored until show() attaches them, so onDiaCancel and
 * onDiaDismiss must come before show(). Text typed into fields from addInput is mirrored by name
 * into inputTexts.
 */
package com.calnolia.zzchatroom.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.adapter.CustomDiaListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomDia {
    /**
     * Current text of each addInput field, keyed by its name. It is seeded with the initial text
     * ("" for null) and rewritten after every edit, so a confirm handler can read the values here.
     * A repeated name shares one entry, which holds whichever field changed last. show() also uses
     * its size to decide whether the window is made keyboard-focusable.
     */
    public Map<String, String> inputTexts = new HashMap<>();
    private Context context;
    private View contentView;
    /**
     * Chooses which layout init() inflates; CUSTOM keeps the view given to the constructor.
     */
    private DiaType diaType;

    /**
     * Looked up by id in whichever content view is in use, so it stays null when that layout has
     * no such id; the same holds for the nullable fields below.
     */
    private TextView title;
    @Nullable
    private LinearLayout btnLayout;
    @Nullable
    private TextView cancelBtn;
    @Nullable
    private TextView confirmBtn;
    @Nullable
    private View btnLine;

    /**
     * Set only for MULTIBTNORINPUT; addBtn and addInput append to it, and show() checks it when
     * choosing a transparent background.
     */
    private LinearLayout rootLayout;
    /**
     * Set only for HTML.
     */
    private WebView webView;
    /**
     * Set only for LIST.
     */
    private ListView listView;
    /**
     * Set for NORMAL and LOADING, where it holds the message text.
     */
    @Nullable
    private TextView content;

    private CancelCallback cancelCallback;
    private DismissCallback dismissCallback;

    /**
     * Created in init() before any content exists; the content view is attached only when show()
     * finds it not yet showing.
     */
    private AlertDialog dialog;

    /**
     * The title, button and divider ids are still looked up in the given view, so a custom layout
     * that reuses those ids gets the same button handling.
     */
    public CustomDia(Context context, View contentView) {
        this.context = context;
        this.contentView = contentView;
        this.diaType = DiaType.CUSTOM;

        init();
    }

    public CustomDia(Context context, DiaType diaType) {
        this.context = context;
        this.diaType = diaType;

        init();
    }

    /**
     * Both constructors call this, and every later call relies on contentView and the dialog it
     * creates. For LOADING the spinner animation starts here, before show().
     */
    private void init() {

        LayoutInflater inflater = LayoutInflater.from(context);
        dialog = new AlertDialog.Builder(context).create();

        switch (diaType) {
            case NORMAL:
                contentView = inflater.inflate(R.layout.customdia_normal, null);
                content = (TextView) ButterKnife.findById(contentView, R.id.tv_msg);
                break;
            case HTML:
                contentView = inflater.inflate(R.layout.customdia_html, null);
                webView = (WebView) ButterKnife.findById(contentView, R.id.webview);
                break;
            case MULTIBTNORINPUT:
                contentView = inflater.inflate(R.layout.customdia_multibtn, null);
                rootLayout = (LinearLayout) ButterKnife.findById(contentView, R.id.rootLayout);
                break;
            case LIST:
                contentView = inflater.inflate(R.layout.customdia_list, null);
                listView = (ListView) ButterKnife.findById(contentView, R.id.listview);
                break;
            case LOADING:
                contentView = inflater.inflate(R.layout.customdia_loading, null);
                content = (TextView) ButterKnife.findById(contentView, R.id.tv_msg);
                Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
                ButterKnife.findById(contentView, R.id.iv_loading).startAnimation(hyperspaceJumpAnimation);
                break;
        }

        title = (TextView) ButterKnife.findById(contentView,R.id.tv_title);
        btnLayout = (LinearLayout) ButterKnife.findById(contentView,R.id.btnLayout);
        confirmBtn = (TextView) ButterKnife.findById(contentView,R.id.btn_right);
        cancelBtn = (TextView) ButterKnife.findById(contentView,R.id.btn_left);
        btnLine = ButterKnife.findById(contentView,R.id.buttonLine);

        // Cap the dialog content height at 500dp
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int contentHeight = v.getHeight();
                int contentWidth = v.getWidth();
                // Runs after each layout pass. At density 2.0 the cap is 1000px, so a 1200px-tall
                // view gets new params with match-parent width (-1), 1000px height and centred
                // gravity; views at or below the cap keep their params.
                int needHeight = dp2px(context, 500);

                if (contentHeight > needHeight) {
                    System.out.println("changed!!!!");
                    contentView.setLayoutParams(new FrameLayout.LayoutParams(-1,needHeight,Gravity.CENTER));
                }
            }
        });

    }

    /**
     * Forces the title visible before setting its text; an empty title in a MULTIBTNORINPUT dialog
     * is one of the conditions for the transparent background in show().
     */
    public CustomDia title(String text) {
        if (title != null) {
            title.setVisibility(View.VISIBLE);
            title.setText(text);
        }
        return this;
    }

    public CustomDia contentText(String text) {
        if (content != null) {
            content.setText(text);
        }
        return this;
    }

    /**
     * Loads the string as UTF-8 HTML with no base URL; the cache mode prefers cached resources
     * over the network.
     */
    public CustomDia webContent(final String webcontent) {
        if (webView != null) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView.loadDataWithBaseURL(null, webcontent, "text/html", "UTF-8", null);
        }
        return this;
    }

    public CustomDia cancelText(String text) {
        if (cancelBtn != null) {
            cancelBtn.setText(text);
        }
        return this;
    }
    /**
     * Making the button bar and cancel button visible here is what later lets show() pick paired
     * or single-button backgrounds. A click only runs the callback with this wrapper; it does not
     * close the dialog.
     */
    public CustomDia cancelClick(final BtnCallback callback) {
        if (btnLayout != null) {
            btnLayout.setVisibility(View.VISIBLE);
        }
        if (cancelBtn != null) {
            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onclick(CustomDia.this);
                }
            });
        }
        return this;
    }

    public CustomDia confirmText(String text) {
        if (confirmBtn != null) {
            confirmBtn.setText(text);
        }
        return this;
    }
    /**
     * Same as cancelClick, for the right-hand button.
     */
    public CustomDia confirmClick(final BtnCallback callback) {
        if (btnLayout != null) {
            btnLayout.setVisibility(View.VISIBLE);
        }
        if (confirmBtn != null) {
            confirmBtn.setVisibility(View.VISIBLE);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onclick(CustomDia.this);
                }
            });
        }
        return this;
    }

    /**
     * Each call appends a new button to rootLayout, in call order, with match-parent width, 48dp
     * height and weight 1; outside MULTIBTNORINPUT it does nothing. A click calls back with this
     * wrapper without closing the dialog.
     */
    public CustomDia addBtn(String text, final BtnCallback callback) {
        if (rootLayout != null) {
            Button btn = new Button(context);
            btn.setText(text);
            btn.setTextColor(context.getResources().getColor(R.color.primary_font_color));
            btn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_white_aaaaaa));

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onclick(CustomDia.this);
                }
            });

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp2px(context, 48), 1);
            rootLayout.addView(btn, lp);
        }
        return this;
    }

    /**
     * Inflates one labelled field and appends it with the same size as addBtn. A null or empty
     * hint or text leaves that property unset, and ems or inputType of 0 or less keep the layout's
     * values; inputType takes android.text.InputType flags.
     */
    public CustomDia addInput(final String name, String text, String hint, final int ems, final int inputType) {
        if (rootLayout != null) {
            View v = LayoutInflater.from(context).inflate(R.layout.customdia_multiinput_item, null);
            //name
            ((TextView) ButterKnife.findById(v,R.id.name)).setText(name);
            //input
            EditText input = (EditText) ButterKnife.findById(v,R.id.input);
            if (hint != null && !hint.isEmpty()) {
                input.setHint(hint);
            }
            if (ems > 0) {
                input.setEms(ems);
            }
            if (inputType > 0) {
                input.setInputType(inputType);
            }
            if (text != null && !text.isEmpty()) {
                input.setText(text);
                // Puts the cursor after the preset text so typing continues at its end.
                input.setSelection(text.length());
            }

            // Seeding the map keeps the name present even if the user never edits the field.
            inputTexts.put(name, text==null ? "" :text);

            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    inputTexts.put(name, s.toString());
                }
            });

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp2px(context, 48), 1);
            rootLayout.addView(v, lp);
        }
        return this;
    }

    /**
     * Wraps the strings in the app's list adapter.
     */
    public CustomDia listData(List<String> datas) {
        listAdapter(new CustomDiaListAdapter(context, datas));
        return this;
    }
    /**
     * Requires a LIST dialog, because listView is only assigned for that kind.
     */
    public CustomDia listAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
        return this;
    }
    /**
     * The callback gets this wrapper, the clicked row view and its position in the list.
     */
    public CustomDia listItemClick(final ItemCallback callback) {
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    callback.onclick(CustomDia.this, view, i);
                }
            });
        }
        return this;
    }

    /**
     * Passed straight to the AlertDialog; false stops the back key from cancelling it.
     */
    public CustomDia cancelable(boolean b) {
        dialog.setCancelable(b);
        return this;
    }

    public CustomDia onDiaCancel(CancelCallback callback) {
        cancelCallback = callback;
        return this;
    }
    public CustomDia onDiaDismiss(DismissCallback callback) {
        dismissCallback = callback;
        return this;
    }

    /**
     * Every call re-applies the listeners and button styling, but the content view, window size
     * and focus flags are applied only while the dialog is not yet showing.
     */
    public CustomDia show() {

        if (cancelCallback != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancelCallback.oncancel(CustomDia.this);
                }
            });
        }
        if (dismissCallback != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    dismissCallback.ondismiss(CustomDia.this);
                }
            });
        }

        // With both buttons visible they get the paired left/right backgrounds and the divider
        // shows. With only one visible, or either missing from the layout, each present button
        // gets the single-button background and the divider is hidden.
        if (confirmBtn != null && cancelBtn != null) {
            if (confirmBtn.getVisibility() == View.VISIBLE && cancelBtn.getVisibility() == View.VISIBLE) {
                confirmBtn.setBackgroundResource(R.drawable.bg_dialog_okbutton);
                cancelBtn.setBackgroundResource(R.drawable.bg_dialog_cancelbutton);

                if (btnLine != null) {
                    btnLine.setVisibility(View.VISIBLE);
                }
            }
            else {
                confirmBtn.setBackgroundResource(R.drawable.customdia_bg_button);
                cancelBtn.setBackgroundResource(R.drawable.customdia_bg_button);

                if (btnLine != null) {
                    btnLine.setVisibility(View.GONE);
                }
            }
        }
        else {
            if (confirmBtn != null) {
                confirmBtn.setBackgroundResource(R.drawable.customdia_bg_button);
            }
            if (cancelBtn != null) {
                cancelBtn.setBackgroundResource(R.drawable.customdia_bg_button);
            }
            if (btnLine != null) {
                btnLine.setVisibility(View.GONE);
            }
        }

        if (!dialog.isShowing()) {

            dialog.show();


            // A MULTIBTNORINPUT dialog with an empty title and a hidden button bar gets a
            // transparent background, so only the added buttons and fields are drawn.
            if (rootLayout != null && title != null && title.getText().toString().equals("")
                    && btnLayout != null && btnLayout.getVisibility() == View.GONE) {
                contentView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }
            // Called after show() so it replaces the layout that AlertDialog sets up when it is
            // first shown.
            dialog.setContentView(contentView);
            // 300dp wide and wrap-content (-2) tall; at density 2.0 that is 600px wide.
            dialog.getWindow().setLayout(dp2px(context, 300), -2);

            // Let the input fields get focus and show the soft keyboard
            if (inputTexts.size() > 0) {
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }

        return this;
    }

    /**
     * Does nothing if the dialog is not showing.
     */
    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Null unless the content layout has tv_msg, as in NORMAL and LOADING; lets callers change the
     * message after show().
     */
    @Nullable
    public TextView getContent() {
        return content;
    }

    /**
     * Exposes the underlying AlertDialog for settings this wrapper does not cover.
     */
    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * Receives the wrapper so a handler can read inputTexts or call dismiss().
     */
    public interface BtnCallback {
        void onclick(CustomDia dia);
    }
    public interface ItemCallback {
        void onclick(CustomDia dia, View view, int position);
    }
    public interface CancelCallback {
        void oncancel(CustomDia dia);
    }
    public interface DismissCallback {
        void ondismiss(CustomDia dia);
    }
    /**
     * CUSTOM is chosen by the constructor that takes a view.
     */
    public enum DiaType {
        LIST, MULTIBTNORINPUT, NORMAL, HTML,LOADING, CUSTOM
    }


    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 45dp at density 1.5 is 67.5,
     * plus 0.5 gives 68.
     */
    public static int dp2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

}
