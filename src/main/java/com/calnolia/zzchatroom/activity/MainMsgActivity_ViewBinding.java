/*
 * Binds MainMsgActivity's annotated view fields for ButterKnife.bind(this): the constructor looks
 * up each id under the source view and assigns it to the matching field, failing with an exception
 * when a view is missing or has the wrong type. unbind clears those fields and the stored target,
 * so a second call throws.
 */
package com.calnolia.zzchatroom.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.calnolia.zzchatroom.R;

public class MainMsgActivity_ViewBinding implements Unbinder {
  private MainMsgActivity target;

  @UiThread
  public MainMsgActivity_ViewBinding(MainMsgActivity target) {
    // This form searches the window's decor view, so the content view must already be set, as
    // onCreate does before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainMsgActivity_ViewBinding(MainMsgActivity target, View source) {
    this.target = target;

    target.head_text_title = Utils.findRequiredViewAsType(source, R.id.head_text_title, "field 'head_text_title'", TextView.class);
    target.head_text_count = Utils.findRequiredViewAsType(source, R.id.head_text_count, "field 'head_text_count'", TextView.class);
    target.headView = Utils.findRequiredViewAsType(source, R.id.head_view, "field 'headView'", LinearLayout.class);
    target.main_relativelayout_header = Utils.findRequiredViewAsType(source, R.id.inclu_head, "field 'main_relativelayout_header'", RelativeLayout.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.pull_refresh_list, "field 'mListView'", SwipeMenuListView.class);
    target.noData = Utils.findRequiredViewAsType(source, R.id.no_data, "field 'noData'", TextView.class);
    target.ll_chatroom = Utils.findRequiredViewAsType(source, R.id.lay, "field 'll_chatroom'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainMsgActivity target = this.target;
    // target is cleared below, so it doubles as the marker that unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.head_text_title = null;
    target.head_text_count = null;
    target.headView = null;
    target.main_relativelayout_header = null;
    target.mListView = null;
    target.noData = null;
    target.ll_chatroom = null;
  }
}
