/*
 * Binds TopicUpdateActivity's views. The constructor looks up fourteen views into the activity's
 * fields and gives six views a click listener that passes the clicked view to onViewClicked. Four
 * of those six are also fields. The binding keeps the target and the six clicked views so that
 * unbind can clear all fourteen fields and six listeners again. The one-argument constructor binds
 * against the activity's whole window.
 */
package com.calnolia.zzchatroom.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.view.WrapHeightGridView;

/**
 * Hand-written ButterKnife binding for TopicUpdateActivity (ButterKnife.bind loads it by the name
 * TopicUpdateActivity_ViewBinding): the @BindView fields and the @OnClick method onViewClicked.
 */
public class TopicUpdateActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second call to unbind is detected.
   */
  private TopicUpdateActivity target;

  /**
   * These six views are kept only so unbind can remove their listeners.
   */
  private View viewHeadTextNum;
  private View viewRightButton;
  private View viewAddTopicZhuanye;
  private View viewPopEmoji;
  private View viewPopPhoto;
  private View viewAppendix;

  @UiThread
  public TopicUpdateActivity_ViewBinding(TopicUpdateActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TopicUpdateActivity_ViewBinding(final TopicUpdateActivity target, View source) {
    this.target = target;

    // Each lookup fails with the quoted description if the id is missing from the layout or the
    // view has the wrong class.
    target.topTitle = Utils.findRequiredViewAsType(source, R.id.head_text_title, "field 'topTitle'", TextView.class);
    target.head_text_count = Utils.findRequiredViewAsType(source, R.id.head_text_count, "field 'head_text_count'", TextView.class);
    target.head_view = Utils.findRequiredViewAsType(source, R.id.head_view, "field 'head_view'", LinearLayout.class);
    // For a view that is both a field and a click target, bindClick finds it once under a
    // description naming both uses. castView then checks its class for the field, so a wrong
    // widget type fails here with the field's description.
    viewRightButton = bindClick(source, R.id.rightButton, "field 'btn_ok' and method 'onViewClicked'");
    target.btn_ok = Utils.castView(viewRightButton, R.id.rightButton, "field 'btn_ok'", Button.class);
    viewHeadTextNum = bindClick(source, R.id.head_text_num, "field 'head_text_num' and method 'onViewClicked'");
    target.head_text_num = Utils.castView(viewHeadTextNum, R.id.head_text_num, "field 'head_text_num'", TextView.class);
    target.topicTime = Utils.findRequiredViewAsType(source, R.id.add_topic_date, "field 'topicTime'", EditText.class);
    target.topicScore = Utils.findRequiredViewAsType(source, R.id.add_topic_seco, "field 'topicScore'", EditText.class);
    viewAddTopicZhuanye = bindClick(source, R.id.add_topic_zhuanye, "field 'topicType' and method 'onViewClicked'");
    target.topicType = Utils.castView(viewAddTopicZhuanye, R.id.add_topic_zhuanye, "field 'topicType'", TextView.class);
    target.topicName = Utils.findRequiredViewAsType(source, R.id.add_topin_name, "field 'topicName'", EditText.class);
    target.topicContent = Utils.findRequiredViewAsType(source, R.id.add_topin_content, "field 'topicContent'", EditText.class);
    // The lookup requires the project's WrapHeightGridView, so a plain GridView under this id
    // fails here.
    target.gv = Utils.findRequiredViewAsType(source, R.id.viewshow, "field 'gv'", WrapHeightGridView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", ScrollView.class);
    viewAppendix = bindClick(source, R.id.appendix, "field 'appendix' and method 'onViewClicked'");
    target.appendix = Utils.castView(viewAppendix, R.id.appendix, "field 'appendix'", TextView.class);
    target.shareListView = Utils.findRequiredViewAsType(source, R.id.lv_share, "field 'shareListView'", ListView.class);
    // These two views only receive clicks and are not stored in the activity.
    viewPopEmoji = bindClick(source, R.id.popEmoji, "method 'onViewClicked'");
    viewPopPhoto = bindClick(source, R.id.popPhoto, "method 'onViewClicked'");
  }

  private View bindClick(View source, int id, String who) {
    View view = Utils.findRequiredView(source, id, who);
    // The debouncing state is shared by all such listeners. A tap on one view right after a tap on
    // another is also dropped until the main thread runs the posted re-enable step.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // onViewClicked receives the view, which is how it tells the six click targets apart.
        target.onViewClicked(p0);
      }
    });
    return view;
  }

  /**
   * Clears the bound fields and click listeners. A second call throws, because target is already
   * null.
   */
  @Override
  @CallSuper
  public void unbind() {
    TopicUpdateActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so a second call throws before it touches any view.
    this.target = null;

    // Nulling the fields drops the activity's references to the views.
    target.topTitle = null;
    target.head_text_count = null;
    target.head_view = null;
    target.btn_ok = null;
    target.head_text_num = null;
    target.topicTime = null;
    target.topicScore = null;
    target.topicType = null;
    target.topicName = null;
    target.topicContent = null;
    target.gv = null;
    target.scrollView = null;
    target.appendix = null;
    target.shareListView = null;

    // Removing the listeners drops each view's reference back to this binding, and through it to
    // the activity.
    viewHeadTextNum.setOnClickListener(null);
    viewHeadTextNum = null;
    viewRightButton.setOnClickListener(null);
    viewRightButton = null;
    viewAddTopicZhuanye.setOnClickListener(null);
    viewAddTopicZhuanye = null;
    viewPopEmoji.setOnClickListener(null);
    viewPopEmoji = null;
    viewPopPhoto.setOnClickListener(null);
    viewPopPhoto = null;
    viewAppendix.setOnClickListener(null);
    viewAppendix = null;
  }
}
