/*
 * Keeps the login screen's nine views in step with a LoginViewModel. Changes arrive three ways:
 * setViewModel sets bit 0x40, each registered ObservableField sets its own bit through
 * onFieldChange, and invalidateAll sets 0x80; each path then asks for a rebind. executeBindings
 * takes and clears the pending bits under the object lock. It reads only the observables whose
 * masks match, writes only the views those bits cover, and re-registers each observable it reads
 * so later set calls reach onFieldChange. Typed text flows back through the two
 * InverseBindingListener fields.
 */
package cn.renvotra.app.call.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.login.LoginViewModel;

import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter;

/**
 * Binds LoginViewModel to activity_login. The phone and code fields are bound both ways: typing
 * sets viewModel.phone and viewModel.code. Each observable owns one dirty bit (see the flag
 * mapping) and executeBindings rewrites only the views whose bits are set.
 */
public class ActivityLoginBindingImpl extends ActivityLoginBinding {

    /**
     * There are no included layouts and no separate id map, so mapBindings locates views only by
     * their tag numbers.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * Views by tag number, as executeBindings uses them: 0 is the root, 1 the debug image, 2 the
     * phone field, 3 codeInput, 4 the get-code text with hint and color, 5 the login button, 6 the
     * agreement check image, 7 the user agreement text and 8 the privacy text.
     */
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    private final ImageView mboundView1;
    @NonNull
    private final EditText mboundView2;
    @NonNull
    private final TextView mboundView4;
    @NonNull
    private final TextView mboundView5;
    @NonNull
    private final ImageView mboundView6;
    @NonNull
    private final TextView mboundView7;
    @NonNull
    private final TextView mboundView8;

    // Inverse of viewModel.phone.get(): the typed text is set on viewModel.phone
    private final InverseBindingListener mboundView2androidTextAttrChanged = () -> {
        // Runs from the text watcher that executeBindings attaches to the phone field;
        // getTextString turns the view's current text into a String.
        String callbackArg_0 = TextViewBindingAdapter.getTextString(ActivityLoginBindingImpl.this.mboundView2);
        LoginViewModel viewModel = mViewModel;
        // If there is no view model, or its phone field is null, the typed text stays only in the
        // view.
        if (viewModel != null && viewModel.phone != null) {
            viewModel.phone.set(callbackArg_0);
        }
    };
    // Inverse of viewModel.code.get(): the typed text is set on viewModel.code
    private final InverseBindingListener codeInputandroidTextAttrChanged = () -> {
        String callbackArg_0 = TextViewBindingAdapter.getTextString(ActivityLoginBindingImpl.this.codeInput);
        LoginViewModel viewModel = mViewModel;
        // Same rule as for the phone field: typed code text is dropped when the view model or its
        // code field is missing.
        if (viewModel != null && viewModel.code != null) {
            viewModel.code.set(callbackArg_0);
        }
    };

