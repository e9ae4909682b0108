/*
 * Search screen for the order lists. It reads the same "type" and "chatmsginfo" extras as the
 * tabbed screen, shows one EverythingWithoutFragment titled "搜索" in the seach_fragment container,
 * and passes every activity result to that fragment.
 */
package com.calnolia.zzchatroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.ChatMsgInfo;
import com.calnolia.zzchatroom.fragment.EverythingWithoutFragment;
import com.calnolia.zzchatroom.tran.MessageEvent;

public class EverythingWithoutSeachActivity extends BaseActivity implements OnClickListener {
    private AppContext appContext;
    private String type;
    private ChatMsgInfo chatMsgInfo;
    private EverythingWithoutFragment seachfragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_everything_without_seach);
        findViewById();
        init();
    }

    @Override
    public void onEventMainThread(MessageEvent msg) {

    }

    private void init() {
        appContext = (AppContext) getApplication();
        Bundle bundle = getIntent().getExtras();
        type = bundle.getString("type");
        chatMsgInfo = (ChatMsgInfo) bundle.getSerializable("chatmsginfo");
        // The fragment reference is kept so onActivityResult can reach it directly.
        seachfragment = EverythingWithoutFragment.newInstance("搜索", type, chatMsgInfo);
        getFragmentManager().beginTransaction()
                .replace(R.id.seach_fragment, seachfragment)
                .commit();
    }

    private void findViewById() {
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every request and result code unchanged, whatever its value.
        if (seachfragment != null) {
            seachfragment.onActivityResult(requestCode, resultCode, data);
        }
    }

}
