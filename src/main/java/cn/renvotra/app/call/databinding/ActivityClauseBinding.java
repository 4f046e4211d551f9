/*
 * Exposes the views of the activity_clause layout that the binding holds by id, a navigation image
 * and a web view, together with the bindable ClauseViewModel. It also offers static factories that
 * either inflate that layout or attach to a view already inflated from it. Each inflate or bind
 * overload without a component argument forwards to its twin with DataBindingUtil's default
 * component, which ends in inflateInternal or bind with R.layout.activity_clause. setViewModel is
 * abstract, so a concrete subclass decides how a new model marks its bindings for refresh.
 */
package cn.renvotra.app.call.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.clause.ClauseViewModel;

public abstract class ActivityClauseBinding extends ViewDataBinding {
  @NonNull
  public final ImageView navIco;

  @NonNull
  public final WebView webview;

  /**
   * Holds the model last given to setViewModel; getViewModel returns it, and it is null until one
   * is set.
   */
  @Bindable
  protected ClauseViewModel mViewModel;

  protected ActivityClauseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView navIco, WebView webview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.navIco = navIco;
    this.webview = webview;
  }

  public abstract void setViewModel(@Nullable ClauseViewModel viewModel);

  @Nullable
  public ClauseViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityClauseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityClauseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // LayoutInflater attaches the new tree to root only when attachToRoot is true; otherwise root
    // only supplies layout parameters.
    return ViewDataBinding.<ActivityClauseBinding>inflateInternal(inflater, R.layout.activity_clause, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityClauseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityClauseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and false, the tree is detached, so the caller must add getRoot() to a
    // container itself.
    return ViewDataBinding.<ActivityClauseBinding>inflateInternal(inflater, R.layout.activity_clause, null, false, component);
  }

  public static ActivityClauseBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityClauseBinding bind(@NonNull View view, @Nullable Object component) {
    // Looks up the binding for an existing view by the activity_clause layout id and casts it to
    // this type.
    return (ActivityClauseBinding)bind(component, view, R.layout.activity_clause);
  }
}
