/*
 * Holds the filter state and the loaded pages of call records behind the records screen. Refresh,
 * search and initData all fetch page 1, which replaces the list, and load-more fetches the page
 * after the last one loaded, which appends to it. Each response passes through
 * ApiUtils.processApiResult. Either outcome fires the matching finish event so the activity can
 * stop its indicator. Every request reads the group and date filters from fields at the moment it
 * is sent.
 */
package cn.renvotra.app.call.ui.records;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableList;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.data.AppRepository;
import cn.renvotra.app.call.data.entity.CallRecordDto;
import cn.renvotra.app.call.data.entity.PageResultDto;
import cn.renvotra.app.call.utils.ApiUtils;
import cn.renvotra.app.call.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.goldze.mvvmhabit.base.BaseViewModel;
import me.goldze.mvvmhabit.binding.command.BindingAction;
import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.bus.event.SingleLiveEvent;
import me.tatarka.bindingcollectionadapter2.ItemBinding;

public class RecordsViewModel extends BaseViewModel<AppRepository> {
	public ObservableField<String> curGroupName = new ObservableField<>("全部分组");
	/**
	 * 0 means all groups; any other value is one more than the group's position in getGroupList.
	 */
	public int curGroupIndex = 0;
	public ObservableField<Date> startDate = new ObservableField<>();
	public ObservableField<Date> endDate = new ObservableField<>();

	/**
	 * Set only after a successful response; a failed request leaves it unchanged.
	 */
	public boolean hasMoreData = false;
	public UIChangeObservable uc = new UIChangeObservable();
	public ObservableList<RecordItemViewModel> observableList = new ObservableArrayList<>();
	public ItemBinding<RecordItemViewModel> itemBinding = ItemBinding.of(1, R.layout.item_record);

	private String projectId;
	private int current; //当前请求到第几页的数据

	public BindingCommand onRefreshCommand = new BindingCommand<>(new BindingAction() {
		@Override
		public void call() {
			fetchCallRecords(1);
		}
	});

	public BindingCommand onLoadMoreCommand = new BindingCommand<>(new BindingAction() {
		@Override
		public void call() {
			fetchCallRecords(current+1);
		}
	});

	public BindingCommand exitCommand = new BindingCommand<>(() -> finish());

	public BindingCommand selectGroupCommand = new BindingCommand<>(() -> uc.selectGroup.call());
	public BindingCommand selectDateRangeCommand = new BindingCommand<>(() -> uc.selectDateRange.call());

	public RecordsViewModel(@NonNull Application application) {
		super(application, AppRepository.getInstance());
		// The default range runs from dateBeforeNow(30) to now, passed through setDateRange like
		// any user pick.
		setDateRange(Utils.dateBeforeNow(30), new Date());
	}

	public void initData(String projectId) {
		this.projectId = projectId;
		fetchCallRecords(1);
	}

	public void doSearch() {
		fetchCallRecords(1);
	}

	private void fetchCallRecords(int pageNo) {
		// Page size is fixed at 10. The group name is sent only when a specific group is chosen,
		// and both dates go out as yyyyMMddHHmmss text.
		addSubscribe(model.findCallRecords(pageNo, 10, projectId,
				curGroupIndex==0? null : curGroupName.get(),
				Utils.formatDate(startDate.get(), "yyyyMMddHHmmss"),
				Utils.formatDate(endDate.get(), "yyyyMMddHHmmss")
		).doOnSubscribe(disposable -> {
		}).subscribe(response -> {
					PageResultDto<CallRecordDto> pageData = ApiUtils.processApiResult(response, this);

					// More pages remain while the reported total exceeds the reported current
					// page. For example, page 2 of 5 gives true and page 5 of 5 gives false.
					hasMoreData = pageData != null && pageData.getPages() > pageData.getCurrent();
					// The finish event fires before the null check, so the indicator stops even
					// when the API reported a failure.
					if(pageNo == 1) uc.finishRefreshing.call();
					else uc.finishLoadmore.call();
					if(pageData == null) return;

					// Clamped to the page total. If a response reports page 1 of 0 pages, current
					// becomes 0 and the next load-more asks for page 1 again.
					current = Math.min(pageData.getCurrent(), pageData.getPages());
					// A first-page response replaces the list, and any later page appends to it.
					if(pageNo <= 1) observableList.clear();
					for(CallRecordDto dto : pageData.getRecords()) {
						observableList.add(new RecordItemViewModel(this, dto));
					}
				}, throwable -> {
					// A thrown error ends the matching indicator and leaves the list and current
					// page as they were.
					if(pageNo == 1) uc.finishRefreshing.call();
					else uc.finishLoadmore.call();
					ApiUtils.showRequestFailed(throwable);
				}));
	}

	public void setDateRange(Date startDate, Date endDate) {
		// Both bounds are normalised here, so every caller's dates are stored as day bounds.
		this.startDate.set(Utils.startOfDate(startDate));
		this.endDate.set(Utils.endOfDate(endDate));
	}

	public void setGroup(int index) {
		curGroupIndex = index;
		// Index 0 stores the fixed all-groups label, and index n takes entry n-1 of getGroupList.
		curGroupName.set(index == 0 ? "全部分组" : getGroupList().get(index-1));
	}

	public List<String> getGroupList() {
		// Falls back to an empty list when the repository returns null, so callers can take size()
		// directly.
		return model.getGroupList() == null ? new ArrayList<>() : model.getGroupList();
	}

	public class UIChangeObservable {
		public SingleLiveEvent finishRefreshing = new SingleLiveEvent<>();
		public SingleLiveEvent finishLoadmore = new SingleLiveEvent<>();
		public SingleLiveEvent selectGroup = new SingleLiveEvent<>();
		public SingleLiveEvent selectDateRange = new SingleLiveEvent<>();
	}
}
