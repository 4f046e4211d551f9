/*
 * Keeps the about screen in sync with AboutViewModel by recording what changed in a single bit
 * mask. Setting the view model, or a change in one of its three ObservableFields (newVersion,
 * version, hasNewVersion), sets a bit and asks for a rebind. executeBindings later reads and
 * clears the mask under a lock and refreshes only the views whose inputs are flagged. The fields
 * are registered inside executeBindings, so a newly set view model's fields start being observed
 * on its next pass.
 */
package cn.renvotra.app.call.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import cn.renvotra.app.call.ui.about.AboutViewModel;

import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter;

public class ActivityAboutBindingImpl extends ActivityAboutBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
            // Both are null: the layout has no include tags and no id-only views to collect, so
            // mapBindings returns only the tagged views.
            sIncludes = null;
            sViewsWithIds = null;
    }

    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    private final TextView mboundView2;
    @NonNull
    private final View mboundView3;
    @NonNull
    private final RelativeLayout mboundView4;
    @NonNull
    private final TextView mboundView5;
    @NonNull
    private final RelativeLayout mboundView6;
    @NonNull
    private final RelativeLayout mboundView7;

    /**
     * mapBindings collects 8 views at indices 0 to 7. Index 1 is navIco and goes to the base
     * class; the rest become mboundView fields.
     */
    public ActivityAboutBindingImpl(DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ActivityAboutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 is the number of local observable slots, matching ids 0 to 2 used by
        // updateRegistration and onFieldChange.
        super(bindingComponent, root, 3

            , (ImageView) bindings[1]
            );

this.mboundView0 = (LinearLayout) bindings[0];
// The binding tag used to find each view is cleared once the view is held in a field.
this.mboundView0.setTag(null);
this.mboundView2 = (TextView) bindings[2];
this.mboundView2.setTag(null);
this.mboundView3 = (View) bindings[3];
this.mboundView3.setTag(null);
this.mboundView4 = (RelativeLayout) bindings[4];
this.mboundView4.setTag(null);
this.mboundView5 = (TextView) bindings[5];
this.mboundView5.setTag(null);
this.mboundView6 = (RelativeLayout) bindings[6];
this.mboundView6.setTag(null);
this.mboundView7 = (RelativeLayout) bindings[7];
this.mboundView7.setTag(null);
this.navIco.setTag(null);
// setRootTag links the root view to this binding, and invalidateAll schedules the first full
// binding pass.
setRootTag(root);
invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only flag 4 (0x10) is set. Every mask in executeBindings includes it, so a full
                // invalidate refreshes every view.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any remaining bit means executeBindings has not yet consumed a change.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Id 1 is the viewModel variable; any other id is ignored and reported as not set by
        // returning false.
        boolean variableSet = true;
        // 1: viewModel
        if (1 == variableId) {
            setViewModel((AboutViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable AboutViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Flag 3 (0x8) is in every mask used by executeBindings. A new view model therefore
            // rebinds the commands, re-reads all three fields and moves their registrations to the
            // new objects.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration: 0 is newVersion, 1 is version, 2
        // is hasNewVersion. Returning true tells the base class that this binding must be rebound.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelNewVersion((ObservableField<String>) object, fieldId);
            case 1 :
                return onChangeViewModelVersion((ObservableField<String>) object, fieldId);
            case 2 :
                return onChangeViewModelHasNewVersion((ObservableField<Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelNewVersion(ObservableField<String> ViewModelNewVersion, int fieldId) {
        // 0: any property changed
        if (fieldId == 0) {
            // Other property ids fall through to false, so they cause no rebind.
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelVersion(ObservableField<String> ViewModelVersion, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelHasNewVersion(ObservableField<Boolean> ViewModelHasNewVersion, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and reset under the same lock the setters use, so a change
            // arriving during this pass sets fresh bits and schedules another pass instead of
            // being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String viewModelNewVersionGet = null;
        Boolean viewModelHasNewVersionGet = null;
        ObservableField<String> viewModelNewVersion = null;
        BindingCommand viewModelShowPrivacy = null;
        BindingCommand viewModelExitCommand = null;
        ObservableField<String> viewModelVersion = null;
        ObservableField<Boolean> viewModelHasNewVersion = null;
        BindingCommand viewModelShowAgreement = null;
        String viewModelVersionGet = null;
        BindingCommand viewModelDoUpgrade = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelHasNewVersionGet = false;
        int viewModelHasNewVersionViewVISIBLEViewGONE = 0;
        AboutViewModel viewModel = mViewModel;

        // 0x1f covers flags 0 to 4, and each inner mask adds one field bit to the view model bit
        // 0x8 and the invalidate bit 0x10. For example, when only hasNewVersion changes the mask
        // is 0x4: only the 0x1c block runs, so mboundView3 and mboundView4 change visibility and
        // the text and click bindings are left alone.
        if ((dirtyFlags & 0x1fL) != 0) {

                // Commands are read only for a new view model or a full invalidate, because they
                // are not registered for change tracking.
                if ((dirtyFlags & 0x18L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.exitCommand
                        viewModelExitCommand = viewModel.exitCommand;
                        // read viewModel.showPrivacy
                        viewModelShowPrivacy = viewModel.showPrivacy;
                        // read viewModel.showAgreement
                        viewModelShowAgreement = viewModel.showAgreement;
                        // read viewModel.doUpgrade
                        viewModelDoUpgrade = viewModel.doUpgrade;
                    }
                }

                if ((dirtyFlags & 0x19L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.newVersion
                        viewModelNewVersion = viewModel.newVersion;
                    }
                    // updateRegistration runs even when the field is null, which drops the
                    // listener on a previous view model's field.
                    updateRegistration(0, viewModelNewVersion);
                    if (viewModelNewVersion != null) {
                        // read viewModel.newVersion.get()
                        viewModelNewVersionGet = viewModelNewVersion.get();
                    }
                }

                if ((dirtyFlags & 0x1aL) != 0) {
                    if (viewModel != null) {
                        // read viewModel.version
                        viewModelVersion = viewModel.version;
                    }
                    updateRegistration(1, viewModelVersion);
                    if (viewModelVersion != null) {
                        // read viewModel.version.get()
                        viewModelVersionGet = viewModelVersion.get();
                    }
                }

                if ((dirtyFlags & 0x1cL) != 0) {
                    if (viewModel != null) {
                        // read viewModel.hasNewVersion
                        viewModelHasNewVersion = viewModel.hasNewVersion;
                    }
                    updateRegistration(2, viewModelHasNewVersion);
                    if (viewModelHasNewVersion != null) {
                        // read viewModel.hasNewVersion.get()
                        viewModelHasNewVersionGet = viewModelHasNewVersion.get();
                    }
                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.hasNewVersion.get())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelHasNewVersionGet = ViewDataBinding.safeUnbox(viewModelHasNewVersionGet);
                    if(androidxDatabindingViewDataBindingSafeUnboxViewModelHasNewVersionGet) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.hasNewVersion.get()) ? View.VISIBLE : View.GONE
                    viewModelHasNewVersionViewVISIBLEViewGONE = ((androidxDatabindingViewDataBindingSafeUnboxViewModelHasNewVersionGet) ? (View.VISIBLE) : (View.GONE));
                }
        }
        // Views are written after the read block using the same masks, so each view is touched
        // only when its inputs were flagged.
        if ((dirtyFlags & 0x1aL) != 0) {
            TextViewBindingAdapter.setText(this.mboundView2, viewModelVersionGet);
        }
        if ((dirtyFlags & 0x1cL) != 0) {
            // mboundView3 and mboundView4 share one visibility and are shown only while
            // hasNewVersion is true; mboundView4 also carries the doUpgrade click.
            this.mboundView3.setVisibility(viewModelHasNewVersionViewVISIBLEViewGONE);
            this.mboundView4.setVisibility(viewModelHasNewVersionViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x18L) != 0) {
            // With no view model the commands stay null and are passed on unchanged.
            ViewAdapter.onClickCommand(this.mboundView4, viewModelDoUpgrade, false);
            ViewAdapter.onClickCommand(this.mboundView6, viewModelShowAgreement, false);
            ViewAdapter.onClickCommand(this.mboundView7, viewModelShowPrivacy, false);
            ViewAdapter.onClickCommand(this.navIco, viewModelExitCommand, false);
        }
        if ((dirtyFlags & 0x19L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView5, viewModelNewVersionGet);
        }
    }
    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces it with 0x10 before
     * any pass runs.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.newVersion
        flag 1 (0x2L): viewModel.version
        flag 2 (0x4L): viewModel.hasNewVersion
        flag 3 (0x8L): viewModel
        flag 4 (0x10L): null
        flag 5 (0x20L): viewModel.hasNewVersion.get() ? View.VISIBLE : View.GONE
        flag 6 (0x40L): viewModel.hasNewVersion.get() ? View.VISIBLE : View.GONE
    flag mapping end*/
}
