/*
 * Hosts the main device screen. It wires the navigation drawer, the pull-to-refresh layout and the
 * project dropdown to MainViewModel. It also turns the view model's single-shot events into
 * refresh-finish calls and a popup list. Push notification clicks are handed to the push helper
 * one second later on the main-thread handler. Drawer items open the about screen or the accounts
 * screen, or ask to confirm logout.
 */
package cn.renvotra.app.call.ui.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.databinding.ActivityMainBinding;
import cn.renvotra.app.call.push.helper.PushHelper;
import cn.renvotra.app.call.ui.about.AboutActivity;
import cn.renvotra.app.call.ui.accounts.AccountsActivity;
import cn.renvotra.app.call.ui.login.LoginActivity;
import cn.renvotra.app.call.utils.AppConfig;
import cn.renvotra.app.call.utils.Utils;

import com.google.android.material.navigation.NavigationView;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.umeng.message.UmengNotifyClick;
import com.umeng.message.entity.UMessage;

import me.goldze.mvvmhabit.base.BaseActivity;
import me.goldze.mvvmhabit.utils.MaterialDialogUtils;

public class MainActivity extends BaseActivity<ActivityMainBinding, MainViewModel> implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created on the main thread, so delayed notification handling runs on the UI thread.
     */
    Handler handler = new Handler();

    @Override
    public int initContentView(Bundle savedInstanceState) {
        return R.layout.activity_main;
    }

    @Override
    public int initVariableId() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBar(this, Color.TRANSPARENT);

        // Notification clicks on launch are handled only after the privacy agreement has been
        // accepted. Before that, the launch intent is ignored here. onNewIntent has no such check.
        if (AppConfig.hasAgreePrivacyAgreement()) {
            notificationClick.onCreate(this, getIntent());
        }

        binding.navIco.setOnClickListener(v -> {
            toggleMenu();
        });
        binding.navView.setNavigationItemSelectedListener(this);
        // The layout starts in the no-more-data state. The first page result then sets the real
        // state through the finish observers.
        binding.refreshLayout.setNoMoreData(true);
    }

    @Override
    public void initData() {
        // The view model runs first. If no user is stored it has already sent the user to login,
        // and getUserPhone then returns an empty string.
        viewModel.initData();
        View navHeader = binding.navView.getHeaderView(0);
        TextView userPhone = navHeader.findViewById(R.id.user_phone);
        userPhone.setText(viewModel.getUserPhone());

    }

    @Override
    public void initViewObservable() {

        //结束下拉刷新
        viewModel.uc.finishRefreshing.observe(this, o -> {
            // hasMoreData is set before the finish event fires, so the choice reflects the page
            // just received.
            if (viewModel.hasMoreData) {
                binding.refreshLayout.finishRefresh();
            } else {
                binding.refreshLayout.finishRefreshWithNoMoreData();
            }
        });
        //结束上拉刷新
        viewModel.uc.finishLoadmore.observe(this, o -> {
            if (viewModel.hasMoreData) {
                binding.refreshLayout.finishLoadMore();
            } else {
                binding.refreshLayout.finishLoadMoreWithNoMoreData();
            }
        });
        // The popup is built fresh each time from the current project names. The empty icon array
        // gives items without icons. An empty name list gives an empty popup.
        viewModel.uc.selectProject.observe(this, v-> {
            new XPopup.Builder(this)
                    .isViewMode(true)   //使用View实现，性能最佳
                    .atView(binding.projectDropdown)
                    .hasShadowBg(false)
                    .animationDuration(100)
                    .asAttachList(viewModel.getProjectNameList(), new int[]{},
                            new OnSelectListener() {
                                @Override
                                public void onSelect(int position, String text) {
                                    // The position indexes the same list the names came from.
                                    // selectProject ignores positions beyond the list's end.
                                    viewModel.selectProject(position);
                                }
                            })
                    .show();
        });
    }

    public void toggleMenu() {
        binding.root.openDrawer(binding.navView);
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_about) {
            startActivity(AboutActivity.class);
        } else if (id == R.id.nav_logout) {
            // On confirm, the login screen starts and this activity finishes before the stored
            // session is cleared.
            MaterialDialogUtils.showBasicDialog(this, "退出登录" , "确定要退出登录吗?")
                    .onPositive((dialog, which) -> {
                        startActivity(LoginActivity.class);
                        finish();
                        viewModel.logout();
                    })
                    .build()
                    .show();
        }else if (id == R.id.nav_accounts) {
            Bundle bundle = new Bundle();
            // projectId is null until a project has been selected.
            bundle.putString("projectId", viewModel.projectId);
            startActivity(AccountsActivity.class, bundle);
        }
        // The drawer closes after any item, including ones that match no branch. Returning false
        // leaves the item unhighlighted.
        binding.root.closeDrawer(binding.navView);
        return false;
    }

    private final UmengNotifyClick notificationClick = new UmengNotifyClick() {
        @Override
        public void onMessage(UMessage uMessage) {
            // The message is processed one second after the click is reported.
            handler.postDelayed(() -> PushHelper.processMessage(uMessage), 1000);
        }
    };


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwards intents received while the activity already exists, so a notification click
        // still reaches the push SDK.
        notificationClick.onNewIntent(intent);
    }

}
