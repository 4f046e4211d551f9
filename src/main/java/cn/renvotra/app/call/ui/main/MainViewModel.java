/*
 * Drives the main screen. After checking for a logged-in user it loads the projects, selects the
 * first one, loads its groups, and then pages the current group's devices ten at a time into
 * observableList. projectId and curGroupName feed each device request. Its results set current and
 * hasMoreData for the next load-more and for MainActivity. Devices without a cover get a follow-up
 * detail request that may replace their row. Messenger registrations open the call screen for
 * incoming calls and refresh page one after a deletion; both are removed in onDestroy.
 */
package cn.renvotra.app.call.ui.main;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableList;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.data.AppRepository;
import cn.renvotra.app.call.data.WsService;
import cn.renvotra.app.call.data.entity.CallMessage;
import cn.renvotra.app.call.data.entity.DeviceDto;
import cn.renvotra.app.call.data.entity.DeviceGroupDto;
import cn.renvotra.app.call.data.entity.DevicePageV2Dto;
import cn.renvotra.app.call.data.entity.GroupDto;
import cn.renvotra.app.call.data.entity.PageResultDto;
import cn.renvotra.app.call.data.entity.ProjectDto;
import cn.renvotra.app.call.push.helper.PushHelper;
import cn.renvotra.app.call.ui.device.CallActivity;
import cn.renvotra.app.call.ui.device.DeviceActivity;
import cn.renvotra.app.call.ui.deviceinfo.DeviceInfoActivity;
import cn.renvotra.app.call.ui.login.LoginActivity;
import cn.renvotra.app.call.ui.records.RecordsActivity;
import cn.renvotra.app.call.utils.ApiUtils;
import cn.renvotra.app.call.utils.AppConfig;
import cn.renvotra.app.call.utils.AppMessage;
import cn.renvotra.app.call.utils.Constants;
import cn.renvotra.app.call.utils.Utils;

import io.reactivex.disposables.Disposable;

import java.util.List;

import me.goldze.mvvmhabit.base.BaseViewModel;
import me.goldze.mvvmhabit.binding.command.BindingAction;
import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.bus.Messenger;
import me.goldze.mvvmhabit.bus.event.SingleLiveEvent;
import me.goldze.mvvmhabit.utils.KLog;
import me.goldze.mvvmhabit.utils.StringUtils;
import me.goldze.mvvmhabit.utils.ToastUtils;
import me.tatarka.bindingcollectionadapter2.ItemBinding;

public class MainViewModel extends BaseViewModel<AppRepository> {

    /**
     * Read by MainActivity when a finish event fires, to decide whether load-more stays enabled.
     */
    public boolean hasMoreData = false;
    public UIChangeObservable uc = new UIChangeObservable();
    public ObservableField<ProjectDto> curProject = new ObservableField<ProjectDto>( new ProjectDto());
    public ObservableField<Boolean> isAdmin = new ObservableField<Boolean>(false);

    public ObservableList<GroupItemViewModel> groupObservableList = new ObservableArrayList<>();
    public ItemBinding<GroupItemViewModel> groupItemBinding = ItemBinding.of(1, R.layout.item_group);
    /**
     * Last page number received, capped at the page count. Load-more requests current + 1.
     */
    private int current;
    private String curGroupName;
    /**
     * Request id of the last call screen opened, used to drop repeated deliveries of the same
     * call.
     */
    private String curCallRequestId;

    /**
     * Null until the first selectProject. Only a change of id reloads the groups.
     */
    public String projectId;
    private List<ProjectDto> projectList;

    //给RecyclerView添加ObservableList
    public ObservableList<DeviceItemViewModel> observableList = new ObservableArrayList<>();
    //给RecyclerView添加ItemBinding
    public ItemBinding<DeviceItemViewModel> itemBinding = ItemBinding.of(1, R.layout.item_device);

