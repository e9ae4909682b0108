/*
 * Presents a score result using the same accept_question layout as the question dialog, inside a
 * Dialog with the loading_dialog style. The constructor looks up every view once, and each setter
 * then forwards one value to one view: title text and formatting, score, remark, rating,
 * evaluation text, button labels and the visibility of sections. Visibility setters take
 * View.VISIBLE, View.INVISIBLE or View.GONE. Button setters hand the underlying Dialog to the
 * callback, and show() attaches the layout at full size with cancelling turned off, so the dialog
 * is closed through dismiss().
 */
package com.calnolia.zzchatroom.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.interfaces.IScoreDialogCallBack;

public class ScoreDialog {
    private Activity ac;
    private View view;
    private Dialog showScoreAlertDialog;
    private LinearLayout ll_comment;
    private LinearLayout ll_beizhu;
    private LinearLayout ll_xingji;
    private TextView tv_score;
    private TextView tv_remark;
    private TextView questAndrEX;
    private TextView btn;
    private EditText questName;
    private EditText questScore;
    private RatingBar bar;
    private TextView pingj;
    private TextView btnCanle;
    private View view_accept;

    /**
     * All lookups happen here, so setters work both before and after show().
     */
    public ScoreDialog(Activity ac){

        this.ac = ac;
        view = LayoutInflater.from(ac).inflate(R.layout.accept_question, null,true);
        showScoreAlertDialog = new Dialog(ac, R.style.loading_dialog);
        ll_comment = (LinearLayout) view.findViewById(R.id.ll_comment);
        ll_beizhu = (LinearLayout) view.findViewById(R.id.ll_beizhu);
        ll_xingji = (LinearLayout) view.findViewById(R.id.ll_xingji);
        tv_score = (TextView) view.findViewById(R.id.tv_score);
        tv_remark = (TextView) view.findViewById(R.id.tv_remark);
        questAndrEX = (TextView)view.findViewById(R.id.agreed_questAndrEX);
        btn = (TextView) view.findViewById(R.id.btnAgreed);

        questName = (EditText) view.findViewById(R.id.agreed_quesContent);
        questScore = (EditText) view.findViewById(R.id.agreed_questScore);
        bar = (RatingBar) view.findViewById(R.id.ratingBar);
        pingj = (TextView) view.findViewById(R.id.tv_pingj);
        btnCanle = (TextView) view.findViewById(R.id.btncancle);
        view_accept = view.findViewById(R.id.view_accept);
    }

    /**
     * setCancelable(false) keeps the back key from closing it, so dismissal goes through dismiss()
     * or a button callback.
     */
    public void show(){

        showScoreAlertDialog.setCancelable(false);
        showScoreAlertDialog.setContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showScoreAlertDialog.show();
    }

    public void setTitle(CharSequence title){
        questAndrEX.setText(title);
    }

    /**
     * TextView ellipsizing usually needs a line limit from setTitleSingLine or setTitleMaxLines
     * before it has any effect.
     */
    public void setTitleEllipsize(TextUtils.TruncateAt where){

        questAndrEX.setEllipsize(where);
    }

    /**
     * Looks the title up again by the same id, so it changes the same TextView as the other title
     * setters.
     */
    public void setTitleSingLine(boolean  singleLine){

        TextView questAndrEX = (TextView) view.findViewById(R.id.agreed_questAndrEX);

        questAndrEX.setSingleLine(singleLine);
    }

    /**
     * Takes android.view.Gravity flags, for example Gravity.CENTER.
     */
    public void setTitleGravity (int gravity){

        questAndrEX.setGravity(gravity);
    }


    public void setTitleMaxLines(int maxlines){

        questAndrEX.setMaxLines(maxlines);
    }

    public void setScore(CharSequence score){

        tv_score.setText(score);
    }

    public void setRemark(CharSequence remark){

        tv_remark.setText(remark);
    }



    public void setXingJiVisibility(int visibility){

        ll_xingji.setVisibility(visibility);
    }

    public void setQuestionName(CharSequence name){

        questName.setText(name);
    }

    public void setQuestionNameVisibiliry(int Visibility){

        questName.setVisibility(Visibility);
    }

    public void setQuestionScore(CharSequence score){

        questScore.setText(score);
    }

    public void setQuestionScoreVisibility(int visibility){

        questScore.setVisibility(visibility);
    }

    /**
     * A float, so a value such as 3.5 can show a half star when the bar's step size allows it.
     */
    public void setBarRating(float rating){

        bar.setRating(rating);
    }

    public void setPingJia(CharSequence text){

        pingj.setText(text);
    }

    public void setCommemtVisibility(int visibility){

        ll_comment.setVisibility(visibility);
    }

    public void setRemarkVisibility(int visibility){

        ll_beizhu.setVisibility(visibility);
    }

    /**
     * Sets the label and the click handler together; the callback gets the Dialog, and a click
     * does not close it by itself.
     */
    public void setPositiveButton(CharSequence text, final IScoreDialogCallBack callBack){

        btn.setText(text);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callBack.onClick(showScoreAlertDialog);
            }
        });
    }

    /**
     * Changes only the label and keeps any handler set earlier.
     */
    public void setPositiveText(CharSequence text){

        btn.setText(text);

    }

    /**
     * Same as setPositiveButton, for the cancel button.
     */
    public void setNagetiveButton(CharSequence text, final IScoreDialogCallBack callBack){
        btnCanle.setText(text);
        btnCanle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callBack.onClick(showScoreAlertDialog);
            }
        });
    }

    public void setNagetiveText(CharSequence text){

        btnCanle.setText(text);
    }

    /**
     * Hiding it leaves the positive button as the only button for the user to close the dialog.
     */
    public void setNagetiveButtonVisibility(int visibility){

        btnCanle.setVisibility(visibility);
    }

    public void setAcceptVisibility(int visibility){

        view_accept.setVisibility(visibility);
    }

    public void dismiss(){

        if(showScoreAlertDialog !=null&&showScoreAlertDialog.isShowing()){
            showScoreAlertDialog.dismiss();
        }
    }

    /**
     * Returns false when no dialog exists.
     */
    public boolean isShowing(){

        return showScoreAlertDialog!=null?showScoreAlertDialog.isShowing():false;
    }
}
