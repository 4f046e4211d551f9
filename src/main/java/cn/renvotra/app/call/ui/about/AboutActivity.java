/*
 * Shows the about screen and runs an in-app update. initData asks the view model to check for a
 * newer version; when the view model fires onUpgrade, the observer shows a confirm dialog with the
 * new version's remark, and confirming starts an AppUpdater download of its URL. The download
 * callbacks open a progress dialog whose views are kept in fields so updateProgress can refresh
 * them, and they close it when the download finishes, fails or is cancelled.
 */
package cn.renvotra.app.call.ui.about;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.databinding.ActivityAboutBinding;
import cn.renvotra.app.call.utils.Utils;

import com.king.app.dialog.AppDialog;
import com.king.app.dialog.AppDialogConfig;
import com.king.app.updater.AppUpdater;
import com.king.app.updater.callback.UpdateCallback;

import java.io.File;

import me.goldze.mvvmhabit.base.BaseActivity;
import me.goldze.mvvmhabit.utils.ToastUtils;

public class AboutActivity extends BaseActivity<ActivityAboutBinding, AboutViewModel> {

    /**
     * Set when the progress dialog is inflated and null before that; updateProgress ignores calls
     * while either field is unset.
     */
    private ProgressBar progressBar;
    private TextView tvProgress;

    @Override
    public int initContentView(Bundle savedInstanceState) {
        return R.layout.activity_about;
    }

    @Override
    public int initVariableId() {
        // data binding variable id of the view model
        return 1;
    }

    @Override
    public void initData() {
        viewModel.checkNewVersion();
    }

    @Override
    public void initViewObservable() {
        viewModel.uc.onUpgrade.observe(this, o -> {
            // onUpgrade can fire from the upgrade command before the version check returns or when
            // it found nothing; with no version there is nothing to offer, so no dialog is shown.
            if(viewModel.newAppVersion == null) return;
            AppDialogConfig config = new AppDialogConfig(this);
            config.setTitle("版本更新")
                    .setConfirm("升级")
                    .setContent(viewModel.newAppVersion.getRemark())
                    .setOnClickConfirm(view -> {
                        // The updater's own notification is turned off, and progress is shown in
                        // the dialog built in onDownloading instead.
                        new AppUpdater.Builder()
                                .setUrl(viewModel.newAppVersion.getUrl())
                                .setShowNotification(false)
                                .build(this)
                                .setUpdateCallback(new UpdateCallback() {
                                    @Override
                                    public void onDownloading(boolean isDownloading) {
                                        // True means a download is already running, so the user is
                                        // told and no second progress dialog opens; otherwise a
                                        // fresh dialog_progress view replaces the views that
                                        // updateProgress writes to.
                                        if(isDownloading){
                                            ToastUtils.showShort("已经在下载中,请勿重复下载。");
                                        } else {
                                            View progressView = LayoutInflater.from(AboutActivity.this).inflate(R.layout.dialog_progress,null);
                                            tvProgress = progressView.findViewById(R.id.tvProgress);
                                            progressBar = progressView.findViewById(R.id.progressBar);
                                            AppDialog.INSTANCE.showDialog(AboutActivity.this,progressView,false);
                                        }
                                    }

                                    @Override
                                    public void onStart(String url) {
                                        // Progress 0 takes the else branch of updateProgress, so
                                        // this shows the start text.
                                        updateProgress(0,100);
                                    }

                                    @Override
                                    public void onProgress(long progress, long total, boolean isChange) {
                                        // Only reports flagged as changed reach the views.
                                        if(isChange){
                                            updateProgress(progress,total);
                                        }
                                    }

                                    @Override
                                    public void onFinish(File file) {
                                        AppDialog.INSTANCE.dismissDialog();
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        AppDialog.INSTANCE.dismissDialog();
                                        ToastUtils.showShort("下载失败");
                                    }

                                    @Override
                                    public void onCancel() {
                                        AppDialog.INSTANCE.dismissDialog();
                                        ToastUtils.showShort("取消下载");
                                    }
                                })
                                .start();
                        AppDialog.INSTANCE.dismissDialog();
                    });
            AppDialog.INSTANCE.showDialog(this,config);
        });
    }

    private void updateProgress(long progress ,long total){
        if(tvProgress ==null || progressBar == null) return;
        if(progress > 0){
            // The float step keeps the division from truncating to zero: 512 of 2048 bytes gives
            // 0.25 × 100 = 25, and the cast drops any fraction.
            int percentage = (int) (progress *1f / total * 100f);
            tvProgress.setText("正在下载："+percentage +"%");
            progressBar.setProgress(percentage);
        } else {
            tvProgress.setText("开始下载");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the status bar transparent for this screen after the base setup in super.onCreate
        // has run.
        Utils.setStatusBar(this,Color.TRANSPARENT);
    }
}