    //下拉刷新
    public BindingCommand onRefreshCommand = new BindingCommand(new BindingAction() {
        @Override
        public void call() {
            fetchDevices(1);
        }
    });

    //上拉加载更多
    public BindingCommand onLoadMoreCommand = new BindingCommand(new BindingAction() {
        @Override
        public void call() {
            fetchDevices(current + 1);
        }
    });

    //查看通话记录
    public BindingCommand showCallRecordsCommand = new BindingCommand(() -> {
        Bundle bundle = new Bundle();
        bundle.putString("projectId", projectId);
        startActivity(RecordsActivity.class, bundle);
    });

    //切换项目
    public BindingCommand selectProjectCommand = new BindingCommand(() -> {
        uc.selectProject.call();
    });


    public MainViewModel(@NonNull Application application) {
        super(application, AppRepository.getInstance());


        Messenger.getDefault().register(this, AppMessage.CALL_NOTIFICATION, CallMessage.class, message -> {
            KLog.i("收到消息1:" + message.getCallRequestId());
            // A repeat of the last opened call id returns early, so one call opens one screen.
            if (message.getCallRequestId().equals(curCallRequestId)) {
                return;
            }
            // Opens the call screen only when the call is not yet answered and not expired.
            if (!"answered".equals(message.getType()) && !Utils.isExpired(message.getExpireTime())) {
                curCallRequestId = message.getCallRequestId();

                Bundle bundle = new Bundle();
                bundle.putString("uuid", message.getUuid());   //目标设备id
                bundle.putString("deviceSerial", message.getDeviceSn());   //设备序列号
                bundle.putString("deviceName", message.getDeviceName());
                // The cover URL joins the configured server address with the message's picture
                // path.
                bundle.putString("cover", AppConfig.getQianyiServer() + "/file/picture?path=" + message.getPicPath());
                bundle.putString("callRequestId", message.getCallRequestId());     //对话id
                startActivity(CallActivity.class, bundle);
            }
        });


        // Any deletion reloads from page one, replacing the whole list.
        Messenger.getDefault().register(this, AppMessage.DELETE_DEVICE, () -> fetchDevices(1));
    }


    public void initData() {
        // With no stored user, the screen goes to login and finishes, and the remaining setup is
        // skipped.
        if (model.getCurUser() == null) {
            gotoLogin();
            return;
        }
        model.setCurUser(model.getCurUser());
        PushHelper.setAlias(getApplication(), model.getCurUser().getPhone());
        // Passing true selects the first project once the list arrives. Any failure while loading
        // it sends the user to login.
        loadProjectList(true);
        WsService.getInstance().connect();
    }

    private void loadProjectList(boolean first) {
        model.getProjectList()
                .subscribe(response -> {
                    // The result may be null when the response is rejected. selectProject and
                    // getProjectNameList both handle null.
                    projectList = ApiUtils.processApiResult(response, this);
                    if (first) {
                        selectProject(0);
                    }
                }, throwable -> {
                    gotoLogin();
                });
    }

    public void selectProject(int index) {
        // Null, empty or too-large indexes are ignored. Index 0 on an empty list therefore leaves
        // projectId null.
        if (projectList == null || projectList.isEmpty() || index >= projectList.size()) {
            return;
        }
        curProject.set(projectList.get(index));
        // Selecting the project that is already current does nothing. Only a different id updates
        // projectId and the admin flag and reloads the groups.
        if (!curProject.get().getProjectId().equals(projectId)) {
            projectId = curProject.get().getProjectId();
            isAdmin.set(Constants.USERTYPE_ADMIN.equals(curProject.get().getUserType()));
            loadGroupList(true);
        }
    }

    private void loadGroupList(boolean first) {
        model.retrieveGroupList(projectId).subscribe(response -> {
            DeviceGroupDto deviceGroupDto = ApiUtils.processApiResult(response, this);
            if (deviceGroupDto != null) {
                model.updateGroupList(deviceGroupDto.getGroups());
                // The first load resets to the all-groups tab with a rebuilt strip. Calls coming
                // from fetchDevices pass false and only update the stored groups.
                if (first) reloadDevice(0, "", true);
            }
        }, ApiUtils::showRequestFailed);
    }

