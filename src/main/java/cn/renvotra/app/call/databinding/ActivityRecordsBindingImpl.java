/*
 * Binds a RecordsViewModel to the records screen. The group name and formatted start and end dates
 * go into text views, five commands go into click and refresh handlers, and the record list goes
 * into mboundView8, with mboundView9 shown instead when the list is empty. setViewModel and
 * changes to the four observed fields each OR a bit into mDirtyFlags and request a rebind.
 * executeBindings takes and clears those bits and updates only the views whose masks match,
 * re-registering listeners in slots 0 to 3 on the observables the current view model holds.
 */
package cn.renvotra.app.call.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ActivityRecordsBindingImpl extends ActivityRecordsBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // With no id map, mapBindings fills all ten slots from the views' binding tags.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView2;
    @NonNull
    private final android.widget.TextView mboundView3;
    @NonNull
    private final android.widget.LinearLayout mboundView4;
    @NonNull
    private final android.widget.TextView mboundView5;
    @NonNull
    private final android.widget.TextView mboundView6;
    @NonNull
    private final androidx.recyclerview.widget.RecyclerView mboundView8;
    @NonNull
    private final android.widget.LinearLayout mboundView9;

    public ActivityRecordsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks root once and returns a 10-slot array indexed by binding slot.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ActivityRecordsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 1 and 7 go to the superclass as navIco and refreshLayout; the other eight slots
        // fill the private fields below. The 4 matches observed slots 0 to 3 in onFieldChange.
        super(bindingComponent, root, 4
            , (android.widget.ImageView) bindings[1]
            , (com.scwang.smart.refresh.layout.SmartRefreshLayout) bindings[7]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Each tag served only to locate its view during mapBindings, so it is cleared once the
        // view is stored.
        this.mboundView0.setTag(null);
        this.mboundView2 = (android.widget.LinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.LinearLayout) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView8 = (androidx.recyclerview.widget.RecyclerView) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (android.widget.LinearLayout) bindings[9];
        this.mboundView9.setTag(null);
        this.navIco.setTag(null);
        this.refreshLayout.setTag(null);
        setRootTag(root);
        // Replaces the all-ones start value with 0x20, which lies inside every mask
        // executeBindings tests, so the first pass fills every view and sets the layout manager.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while a requested rebind has not yet been consumed by executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 1, the view model, is accepted; any other id returns false.
        if (1 == variableId) {
            setViewModel((cn.renvotra.app.call.ui.records.RecordsViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable cn.renvotra.app.call.ui.records.RecordsViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x10 is inside masks 0x30, 0x31, 0x32, 0x34 and 0x38 but not 0x20, so a new view
            // model refreshes every text, command and list while mboundView8 keeps its layout
            // manager.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot i maps to dirty bit 1 << i: 0 endDate gives 0x1, 1 observableList gives 0x2, 2
        // startDate gives 0x4, and 3 curGroupName gives 0x8. An unknown slot returns false and no
        // rebind follows.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelEndDate((androidx.databinding.ObservableField<java.util.Date>) object, fieldId);
            case 1 :
                return onChangeViewModelObservableList((androidx.databinding.ObservableList<cn.renvotra.app.call.ui.records.RecordItemViewModel>) object, fieldId);
            case 2 :
                return onChangeViewModelStartDate((androidx.databinding.ObservableField<java.util.Date>) object, fieldId);
            case 3 :
                return onChangeViewModelCurGroupName((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelEndDate(androidx.databinding.ObservableField<java.util.Date> ViewModelEndDate, int fieldId) {
        // Only field id 0 counts as a change here; the same rule holds in the three handlers
        // below.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelObservableList(androidx.databinding.ObservableList<cn.renvotra.app.call.ui.records.RecordItemViewModel> ViewModelObservableList, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelStartDate(androidx.databinding.ObservableField<java.util.Date> ViewModelStartDate, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelCurGroupName(androidx.databinding.ObservableField<java.lang.String> ViewModelCurGroupName, int fieldId) {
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
            // Taking and zeroing the flags under the lock means a change that arrives during this
            // pass sets bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // A single local copy keeps the whole pass on one view model even if setViewModel runs
        // meanwhile.
        cn.renvotra.app.call.ui.records.RecordsViewModel viewModel = mViewModel;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelOnRefreshCommand = null;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelOnLoadMoreCommand = null;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelSelectDateRangeCommand = null;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelExitCommand = null;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelSelectGroupCommand = null;
        int viewModelObservableListEmptyViewGONEViewVISIBLE = 0;
        int viewModelObservableListEmptyViewVISIBLEViewGONE = 0;
        me.tatarka.bindingcollectionadapter2.ItemBinding viewModelItemBinding = null;
        androidx.databinding.ObservableList<cn.renvotra.app.call.ui.records.RecordItemViewModel> viewModelObservableList = null;
        java.lang.String viewModelEndDateFormatDate = null;
        java.lang.String viewModelStartDateFormatDate = null;
        java.lang.String viewModelCurGroupNameGet = null;

        // Values are read only for the masks that are dirty. Each mask is tested again below
        // before its views are touched, so the unread null or 0 defaults never reach a view.
        if ((dirtyFlags & 0x3fL) != 0) {
                if ((dirtyFlags & 0x31L) != 0) {
                    androidx.databinding.ObservableField<java.util.Date> viewModelEndDate = null;
                    if (viewModel != null) {
                        // read viewModel.endDate
                        viewModelEndDate = viewModel.endDate;
                    }
                    // Registers slot 0 on the current endDate field, or drops the listener when
                    // the view model is absent.
                    updateRegistration(0, viewModelEndDate);
                    // read Utils.formatDate(viewModel.endDate.get())
                    viewModelEndDateFormatDate = cn.renvotra.app.call.utils.Utils.formatDate(viewModelEndDate != null ? viewModelEndDate.get() : null);
                }
                // The commands are plain fields and are re-read only on a new view model (0x10) or
                // a full rebind (0x20).
                if ((dirtyFlags & 0x30L) != 0 && viewModel != null) {
                        viewModelExitCommand = viewModel.exitCommand;
                        viewModelOnRefreshCommand = viewModel.onRefreshCommand;
                        viewModelOnLoadMoreCommand = viewModel.onLoadMoreCommand;
                        viewModelSelectGroupCommand = viewModel.selectGroupCommand;
                        viewModelSelectDateRangeCommand = viewModel.selectDateRangeCommand;
                }
                if ((dirtyFlags & 0x32L) != 0) {
                        if (viewModel != null) {
                            // read viewModel.itemBinding
                            viewModelItemBinding = viewModel.itemBinding;
                            // read viewModel.observableList
                            viewModelObservableList = viewModel.observableList;
                        }
                        updateRegistration(1, viewModelObservableList);
                        // read viewModel.observableList.size() == 0
                        boolean viewModelObservableListEmpty = (viewModelObservableList != null ? viewModelObservableList.size() : 0) == 0;
                        if(viewModelObservableListEmpty) {
                                dirtyFlags |= 0x80L;
                                dirtyFlags |= 0x200L;
                        }
                        else {
                                dirtyFlags |= 0x40L;
                                dirtyFlags |= 0x100L;
                        }
                        // Example: five records give mboundView8 VISIBLE and mboundView9 GONE,
                        // while zero records give the reverse.
                        viewModelObservableListEmptyViewGONEViewVISIBLE = (viewModelObservableListEmpty) ? (android.view.View.GONE) : (android.view.View.VISIBLE);
                        viewModelObservableListEmptyViewVISIBLEViewGONE = (viewModelObservableListEmpty) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
                }
                if ((dirtyFlags & 0x34L) != 0) {
                    androidx.databinding.ObservableField<java.util.Date> viewModelStartDate = null;
                    if (viewModel != null) {
                        // read viewModel.startDate
                        viewModelStartDate = viewModel.startDate;
                    }
                    updateRegistration(2, viewModelStartDate);
                    // read Utils.formatDate(viewModel.startDate.get())
                    viewModelStartDateFormatDate = cn.renvotra.app.call.utils.Utils.formatDate(viewModelStartDate != null ? viewModelStartDate.get() : null);
                }
                if ((dirtyFlags & 0x38L) != 0) {
                    androidx.databinding.ObservableField<java.lang.String> viewModelCurGroupName = null;
                    if (viewModel != null) {
                        // read viewModel.curGroupName
                        viewModelCurGroupName = viewModel.curGroupName;
                    }
                    // Slot 3 tracks the current curGroupName field, so setting a new group name
                    // sets 0x8 and rewrites mboundView3.
                    updateRegistration(3, viewModelCurGroupName);
                    // A missing field leaves the text null.
                    if (viewModelCurGroupName != null) {
                        // read viewModel.curGroupName.get()
                        viewModelCurGroupNameGet = viewModelCurGroupName.get();
                    }
                }
        }

        if ((dirtyFlags & 0x30L) != 0) {
            // mboundView2 triggers the group command, mboundView4 the date-range command, and
            // navIco the exit command. All three are rebound only on 0x10 or 0x20.
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.mboundView2, viewModelSelectGroupCommand, false);
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.mboundView4, viewModelSelectDateRangeCommand, false);
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.navIco, viewModelExitCommand, false);
            // The refresh and load-more commands are attached to refreshLayout together through
            // the project's own ViewAdapter.
            cn.renvotra.app.call.binding.ViewAdapter.onRefreshAndLoadMoreCommand(this.refreshLayout, viewModelOnRefreshCommand, viewModelOnLoadMoreCommand);
        }
        if ((dirtyFlags & 0x38L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, viewModelCurGroupNameGet);
        }
        if ((dirtyFlags & 0x34L) != 0) {
            // The start date, bit 0x4, goes to mboundView5. The end date, bit 0x1, goes to
            // mboundView6 just below; the bit order does not follow the view order.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, viewModelStartDateFormatDate);
        }
        if ((dirtyFlags & 0x31L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView6, viewModelEndDateFormatDate);
        }
        if ((dirtyFlags & 0x32L) != 0) {
            // Visibility of the list and of the empty view, plus the adapter, all come from the
            // same list read in this pass.
            this.mboundView8.setVisibility(viewModelObservableListEmptyViewGONEViewVISIBLE);
            me.tatarka.bindingcollectionadapter2.BindingRecyclerViewAdapters.setAdapter(this.mboundView8, viewModelItemBinding, viewModelObservableList, null, null, null, null);
            this.mboundView9.setVisibility(viewModelObservableListEmptyViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x20L) != 0) {
            // Only a full rebind sets the layout manager, and in that pass it is applied after
            // setAdapter has already run.
            me.goldze.mvvmhabit.binding.viewadapter.recyclerview.ViewAdapter.setLayoutManager(this.mboundView8, me.goldze.mvvmhabit.binding.viewadapter.recyclerview.LayoutManagers.linear());
        }
    }
    // dirty flag: 0x1 endDate, 0x2 observableList, 0x4 startDate,
    // 0x8 curGroupName, 0x10 viewModel, 0x20 full rebind
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
