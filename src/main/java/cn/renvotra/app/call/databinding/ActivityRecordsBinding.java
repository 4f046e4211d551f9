/*
 * Declares the binding type for the activity_records layout. It exposes navIco and refreshLayout
 * as public fields, keeps the RecordsViewModel that getViewModel returns, and leaves setViewModel
 * to a subclass. Static inflate and bind methods create a binding for that layout; the overloads
 * without a component use DataBindingUtil's default component.
 */
package cn.renvotra.app.call.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.records.RecordsViewModel;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public abstract class ActivityRecordsBinding extends ViewDataBinding {
  @NonNull
  public final ImageView navIco;

  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @Bindable
  protected RecordsViewModel mViewModel;

  protected ActivityRecordsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView navIco, SmartRefreshLayout refreshLayout) {
    // _localFieldCount tells the base class how many observable slots to track; the records
    // subclass passes 4.
    super(_bindingComponent, _root, _localFieldCount);
    this.navIco = navIco;
    this.refreshLayout = refreshLayout;
  }

  public abstract void setViewModel(@Nullable RecordsViewModel viewModel);

  @Nullable
  public RecordsViewModel getViewModel() {
    // Returns null until setViewModel has been called.
    return mViewModel;
  }

  @NonNull
  public static ActivityRecordsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityRecordsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates activity_records into root when attachToRoot is true and returns
    // the binding for the inflated tree.
    return ViewDataBinding.<ActivityRecordsBinding>inflateInternal(inflater, R.layout.activity_records, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityRecordsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityRecordsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent and attachToRoot false, the inflated root is returned unattached.
    return ViewDataBinding.<ActivityRecordsBinding>inflateInternal(inflater, R.layout.activity_records, null, false, component);
  }

  public static ActivityRecordsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityRecordsBinding bind(@NonNull View view, @Nullable Object component) {
    // bind finds or creates the binding for view using the activity_records layout id, and the
    // result is cast to this type.
    return (ActivityRecordsBinding)bind(component, view, R.layout.activity_records);
  }
}