    public void reloadDevice(int index, String groupName, boolean refresh) {
        showGroup(index, refresh);
        // Index 0, the all-groups tab, sends an empty group name so the device query is not
        // filtered by group.
        curGroupName = index <= 0 ? "" : groupName;
        fetchDevices(1);
    }

    public void openDevice(DeviceDto dto) {
        // Devices without an activation code cannot be opened and only show a toast.
        if (StringUtils.isTrimEmpty(dto.getActivateCode())) {
            ToastUtils.showShort("设备没有注册");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("uuid", dto.getActivateCode());   //目标设备id
        bundle.putString("deviceSerial", dto.getDeviceSerial());   //设备序列号
        bundle.putString("deviceName", dto.getDeviceName());
        bundle.putString("groupName", dto.getGroupName());
        bundle.putString("cover", dto.getCover());
        startActivity(DeviceActivity.class, bundle);
    }

    public void openDeviceInfo(DeviceDto dto) {
        Bundle bundle = new Bundle();
        bundle.putString("deviceSerial", dto.getDeviceSerial());
        startActivity(DeviceInfoActivity.class, bundle);
    }


    private void showGroup(int index, boolean refresh) {
        // A rebuild puts the all-groups tab at index 0, and stored group i gets index i + 1. For
        // example, groups [A, B] with index 2 mark B current.
        if (refresh || groupObservableList.isEmpty()) {
            groupObservableList.clear();
            groupObservableList.add(new GroupItemViewModel(this, new GroupDto("全部分组", 0, index == 0)));
            List<String> groups = model.getGroupList();
            for (int i = 0; i < groups.size(); i++) {
                String name = groups.get(i);
                groupObservableList.add(new GroupItemViewModel(this, new GroupDto(name, i + 1, index == i + 1)));
            }
        } else {
            // Without a rebuild only the current flag moves. Each row is replaced by a new item
            // view model so its bound colour is recomputed.
            for (int i = 0; i < groupObservableList.size(); i++) {
                GroupDto groupDto = groupObservableList.get(i).entity.get();
                groupDto.setCurrent(i == index);
                groupObservableList.set(i, new GroupItemViewModel(this, groupDto));
            }
        }
    }


    private void fetchDevices(int page) {
        // Requests pages of ten devices filtered by the current group name and project.
        Disposable disposable = model.findDevices(page, 10, curGroupName, projectId)
                .doOnSubscribe(disposable1 -> {

                }).subscribe(response -> {
                    DevicePageV2Dto data = ApiUtils.processApiResult(response, this);
                    if (data == null) {
                        finishLoading(page);
                        return;
                    }
                    // A refresh flag from the server reloads projects and groups without
                    // reselecting a project or rebuilding the device list.
                    if (data.getRefresh()) {
                        loadProjectList(false);
                        loadGroupList(false);
                    }
                    PageResultDto<DeviceDto> pageInfo = data.getDevicePageList();
                    // Set before finishLoading so the activity reads the new value. For example,
                    // pages 3 and current 2 give true, while pages 3 and current 3 give false.
                    hasMoreData = pageInfo != null && pageInfo.getPages() > pageInfo.getCurrent();
                    finishLoading(page);
                    if (pageInfo != null) {
                        // Capping keeps current within range. If current is 5 and there are 3
                        // pages, current becomes 3.
                        current = Math.min(pageInfo.getCurrent(), pageInfo.getPages());
                        // Page 1 replaces the list, and later pages append to it.
                        if (page <= 1) observableList.clear();
                        // position of the next item in the whole list, not only in this page
                        int index = observableList.size();
                        for (DeviceDto dto : pageInfo.getRecords()) {
                            model.setDevice(dto.getDeviceSerial(), dto);
                            // A cached screenshot for the serial is preferred, with the device's
                            // picture URL as the fallback.
                            dto.setCover(Utils.defaultString(model.getDeviceScreenshot(dto.getDeviceSerial()), dto.getPictureUrl()));
                            DeviceItemViewModel itemViewModel = new DeviceItemViewModel(this, dto);
                            observableList.add(itemViewModel);
                            if (Utils.isEmptyString(dto.getCover())) {
                                // The absolute position is passed so the detail callback can find
                                // and replace this row.
                                loadDeviceDetail(index, dto);
                            }
                            index++;
                        }
                    }
                }, throwable -> {
                    finishLoading(page);
                    ApiUtils.showRequestFailed(throwable);
                });
        // Registered with the view model so the request is disposed together with it.
        addSubscribe(disposable);
    }


    private void finishLoading(int page) {
        // Page 1 signals refresh-finished and any other page signals load-more-finished. This
        // includes the page-1 reload after a deletion.
        if (page == 1) {
            uc.finishRefreshing.call();
        } else {
            uc.finishLoadmore.call();
        }
    }

    private void loadDeviceDetail(int index, DeviceDto dto) {
        // Devices without an activation code cannot be looked up and keep their empty cover.
        if (StringUtils.isTrimEmpty(dto.getActivateCode())) {
            return;
        }
        model.getDeviceData(dto.getActivateCode())
                .subscribe(tgDevice -> {
                    if (tgDevice != null) {
                        // The thumbnail replaces the cover only when the cover is empty or starts
                        // with "http". Any other cover value is kept.
                        if (StringUtils.isTrimEmpty(dto.getCover()) || dto.getCover().startsWith("http")) {
                            dto.setCover(tgDevice.getThumbnail());
                        }
                        dto.setTalkOnline(tgDevice.isOnline());
                        // A new item view model recomputes isOffline and hasCover from the updated
                        // DTO; the row is replaced only while it still shows this DTO, as a refresh
                        // or another group may have rebuilt the list meanwhile.
                        if (index < observableList.size() && observableList.get(index).entity.get() == dto) {
                            observableList.set(index, new DeviceItemViewModel(this, dto));
                        }
                        // Records the talk status and thumbnail in the repository under the device
                        // serial.
                        model.updateDeviceStatus(dto.getDeviceSerial(), dto.getTalkOnline(), tgDevice.getThumbnail());
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    KLog.e("调用探鸽接口异常: " + throwable.getMessage());
                });
    }


    private void gotoLogin() {
        startActivity(LoginActivity.class);
        finish();
    }

    public String getUserPhone() {
        // Returns an empty string when no user is stored, so the drawer header never receives
        // null.
        return model.getCurUser() == null ? "" : model.getCurUser().getPhone();
    }

    public void logout() {
        model.logout();
    }

    public String[] getProjectNameList() {
        // Before the project list loads, an empty array is returned and the popup shows no
        // entries.
        if (projectList == null) {
            return new String[0];
        }
        String[] names = new String[projectList.size()];
        for (int i = 0; i <projectList.size(); i ++) {
            names[i] = projectList.get(i).getProjectName();
        }
        return names;
    }


    /**
     * Single-shot events observed by MainActivity, which turn into refresh-layout calls and the
     * project popup.
     */
    public class UIChangeObservable {
        //下拉刷新完成
        public SingleLiveEvent finishRefreshing = new SingleLiveEvent<>();
        //上拉加载完成
        public SingleLiveEvent finishLoadmore = new SingleLiveEvent<>();
        public SingleLiveEvent selectProject = new SingleLiveEvent<>();
    }


    @Override
    public void onResume() {
        super.onResume();
        model.getCurUser();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops Messenger callbacks from reaching a destroyed view model. The socket
        // opened in initData is closed here.
        Messenger.getDefault().unregister(this);
        WsService.getInstance().close();
    }

}
