/*
 * A centered popup form that collects a name and a phone number, checks them, and hands them to a
 * SaveAccountListener. It closes itself on cancel, but on save only if the listener returns true.
 */
package cn.renvotra.app.call.ui.accounts;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.utils.Utils;

import com.lxj.xpopup.core.CenterPopupView;

import me.goldze.mvvmhabit.utils.ToastUtils;

public class EditAccountPopup extends CenterPopupView {

    private SaveAccountListener listener;

    public EditAccountPopup(@NonNull Context context, SaveAccountListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_editaccount;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed first, so input made only of spaces fails the empty
                // checks below.
                String name = ((EditText) findViewById(R.id.name)).getText().toString().trim();
                String phone = ((EditText) findViewById(R.id.phone)).getText().toString().trim();
                //校验
                if (Utils.isEmptyString(name)) {
                    ToastUtils.showShort("请输入用户名");
                    return;
                }
                if (Utils.isEmptyString(phone)) {
                    ToastUtils.showShort("请输入用户手机号");
                    return;
                }
                // Only the length is checked: any 11 characters pass, while a 10-digit entry, for
                // example, is rejected and the popup stays open.
                if (!(phone.length() == 11)) {
                    ToastUtils.showShort("请输入正确的手机号");
                    return;
                }
                //回调监听
                if (listener.saveAccount(name, phone)) {
                    dismiss();
                }
            }
        });
    }
}
