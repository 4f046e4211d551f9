/*
 * Lists, adds and deletes the accounts of one project through the repository, and keeps the sorted
 * result in an observable list bound to the screen. Each request is registered with addSubscribe,
 * and each success reloads the whole list. UI reactions go out through the payload-free
 * SingleLiveEvent fields in uc, which the activity observes. Deleting takes two calls:
 * beforeDeleteAccount remembers the account and deleteAccount acts on it after confirmation.
 */
package cn.renvotra.app.call.ui.accounts;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableList;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.data.AppRepository;
import cn.renvotra.app.call.data.entity.AccountAddVo;
import cn.renvotra.app.call.data.entity.AccountDto;
import cn.renvotra.app.call.utils.ApiUtils;

import java.util.Collections;

import io.reactivex.disposables.Disposable;
import me.goldze.mvvmhabit.base.BaseViewModel;
import me.goldze.mvvmhabit.binding.command.BindingAction;
import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.bus.event.SingleLiveEvent;
import me.goldze.mvvmhabit.utils.ToastUtils;
import me.tatarka.bindingcollectionadapter2.ItemBinding;

public class AccountsViewModel extends BaseViewModel<AppRepository> {

    /**
     * Set by beforeDeleteAccount and read by deleteAccount, so deleteAccount relies on that call
     * having come first.
     */
    private AccountDto curAccount;
    /**
     * Set once by initData and sent by loadData, saveAccount and deleteAccount.
     */
    private String projectId;

    public ObservableList<AccountItemViewModel> observableList = new ObservableArrayList<>();
    public ItemBinding<AccountItemViewModel> itemBinding = ItemBinding.of(1, R.layout.item_account);

    public UIChangeObservable uc = new UIChangeObservable();

    public class UIChangeObservable {
        public SingleLiveEvent<Object> finishRefreshing = new SingleLiveEvent<>();
        public SingleLiveEvent<Object> finishLoadmore = new SingleLiveEvent<>();
        public SingleLiveEvent<Object> addAccount = new SingleLiveEvent<>();
        public SingleLiveEvent<Object> saveAccountSucc = new SingleLiveEvent<>();
        public SingleLiveEvent<Object> beforeDeleteAccount = new SingleLiveEvent<>();
    }

    public BindingCommand onRefreshCommand = new BindingCommand(new BindingAction() {
        @Override
        public void call() {
            loadData();
        }
    });
    /**
     * Fetches nothing; it only tells the view to stop the load-more animation.
     */
    public BindingCommand onLoadMoreCommand = new BindingCommand(new BindingAction() {
        @Override
        public void call() {
            uc.finishLoadmore.call();
        }
    });
    //退出
    public BindingCommand exitCommand = new BindingCommand(() -> finish());

    public BindingCommand addAccountCommand = new BindingCommand(() -> {
        uc.addAccount.call();
    });

    public AccountsViewModel(@NonNull Application application) {
        super(application, AppRepository.getInstance());
    }

    public void initData(String projectId) {
        this.projectId = projectId;
        loadData();
    }

    /**
     * Replaces the list wholesale: it clears the list, sorts the response by ascending user type,
     * then wraps each account in a row view model. For example, user types 2, 1, 2 come out as 1,
     * 2, 2, and accounts of equal type keep their response order because Collections.sort is
     * stable.
     */
    private void loadData() {
        Disposable disposable = model.getAccountList(projectId)
                .subscribe(list -> {
                    // The refresh animation ends on both success and failure, so a failed request
                    // does not leave the spinner running.
                    uc.finishRefreshing.call();
                    observableList.clear();
                    Collections.sort(list.getData(),
                            (a, b) -> a.getUserType() - b.getUserType());
                    for (AccountDto dto : list.getData()) {
                        observableList.add(new AccountItemViewModel(this, dto));
                    }
                }, throwable -> {
                    uc.finishRefreshing.call();
                    ApiUtils.showRequestFailed(throwable);
                });
        addSubscribe(disposable);
    }

    public void saveAccount(String name, String phone) {
        Disposable disposable = model.addAccount(new AccountAddVo(projectId, phone, name))
                .subscribe(resp -> {
                    // A code of 200 in the response body counts as success; any other code shows
                    // the server message and leaves the popup open.
                    if (resp.getCode() == 200) {
                        ToastUtils.showShort("保存成功");
                        // Signals the activity to close the add popup, then reloads so the new
                        // account appears.
                        uc.saveAccountSucc.call();
                        loadData();
                    } else {
                        ToastUtils.showShort("保存失败: " + resp.getMsg());
                    }
                }, ApiUtils::showRequestFailed);
        addSubscribe(disposable);
    }

    public void beforeDeleteAccount(AccountDto dto) {
        curAccount = dto;
        uc.beforeDeleteAccount.call();
    }

    public void deleteAccount() {
        // The account is identified by the project id plus the phone number of the account stored
        // in curAccount.
        Disposable disposable = model.deleteAccount(projectId, curAccount.getUserPhone())
                .subscribe(resp -> {
                    if (resp.getCode() == 200) {
                        ToastUtils.showShort("删除成功");
                        loadData();
                    } else {
                        ToastUtils.showShort("删除失败: " + resp.getMsg());
                    }
                }, ApiUtils::showRequestFailed);
        addSubscribe(disposable);
    }
}
