/*
 * Hosts the account list for one project. It passes the project id from the launching intent to
 * the view model, then reacts to the view model's one-shot events: it ends the refresh or
 * load-more animation, opens the add-account popup, closes it after a successful save, and asks
 * for confirmation before a delete. The popup reports back through saveAccount, which hands the
 * input to the view model.
 */
package cn.renvotra.app.call.ui.accounts;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.databinding.ActivityAccountsBinding;
import cn.renvotra.app.call.utils.Utils;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

import me.goldze.mvvmhabit.base.BaseActivity;
import me.goldze.mvvmhabit.utils.MaterialDialogUtils;

public class AccountsActivity extends BaseActivity<ActivityAccountsBinding, AccountsViewModel>
        implements SaveAccountListener {

    /**
     * Set each time the add event fires; the save-success handler dismisses whichever popup was
     * opened last.
     */
    private BasePopupView saveAccountPopup;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBar(this, 0);

        // Marks the list as having no further pages, since the load-more command only ends the
        // animation.
        binding.refreshLayout.setNoMoreData(true);
    }

    @Override
    public void initData() {
        Bundle extras = getIntent().getExtras();
        // The project id is stored in the view model and sent with every list, add and delete
        // request.
        viewModel.initData(extras.getString("projectId"));
    }

    @Override
    public void initViewObservable() {
        viewModel.uc.finishRefreshing.observe(this, v -> {
            binding.refreshLayout.finishRefresh();
        });
        viewModel.uc.finishLoadmore.observe(this, v -> {
            binding.refreshLayout.finishLoadMore();
        });
        viewModel.uc.addAccount.observe(this, v -> {
            saveAccountPopup = new XPopup.Builder(this)
                    .asCustom(new EditAccountPopup(this, this)).show();
        });
        viewModel.uc.saveAccountSucc.observe(this, v -> {
            saveAccountPopup.dismiss();
        });
        viewModel.uc.beforeDeleteAccount.observe(this, v -> {
            MaterialDialogUtils
                    .showBasicDialog(this, "删除账户", "确定要删除这个账户吗?")
                    .onPositive((dlg, act) -> viewModel.deleteAccount())
                    .build()
                    .show();
        });
    }

    @Override
    public int initContentView(Bundle savedInstanceState) {
        return R.layout.activity_accounts;
    }

    @Override
    public int initVariableId() {
        return 1;
    }

    @Override
    public boolean saveAccount(String name, String phone) {
        viewModel.saveAccount(name, phone);
        // the popup is dismissed once the save succeeds
        return false;
    }
}
