/*
 * Wraps a plain Dialog, in the loading_dialog style, around the accept_question layout, whose
 * views are looked up once in the constructor. Setters fill in the title, question text and score
 * and wire the two buttons. show() then attaches the layout at full size and makes the dialog
 * non-cancelable, so it closes only through dismiss(), for example from a button callback.
 */
package com.calnolia.zzchatroom.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.interfaces.IQuestionDialogCallBack;

/**
 * 回答问题的对话框
 */

public class QuestionDialog {

    private Dialog alertDialog;
    private Activity ac;
    private View view;
    private TextView questAndrEX;
    private LinearLayout qName;
    private LinearLayout qScore;
    private EditText questScore;
    private TextView btnCanle;
    private TextView btn;
    private IQuestionDialogCallBack mCallBack;
    private LinearLayout questionerContentLinear;
    private TextView questionerContent;

    /**
     * Inflating and lookup happen here, so every setter can be called before show(); the Dialog
     * has no content until show().
     */
    public QuestionDialog(Activity ac){
        this.ac = ac;
        view = LayoutInflater.from(ac).inflate(R.layout.accept_question, null,true);
        alertDialog = new Dialog(ac, R.style.loading_dialog);
        questAndrEX = (TextView)view.findViewById(R.id.agreed_questAndrEX);
        qName = (LinearLayout) view.findViewById(R.id.qname);
        qScore = (LinearLayout) view.findViewById(R.id.qCon);
        questScore = (EditText) view.findViewById(R.id.agreed_questScore);
        btnCanle = (TextView) view.findViewById(R.id.btncancle);
        btn = (TextView) view.findViewById(R.id.btnAgreed);
        questionerContentLinear = (LinearLayout) view.findViewById(R.id.li_questioner_content);
        questionerContent = (TextView) view.findViewById(R.id.questioner_content);

    }

    public void setTitle(String title){

        questAndrEX.setText(title);
    }

    /**
     * The callback receives the underlying Dialog, not this wrapper; a click does not dismiss it
     * on its own.
     */
    public void setPositiveButton(final IQuestionDialogCallBack callBack){

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onClick(alertDialog);
            }
        });
    }
    public void setNagetiveButton(final IQuestionDialogCallBack callBack) {

        btnCanle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callBack.onClick(alertDialog);
            }
        });
    }

    /**
     * Shows the question container and lets long text scroll inside the TextView.
     */
    public void setQuestionName(CharSequence name){
        questionerContentLinear.setVisibility(View.VISIBLE);
        questionerContent.setText(name);
        questionerContent.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    /**
     * Shows the score row and makes the field non-focusable, so the score is displayed but cannot
     * be edited.
     */
    public void setQuestionScore(CharSequence score){

        qScore.setVisibility(View.VISIBLE);
        questScore.setText(score);
        questScore.setFocusable(false);
    }

    /**
     * With the back key and outside touches disabled, closing depends on dismiss() or a button
     * callback.
     */
    public void show(){
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        alertDialog.show();
    }

    public void dismiss(){
        if(alertDialog !=null&&alertDialog.isShowing()){
            alertDialog.dismiss();
        }
    }

    public boolean isShowing(){

        // Returns false when no dialog exists.
        return alertDialog!=null?alertDialog.isShowing():false;
    }
}