    public ActivityLoginBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree once and fills a nine-entry array indexed by each view's
        // tag number; entry 3 becomes codeInput.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ActivityLoginBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 6 observable slots: phone (0), code (1), codeHint (2), codeHintColor (3), isValid (4),
        // isAgree (5).
        super(bindingComponent, root, 6
            , (EditText) bindings[3]
            );
        // Each view's tag is cleared to null once this binding holds a direct reference to it.
        this.codeInput.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (ImageView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (EditText) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView4 = (TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (ImageView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (TextView) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (TextView) bindings[8];
        this.mboundView8.setTag(null);
        // Stores this binding on the root view so that DataBindingUtil can find it again from that
        // view.
        setRootTag(root);
        // Comes last so the first full pass is queued only after every view field above has been
        // assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x80 is in every mask of executeBindings, so this one bit rebinds everything.
                mDirtyFlags = 0x80L;
        }
        // Queues executeBindings, which consumes the bit set above.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit still set is a change that executeBindings has not consumed yet.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for any id other than 1, telling the caller this layout has no such
        // variable.
        boolean variableSet = true;
        // 1: viewModel
        if (1 == variableId) {
            setViewModel((LoginViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable LoginViewModel ViewModel) {
        // Bit 0x40 is in every mask from 0xc0 upward. A new view model therefore rereads all six
        // observables, re-registers them and rebinds every command; a null one resets each view to
        // null text, color 0, false or a null command.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        // notifyPropertyChanged(1) tells listeners of the bindable viewModel property;
        // requestRebind then queues the pass.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only fieldId 0, a change of the whole field, marks its bit: bit n for local field n.
        if (fieldId == 0 && localFieldId >= 0 && localFieldId <= 5) {
            synchronized(this) {
                    // Example: localFieldId 3, which is codeHintColor, sets 1L << 3 = 0x8, and
                    // only the 0xc8 mask tests that bit.
                    mDirtyFlags |= 1L << localFieldId;
            }
            return true;
        }
        // Returning false tells ViewDataBinding that this change needs no rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and clearing together under the lock means a change that lands during this
            // pass sets fresh bits and gets its own pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String viewModelPhoneGet = null;
        String viewModelCodeGet = null;
        String viewModelCodeHintGet = null;
        int viewModelCodeHintColorGet = 0;
        boolean viewModelIsValidGet = false;
        boolean viewModelIsAgreeGet = false;
        BindingCommand viewModelDebugCommand = null;
        BindingCommand viewModelGetCodeCommand = null;
        BindingCommand viewModelLoginOnClickCommand = null;
        BindingCommand viewModelCheckAgreementCommand = null;
        BindingCommand viewModelShowUserAgreementCommand = null;
        BindingCommand viewModelShowPrivacyCommand = null;
        LoginViewModel viewModel = mViewModel;

        // 0xff covers all eight bits; when none is set nothing is read, and every later test fails
        // as well.
        if ((dirtyFlags & 0xffL) != 0) {
            // Commands are plain fields, not observables, so they are read only for a new view
            // model or a full rebind.
            if ((dirtyFlags & 0xc0L) != 0 && viewModel != null) {
                viewModelDebugCommand = viewModel.debugCommand;
                viewModelGetCodeCommand = viewModel.getCodeCommand;
                viewModelLoginOnClickCommand = viewModel.loginOnClickCommand;
                viewModelCheckAgreementCommand = viewModel.checkAgreementCommand;
                viewModelShowUserAgreementCommand = viewModel.showUserAgreementCommand;
                viewModelShowPrivacyCommand = viewModel.showPrivacyCommand;
            }
            if ((dirtyFlags & 0xc1L) != 0) {
                ObservableField<String> viewModelPhone = viewModel != null ? viewModel.phone : null;
                // updateRegistration moves slot 0's listener onto the current phone field, or
                // drops it when that field is null, so onFieldChange only hears from the view
                // model bound now.
                updateRegistration(0, viewModelPhone);
                if (viewModelPhone != null) {
                    // read viewModel.phone.get()
                    viewModelPhoneGet = viewModelPhone.get();
                }
            }
            if ((dirtyFlags & 0xc2L) != 0) {
                ObservableField<String> viewModelCode = viewModel != null ? viewModel.code : null;
                updateRegistration(1, viewModelCode);
                if (viewModelCode != null) {
                    // read viewModel.code.get()
                    viewModelCodeGet = viewModelCode.get();
                }
            }
            if ((dirtyFlags & 0xc4L) != 0) {
                ObservableField<String> viewModelCodeHint = viewModel != null ? viewModel.codeHint : null;
                updateRegistration(2, viewModelCodeHint);
                if (viewModelCodeHint != null) {
                    // read viewModel.codeHint.get()
                    viewModelCodeHintGet = viewModelCodeHint.get();
                }
            }
            // safeUnbox turns a missing field or a null value into 0, which setTextColor reads as
            // fully transparent.
            if ((dirtyFlags & 0xc8L) != 0) {
                ObservableField<Integer> viewModelCodeHintColor = viewModel != null ? viewModel.codeHintColor : null;
                updateRegistration(3, viewModelCodeHintColor);
                // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.codeHintColor.get())
                viewModelCodeHintColorGet = ViewDataBinding.safeUnbox(viewModelCodeHintColor != null ? viewModelCodeHintColor.get() : null);
            }
            // A missing or null isValid reads as false, which selects btn_login_disabled in the
            // background step below.
            if ((dirtyFlags & 0xd0L) != 0) {
                ObservableField<Boolean> viewModelIsValid = viewModel != null ? viewModel.isValid : null;
                updateRegistration(4, viewModelIsValid);
                // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.isValid.get())
                viewModelIsValidGet = ViewDataBinding.safeUnbox(viewModelIsValid != null ? viewModelIsValid.get() : null);
            }
            // A missing or null isAgree reads as false, which shows the unchecked image.
            if ((dirtyFlags & 0xe0L) != 0) {
                ObservableField<Boolean> viewModelIsAgree = viewModel != null ? viewModel.isAgree : null;
                updateRegistration(5, viewModelIsAgree);
                // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.isAgree.get())
                viewModelIsAgreeGet = ViewDataBinding.safeUnbox(viewModelIsAgree != null ? viewModelIsAgree.get() : null);
            }
        }
        // Example: a phone edit leaves only bit 0x1 set. Since 0x1 & 0xc0 is 0, no command is
        // rebound, while 0x1 & 0xc1 is nonzero, so only the phone text is written.
        if ((dirtyFlags & 0xc0L) != 0) {
            ViewAdapter.onClickCommand(this.mboundView1, viewModelDebugCommand, false);
            ViewAdapter.onClickCommand(this.mboundView4, viewModelGetCodeCommand, false);
            ViewAdapter.onClickCommand(this.mboundView5, viewModelLoginOnClickCommand, false);
            ViewAdapter.onClickCommand(this.mboundView6, viewModelCheckAgreementCommand, false);
            ViewAdapter.onClickCommand(this.mboundView7, viewModelShowUserAgreementCommand, false);
            ViewAdapter.onClickCommand(this.mboundView8, viewModelShowPrivacyCommand, false);
        }
        if ((dirtyFlags & 0xc1L) != 0) {
            // setText leaves the view alone when its text already matches. Text just typed and
            // pushed into phone is therefore not written back, which would otherwise reset the
            // cursor.
            TextViewBindingAdapter.setText(this.mboundView2, viewModelPhoneGet);
        }
        if ((dirtyFlags & 0xc2L) != 0) {
            TextViewBindingAdapter.setText(this.codeInput, viewModelCodeGet);
        }
        // The text watchers do not depend on the view model; they are set on a full rebind only.
        if ((dirtyFlags & 0x80L) != 0) {
            // Only the inverse listener is attached here; the before, on and after text callbacks
            // are all null.
            TextViewBindingAdapter.setTextWatcher(this.mboundView2, null, null, null, mboundView2androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.codeInput, null, null, null, codeInputandroidTextAttrChanged);
        }
        if ((dirtyFlags & 0xc4L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView4, viewModelCodeHintGet);
        }
        if ((dirtyFlags & 0xc8L) != 0) {
            this.mboundView4.setTextColor(viewModelCodeHintColorGet);
        }
        if ((dirtyFlags & 0xd0L) != 0) {
            // The drawable is looked up again from the view's context each time isValid changes;
            // this binding caches nothing.
            ViewBindingAdapter.setBackground(this.mboundView5, AppCompatResources.getDrawable(this.mboundView5.getContext(),
                    viewModelIsValidGet ? R.drawable.btn_login : R.drawable.btn_login_disabled));
        }
        if ((dirtyFlags & 0xe0L) != 0) {
            // This is the app's own ViewAdapter, not the imported one used for click commands.
            cn.renvotra.app.call.binding.ViewAdapter.setImageResource(this.mboundView6,
                    viewModelIsAgreeGet ? R.drawable.checked : R.drawable.unchecked);
        }
    }
    /**
     * Starts as all ones. The constructor's invalidateAll then replaces this with 0x80.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.phone
        flag 1 (0x2L): viewModel.code
        flag 2 (0x4L): viewModel.codeHint
        flag 3 (0x8L): viewModel.codeHintColor
        flag 4 (0x10L): viewModel.isValid
        flag 5 (0x20L): viewModel.isAgree
        flag 6 (0x40L): viewModel
        flag 7 (0x80L): null
    flag mapping end*/
}
