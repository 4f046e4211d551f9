/*
 * Declares the binding type for the R.layout.item_record row. It holds the RecordItemViewModel in
 * a @Bindable field and leaves setViewModel to ItemRecordBindingImpl. The static inflate and bind
 * factories without a component argument forward DataBindingUtil.getDefaultComponent() to their
 * deprecated overloads, which call inflateInternal or the base bind with the item_record layout
 * id.
 */
package cn.renvotra.app.call.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.records.RecordItemViewModel;

public abstract class ItemRecordBinding extends ViewDataBinding {
  @Bindable
  protected cn.renvotra.app.call.ui.records.RecordItemViewModel mViewModel;

  protected ItemRecordBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  /**
   * ItemRecordBindingImpl stores the model, sets its dirty bit and requests a rebind.
   */
  public abstract void setViewModel(@Nullable RecordItemViewModel viewModel);

  @Nullable
  public RecordItemViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ItemRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @NonNull
  @Deprecated
  public static ItemRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates item_record; attachToRoot decides whether the new view is added to root.
    return ViewDataBinding.<ItemRecordBinding>inflateInternal(inflater, R.layout.item_record, root, attachToRoot, component);
  }

  @NonNull
  public static ItemRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater)}
   */
  @NonNull
  @Deprecated
  public static ItemRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, so the caller must place the returned root view
    // itself.
    return ViewDataBinding.<ItemRecordBinding>inflateInternal(inflater, R.layout.item_record, null, false, component);
  }

  public static ItemRecordBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static ItemRecordBinding bind(@NonNull View view, @Nullable Object component) {
    // Looks up the binding for view with the item_record layout id and casts it to this type.
    return (ItemRecordBinding)bind(component, view, R.layout.item_record);
  }
}
