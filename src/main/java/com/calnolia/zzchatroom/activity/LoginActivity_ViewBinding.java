/*
 * Binds LoginActivity's views. The constructor looks up three views into the activity's fields and
 * gives five buttons a click listener that passes the clicked view to onViewClicked. It keeps the
 * target and those five views so that unbind can clear the fields and listeners again. The
 * one-argument constructor binds against the activity's whole window.
 */
package com.calnolia.zzchatroom.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calnolia.zzchatroom.R;
import com.meg7.widget.CustomShapeImageView;

/**
 * Hand-written ButterKnife binding for LoginActivity (ButterKnife.bind loads it by the name
 * LoginActivity_ViewBinding): the @BindView fields and the @OnClick method onViewClicked.
 */
public class LoginActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second call to unbind is detected.
   */
  private LoginActivity target;

  /**
   * These five views are kept only so unbind can remove their listeners.
   */
  private View viewLoginBtn;
  private View viewRegistBtn;
  private View viewVisitorLoginBtn;
  private View viewFindPasswordBtn;
  private View viewSetting;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    // Each lookup fails with the quoted description if the id is missing from the layout or the
    // view is not of the given class, so a layout change shows which field broke.
    target.mUsername = Utils.findRequiredViewAsType(source, R.id.login_username, "field 'mUsername'", EditText.class);
    target.mPassword = Utils.findRequiredViewAsType(source, R.id.login_password, "field 'mPassword'", EditText.class);
    target.imageIcon = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageIcon'", CustomShapeImageView.class);
    // All five buttons call the same target method, which gets the clicked view and must tell the
    // buttons apart by it.
    viewLoginBtn = bindClick(source, R.id.login_btn, "method 'onViewClicked'");
    viewRegistBtn = bindClick(source, R.id.regist_btn, "method 'onViewClicked'");
    viewVisitorLoginBtn = bindClick(source, R.id.visitor_login_btn, "method 'onViewClicked'");
    viewFindPasswordBtn = bindClick(source, R.id.find_password_btn, "method 'onViewClicked'");
    viewSetting = bindClick(source, R.id.setting, "method 'onViewClicked'");
  }

  private View bindClick(View source, int id, String who) {
    View view = Utils.findRequiredView(source, id, who);
    // After a click, the debouncing listener posts a re-enable step to the main thread and drops
    // any click that comes before that step runs. A quick double tap on the login button therefore
    // runs onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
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
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so a second call throws before it touches any view.
    this.target = null;

    target.mUsername = null;
    target.mPassword = null;
    target.imageIcon = null;

    // Removing the listeners drops each view's reference back to this binding, and through it to
    // the activity.
    viewLoginBtn.setOnClickListener(null);
    viewLoginBtn = null;
    viewRegistBtn.setOnClickListener(null);
    viewRegistBtn = null;
    viewVisitorLoginBtn.setOnClickListener(null);
    viewVisitorLoginBtn = null;
    viewFindPasswordBtn.setOnClickListener(null);
    viewFindPasswordBtn = null;
    viewSetting.setOnClickListener(null);
    viewSetting = null;
  }
}
