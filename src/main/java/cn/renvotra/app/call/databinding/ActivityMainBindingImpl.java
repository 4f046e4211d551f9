/*
 * Connects a MainViewModel to the main screen's views. It pushes the current project name, a
 * drawer menu chosen by isAdmin, four click and refresh commands, and two list adapters into those
 * views. Setting the view model, or any change in one of its four observed fields, ORs a bit into
 * mDirtyFlags and requests a rebind. executeBindings later takes and clears those bits and updates
 * only the view groups whose masks match. Each pass re-registers listeners on the observables the
 * current view model holds, so replacing the view model moves the listeners with it. Every read or
 * write of mDirtyFlags inside the methods is wrapped in synchronized(this).
 */
package cn.renvotra.app.call.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import cn.renvotra.app.call.R;

public class ActivityMainBindingImpl extends ActivityMainBinding  {

    /**
     * No included layouts are handed to mapBindings, so every bound view is found in this layout's
     * own tree.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The single entry places the view with id nav_ico in slot 9 of the bindings array. That
        // view is found by id rather than by tag, and the constructor passes it first to the
        // superclass as an ImageView.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.nav_ico, 9);
    }
    // views
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.ImageView mboundView3;
    @NonNull
    private final androidx.recyclerview.widget.RecyclerView mboundView4;
    @NonNull
    private final androidx.recyclerview.widget.RecyclerView mboundView6;
    @NonNull
    private final android.widget.LinearLayout mboundView7;

    public ActivityMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks root once and returns a 10-slot array indexed by binding slot. Slot 9
        // comes from the id map, and the other slots come from the views' binding tags.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ActivityMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 4 is the number of locally observed fields. It matches local ids 0 to 3, which
        // updateRegistration uses and onFieldChange dispatches on.
        super(bindingComponent, root, 4
            , (android.widget.ImageView) bindings[9]
            , (com.google.android.material.navigation.NavigationView) bindings[8]
            , (android.widget.LinearLayout) bindings[1]
            , (com.scwang.smart.refresh.layout.SmartRefreshLayout) bindings[5]
            , (androidx.drawerlayout.widget.DrawerLayout) bindings[0]
            );
        this.mboundView2 = (android.widget.TextView) bindings[2];
        // The tag was only needed to locate the view during mapBindings, so it is cleared once the
        // view is stored.
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.ImageView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (androidx.recyclerview.widget.RecyclerView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView6 = (androidx.recyclerview.widget.RecyclerView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (android.widget.LinearLayout) bindings[7];
        this.mboundView7.setTag(null);
        this.navView.setTag(null);
        this.projectDropdown.setTag(null);
        this.refreshLayout.setTag(null);
        this.root.setTag(null);
        // Attaches this binding to the root view so a later bind on the same root can find it.
        setRootTag(root);
        // Required so the first pass fills every view. It replaces the field's all-ones start
        // value with 0x20, and 0x20 lies inside every mask tested in executeBindings (0x3f, 0x32,
        // 0x30, 0x31, 0x34, 0x38 and 0x20).
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment rather than OR: any partial bits already set are dropped,
                // because 0x20 alone selects every update block.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is set, meaning a rebind was requested but executeBindings has
            // not yet consumed it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 1, the view model, is the only id this binding accepts. Any other id returns
        // false so the caller knows this layout has no such variable.
        if (1 == variableId) {
            setViewModel((cn.renvotra.app.call.ui.main.MainViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable cn.renvotra.app.call.ui.main.MainViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x10 is inside masks 0x30, 0x31, 0x32, 0x34 and 0x38, so every value read from the
            // view model is refreshed. It is not inside 0x20, so the layout managers are kept.
            mDirtyFlags |= 0x10L;
        }
        // Tells property listeners on this binding that property 1 changed; the views themselves
        // update on the rebind requested next.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration, and slot i maps to dirty bit 1 <<
        // i. For example, a change to curProject in slot 2 sets 0x4. Returning true means a flag
        // was marked and a rebind follows; an unknown slot returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelGroupObservableList((androidx.databinding.ObservableList<cn.renvotra.app.call.ui.main.GroupItemViewModel>) object, fieldId);
            case 1 :
                return onChangeViewModelObservableList((androidx.databinding.ObservableList<cn.renvotra.app.call.ui.main.DeviceItemViewModel>) object, fieldId);
            case 2 :
                return onChangeViewModelCurProject((androidx.databinding.ObservableField<cn.renvotra.app.call.data.entity.ProjectDto>) object, fieldId);
            case 3 :
                return onChangeViewModelIsAdmin((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelGroupObservableList(androidx.databinding.ObservableList<cn.renvotra.app.call.ui.main.GroupItemViewModel> ViewModelGroupObservableList, int fieldId) {
        // Only a change reported with field id 0 marks the flag. Any other id returns false and
        // leaves the views as they are; the three handlers below follow the same rule.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelObservableList(androidx.databinding.ObservableList<cn.renvotra.app.call.ui.main.DeviceItemViewModel> ViewModelObservableList, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelCurProject(androidx.databinding.ObservableField<cn.renvotra.app.call.data.entity.ProjectDto> ViewModelCurProject, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsAdmin(androidx.databinding.ObservableField<java.lang.Boolean> ViewModelIsAdmin, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and zeroed under the lock. A change that arrives while the
            // views are being updated then sets fresh bits for the next pass instead of being
            // wiped with this one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once into a local so the whole pass works from one view model, even if setViewModel
        // runs meanwhile.
        cn.renvotra.app.call.ui.main.MainViewModel viewModel = mViewModel;
        androidx.databinding.ObservableList<cn.renvotra.app.call.ui.main.DeviceItemViewModel> viewModelObservableList = null;
        me.tatarka.bindingcollectionadapter2.ItemBinding viewModelItemBinding = null;
        int viewModelObservableListEmptyViewGONEViewVISIBLE = 0;
        int viewModelObservableListEmptyViewVISIBLEViewGONE = 0;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelOnRefreshCommand = null;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelSelectProjectCommand = null;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelOnLoadMoreCommand = null;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelShowCallRecordsCommand = null;
        me.tatarka.bindingcollectionadapter2.ItemBinding viewModelGroupItemBinding = null;
        androidx.databinding.ObservableList<cn.renvotra.app.call.ui.main.GroupItemViewModel> viewModelGroupObservableList = null;
        java.lang.String viewModelCurProjectProjectName = null;
        int viewModelIsAdminMenu = 0;

        // Each value below is read only when one of its inputs is dirty; otherwise its local keeps
        // its null or 0 default. The apply blocks further down test the same masks, so those
        // defaults are never written to views.
        if ((dirtyFlags & 0x3fL) != 0) {
            if ((dirtyFlags & 0x32L) != 0) {
                if (viewModel != null) {
                    // read viewModel.itemBinding
                    viewModelItemBinding = viewModel.itemBinding;
                    // read viewModel.observableList
                    viewModelObservableList = viewModel.observableList;
                }
                // Moves the slot-1 listener onto the current list. With no view model the list is
                // null and the listener is dropped.
                updateRegistration(1, viewModelObservableList);
                // read viewModel.observableList.size() == 0
                boolean viewModelObservableListEmpty = (viewModelObservableList != null ? viewModelObservableList.size() : 0) == 0;
                if(viewModelObservableListEmpty) {
                        dirtyFlags |= 0x200L;
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x100L;
                        dirtyFlags |= 0x400L;
                }
                // Example: three items give mboundView6 VISIBLE and mboundView7 GONE, while zero
                // items or a null list give the reverse.
                viewModelObservableListEmptyViewGONEViewVISIBLE = (viewModelObservableListEmpty) ? (android.view.View.GONE) : (android.view.View.VISIBLE);
                viewModelObservableListEmptyViewVISIBLEViewGONE = (viewModelObservableListEmpty) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
            }
            // The commands are plain fields, not observables. They are re-read only when the view
            // model is replaced (0x10) or on a full rebind (0x20); a change to a list or field
            // does not reach them.
            if ((dirtyFlags & 0x30L) != 0 && viewModel != null) {
                viewModelOnRefreshCommand = viewModel.onRefreshCommand;
                viewModelSelectProjectCommand = viewModel.selectProjectCommand;
                viewModelOnLoadMoreCommand = viewModel.onLoadMoreCommand;
                viewModelShowCallRecordsCommand = viewModel.showCallRecordsCommand;
            }
            if ((dirtyFlags & 0x31L) != 0) {
                if (viewModel != null) {
                    // read viewModel.groupItemBinding
                    viewModelGroupItemBinding = viewModel.groupItemBinding;
                    // read viewModel.groupObservableList
                    viewModelGroupObservableList = viewModel.groupObservableList;
                }
                // With slot 0 registered, adding or removing groups sets 0x1, which re-runs the
                // adapter step for mboundView4.
                updateRegistration(0, viewModelGroupObservableList);
            }
            if ((dirtyFlags & 0x34L) != 0) {
                androidx.databinding.ObservableField<cn.renvotra.app.call.data.entity.ProjectDto> viewModelCurProject = null;
                if (viewModel != null) {
                    // read viewModel.curProject
                    viewModelCurProject = viewModel.curProject;
                }
                updateRegistration(2, viewModelCurProject);
                cn.renvotra.app.call.data.entity.ProjectDto viewModelCurProjectGet = null;
                if (viewModelCurProject != null) {
                    // read viewModel.curProject.get()
                    viewModelCurProjectGet = viewModelCurProject.get();
                }
                // If curProject is missing or holds null, the name stays null and mboundView2 is
                // given null text.
                if (viewModelCurProjectGet != null) {
                    // read viewModel.curProject.get().getProjectName()
                    viewModelCurProjectProjectName = viewModelCurProjectGet.getProjectName();
                }
            }
            if ((dirtyFlags & 0x38L) != 0) {
                androidx.databinding.ObservableField<java.lang.Boolean> viewModelIsAdmin = null;
                if (viewModel != null) {
                    // read viewModel.isAdmin
                    viewModelIsAdmin = viewModel.isAdmin;
                }
                updateRegistration(3, viewModelIsAdmin);
                // read viewModel.isAdmin.get()
                boolean viewModelIsAdminGet = androidx.databinding.ViewDataBinding.safeUnbox(viewModelIsAdmin != null ? viewModelIsAdmin.get() : null);
                if(viewModelIsAdminGet) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
                viewModelIsAdminMenu = (viewModelIsAdminGet) ? (R.menu.activity_main_admin_drawer) : (R.menu.activity_main_drawer);
            }
        }

        if ((dirtyFlags & 0x34L) != 0) {
            // Runs on 0x4, 0x10 or 0x20 and may pass null when no project is set.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, viewModelCurProjectProjectName);
        }
        if ((dirtyFlags & 0x30L) != 0) {
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.mboundView3, viewModelShowCallRecordsCommand, false);
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.projectDropdown, viewModelSelectProjectCommand, false);
            // The refresh and load-more commands are bound together through the project's own
            // ViewAdapter, so replacing the view model updates both at once.
            cn.renvotra.app.call.binding.ViewAdapter.onRefreshAndLoadMoreCommand(this.refreshLayout, viewModelOnRefreshCommand, viewModelOnLoadMoreCommand);
        }
        if ((dirtyFlags & 0x20L) != 0) {
            // The layout managers depend on nothing in the view model, so only a full rebind sets
            // them. mboundView4 gets a horizontal, non-reversed linear manager, and mboundView6
            // gets the one from linear() with no arguments.
            me.goldze.mvvmhabit.binding.viewadapter.recyclerview.ViewAdapter.setLayoutManager(this.mboundView4, me.goldze.mvvmhabit.binding.viewadapter.recyclerview.LayoutManagers.linear(androidx.recyclerview.widget.RecyclerView.HORIZONTAL, false));
            me.goldze.mvvmhabit.binding.viewadapter.recyclerview.ViewAdapter.setLayoutManager(this.mboundView6, me.goldze.mvvmhabit.binding.viewadapter.recyclerview.LayoutManagers.linear());
        }
        if ((dirtyFlags & 0x31L) != 0) {
            // The group item binding and list are passed together. Both are null when there is no
            // view model.
            me.tatarka.bindingcollectionadapter2.BindingRecyclerViewAdapters.setAdapter(this.mboundView4, viewModelGroupItemBinding, viewModelGroupObservableList, null, null, null, null);
        }
        if ((dirtyFlags & 0x32L) != 0) {
            // The visibility pair and the adapter are set in the same block, so they are always
            // computed from the same list snapshot.
            this.mboundView6.setVisibility(viewModelObservableListEmptyViewGONEViewVISIBLE);
            me.tatarka.bindingcollectionadapter2.BindingRecyclerViewAdapters.setAdapter(this.mboundView6, viewModelItemBinding, viewModelObservableList, null, null, null, null);
            this.mboundView7.setVisibility(viewModelObservableListEmptyViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x38L) != 0) {
            // The menu resource chosen from isAdmin is handed to navView whenever isAdmin or the
            // view model changes.
            cn.renvotra.app.call.binding.ViewAdapter.setMenu(this.navView, viewModelIsAdminMenu);
        }
    }
    // dirty flag: 0x1 groupObservableList, 0x2 observableList, 0x4 curProject,
    // 0x8 isAdmin, 0x10 viewModel, 0x20 full rebind
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
