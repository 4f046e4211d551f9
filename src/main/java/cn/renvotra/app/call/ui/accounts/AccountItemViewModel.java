/*
 * Wraps one account for a list row: it holds the account, flags whether its user type equals the
 * admin constant, and sends a delete tap to the parent view model.
 */
package cn.renvotra.app.call.ui.accounts;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableField;

import cn.renvotra.app.call.data.entity.AccountDto;
import cn.renvotra.app.call.utils.Constants;

import me.goldze.mvvmhabit.base.ItemViewModel;
import me.goldze.mvvmhabit.binding.command.BindingCommand;

public class AccountItemViewModel extends ItemViewModel<AccountsViewModel> {
    public ObservableField<AccountDto> entity = new ObservableField<>();
    public ObservableField<Boolean> isAdmin = new ObservableField<>(false);

    /**
     * The entity is read when the row is tapped, so the parent gets whatever account the row holds
     * at that moment.
     */
    public BindingCommand deleteAccountCommand = new BindingCommand(() -> viewModel.beforeDeleteAccount(entity.get()));

    public AccountItemViewModel(@NonNull AccountsViewModel viewModel, AccountDto dto) {
        super(viewModel);
        entity.set(dto);

        isAdmin.set(Constants.USERTYPE_ADMIN.equals(dto.getUserType()));
    }
}
