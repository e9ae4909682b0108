/*
 * Custom AlertDialog with a title, a message and two text buttons, all taken from the
 * button_dialog layout when the dialog is created with the DIALOG_OK_CANCEL type. The text setters
 * write into those views, so they work only after onCreate has run, for example after show();
 * before that the view fields are null. Button clicks go through onClick, which forwards them to a
 * MyDialogListener or closes the dialog.
 */
package com.calnolia.zzchatroom.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;

public class CustomDialog extends AlertDialog implements View.OnClickListener {
    private Context mContext;
    private TextView title;
    private TextView msg;
    private TextView cancelButton;
    private TextView okButton;
   private AppContext context;
    /**
     * Selects the layout built in onCreate; it must not be null, because a switch on a null enum
     * throws NullPointerException.
     */
    private  AlertType type=null;
    public enum AlertType{
        DIALOG_OK_CANCEL;
    }
    private MyDialogListener listener;

    /**
     * With a listener set, clicks do not dismiss the dialog, so the listener has to call dismiss()
     * itself when the dialog should close.
     */
    public interface MyDialogListener {
        void onClick1(View v);
        void onClick2(View v);
    }
    /**
     * This constructor sets no listener, so either button only closes the dialog.
     */
    public CustomDialog(Context context, AlertType type) {
        super(context);
        mContext=context;
        // The cast requires the app's Application class to be AppContext, or this constructor
        // throws ClassCastException.
        this.context=(AppContext)mContext.getApplicationContext();
        this.type=type;
    }
    public CustomDialog(Context context,AlertType type, MyDialogListener listener) {
        super(context);
        mContext=context;
        this.listener = listener;
        this.type=type;
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setMsg(String msg) {
        this.msg.setText(msg);
    }

    public void setCancelButton(String str) {
        this.cancelButton.setText(str);
    }

    public void setOkButton(String str) {
        this.okButton.setText(str);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switch (type){
            case DIALOG_OK_CANCEL:
                View v =LayoutInflater.from(mContext).inflate(R.layout.button_dialog, null);
                RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.rl_button_dialog);
                title = (TextView) v.findViewById(R.id.tv_title);
                msg= (TextView) v.findViewById(R.id.tv_msg);
                cancelButton= (TextView) v.findViewById(R.id.tv_button1);
                // The dialog itself listens to both buttons, so onClick tells them apart by view
                // id.
                cancelButton.setOnClickListener(this);
                okButton= (TextView) v.findViewById(R.id.tv_button2);
                okButton.setOnClickListener(this);
                setContentView(layout);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Button 1 is treated as cancel and button 2 as ok; each maps to onClick1 or onClick2 on
        // the listener. Without a listener either button closes the dialog.
        if (listener == null) {
            dismiss();
            return;
        }
        switch (v.getId()) {
            case R.id.tv_button1:
                listener.onClick1(v);
                break;
            case R.id.tv_button2:
                listener.onClick2(v);
                break;
        }
    }
}
