/*
 * Wires a ClauseViewModel to the clause screen: the model's observable title feeds the TextView,
 * and its exitCommand becomes the click handler of the navigation image. Changes are tracked as
 * bits in mDirtyFlags: 0x1 for a new title value, 0x2 for a new view model and 0x4 for a full
 * invalidation. Each setter or change callback sets its bit and asks for a rebind. executeBindings
 * then takes and clears the flags under a lock and applies only the updates whose bits are set.
 */
package cn.renvotra.app.call.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.clause.ClauseViewModel;

import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter;

public class ActivityClauseBindingImpl extends ActivityClauseBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    // Only the web view is found by id, at slot 3 of the bindings array; slots 0 to 2 are views
    // located by their tags.
    sViewsWithIds.put(R.id.webview, 3);
  }

  // views
  @NonNull
  private final LinearLayout mboundView0;

  @NonNull
  private final TextView mboundView2;

  /**
   * Starts with every bit set, and is replaced by 0x4 when the constructor calls invalidateAll.
   */
  private long mDirtyFlags = -1L;

  public ActivityClauseBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings fills a 4-slot array: 0 the root LinearLayout, 1 the navigation image, 2 the
    // title text, 3 the web view.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private ActivityClauseBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The 1 is the number of observed local fields; only viewModel.title is registered, as field
    // 0.
    super(bindingComponent, root, 1
        , (ImageView) bindings[1]
        , (WebView) bindings[3]
        );
    this.mboundView0 = (LinearLayout) bindings[0];
    // Clearing the tags drops the markers used to find these views, now that the fields hold them.
    this.mboundView0.setTag(null);
    this.mboundView2 = (TextView) bindings[2];
    this.mboundView2.setTag(null);
    this.navIco.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x4 lies in both the 0x7 and 0x6 masks, so the next pass binds both the title text and
        // the click command.
        mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // Returns false for any id other than 1, so a caller can tell that the variable does not
    // belong to this layout.
    boolean variableSet = true;
    // 1 is the id of the viewModel variable
    if (1 == variableId) {
      setViewModel((ClauseViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewModel(@Nullable ClauseViewModel ViewModel) {
    this.mViewModel = ViewModel;
    synchronized(this) {
      // 0x2 falls in both masks, so a new model refreshes both the title and the exit command;
      // notifyPropertyChanged(1) then reports the viewModel change to observers.
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(1);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        // Field 0 is the title observable registered in executeBindings; any other local field id
        // is ignored.
        return onChangeViewModelTitle((ObservableField<String>) object, fieldId);
    }
    return false;
  }
  private boolean onChangeViewModelTitle(ObservableField<String> ViewModelTitle, int fieldId) {
    // 0 means the whole field changed
    if (fieldId == 0) {
      synchronized(this) {
        // Only bit 0x1 is set, so the next pass re-reads the title text and leaves the click
        // command alone.
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Snapshotting and clearing under the lock means a change arriving mid-pass sets a fresh bit
      // and triggers another rebind instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    ClauseViewModel viewModel = mViewModel;
    String viewModelTitleGet = null;
    ObservableField<String> viewModelTitle = null;
    BindingCommand viewModelExitCommand = null;

    // Example: a title change alone gives flags 0x1, which passes the 0x7 test but not the 0x6
    // test, so only the text is updated.
    if ((dirtyFlags & 0x7L) != 0) {


        if (viewModel != null) {
          // read viewModel.title
          viewModelTitle = viewModel.title;
        }
        // This runs even when the title is null, so a previous model's title stops being observed;
        // a new field's changes then reach onFieldChange as id 0.
        updateRegistration(0, viewModelTitle);


        if (viewModelTitle != null) {
          // read viewModel.title.get()
          viewModelTitleGet = viewModelTitle.get();
        }
    }
    if ((dirtyFlags & 0x6L) != 0) {

        if (viewModel != null) {
          // read viewModel.exitCommand
          viewModelExitCommand = viewModel.exitCommand;
        }
    }
    if ((dirtyFlags & 0x7L) != 0) {

      TextViewBindingAdapter.setText(this.mboundView2, viewModelTitleGet);
    }
    if ((dirtyFlags & 0x6L) != 0) {

      // A null view model leaves the command null when it is passed for the navigation image.
      ViewAdapter.onClickCommand(this.navIco, viewModelExitCommand, false);
    }
  }
}
