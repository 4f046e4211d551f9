/*
 * Declares the binding type for the R.layout.item_group list item. It holds the GroupItemViewModel
 * in a @Bindable field, leaves setViewModel to the concrete subclass, and offers static factories
 * that inflate the layout or bind an existing view. The overloads without a component argument
 * pass DataBindingUtil.getDefaultComponent() to their deprecated counterparts, which call
 * inflateInternal or the base bind with the layout id.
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
import cn.renvotra.app.call.ui.main.GroupItemViewModel;

public abstract class ItemGroupBinding extends ViewDataBinding {
  @Bindable
  protected cn.renvotra.app.call.ui.main.GroupItemViewModel mViewModel;

  protected ItemGroupBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  /**
   * ItemGroupBindingImpl stores the model, marks it dirty and requests a rebind.
   */
  public abstract void setViewModel(@Nullable GroupItemViewModel viewModel);

  @Nullable
  public GroupItemViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ItemGroupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @NonNull
  @Deprecated
  public static ItemGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates item_group; attachToRoot decides whether the new view is added to root.
    return ViewDataBinding.<ItemGroupBinding>inflateInternal(inflater, R.layout.item_group, root, attachToRoot, component);
  }

  @NonNull
  public static ItemGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater)}
   */
  @NonNull
  @Deprecated
  public static ItemGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, so the caller must place the root view itself.
    return ViewDataBinding.<ItemGroupBinding>inflateInternal(inflater, R.layout.item_group, null, false, component);
  }

  public static ItemGroupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static ItemGroupBinding bind(@NonNull View view, @Nullable Object component) {
    // Looks up the binding for view with the item_group layout id and casts the result to this
    // type.
    return (ItemGroupBinding)bind(component, view, R.layout.item_group);
  }
}
