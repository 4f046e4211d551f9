/*
 * Shows a paged list of call records for one project and lets the user narrow it by group and by
 * date range. The view model raises events, and this activity turns them into UI actions: it ends
 * the refresh or load-more animation, opens a bottom sheet of groups, or opens a range calendar.
 * Each pick writes the new filter into the view model and then calls doSearch, which reloads from
 * page one. The project id must be in the launching intent's extras before initData runs.
 */
package cn.renvotra.app.call.ui.records;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.databinding.ActivityRecordsBinding;
import cn.renvotra.app.call.utils.Utils;

import com.github.gzuliyujiang.calendarpicker.CalendarPicker;
import com.github.gzuliyujiang.calendarpicker.OnRangeDatePickListener;
import com.github.gzuliyujiang.calendarpicker.core.ColorScheme;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Date;

import me.goldze.mvvmhabit.base.BaseActivity;

public class RecordsActivity extends BaseActivity<ActivityRecordsBinding, RecordsViewModel> {
	private BottomSheetDialog bottomSheetDialog;

	@Override
	public int initContentView(Bundle savedInstanceState) {
		return R.layout.activity_records;
	}

	@Override
	public int initVariableId() {
		return 1;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setStatusBar(this, 0);

		// Marks the refresh layout as having no more data from the start, and nothing in this
		// class clears that mark.
		binding.refreshLayout.setNoMoreData(true);
	}

	@Override
	public void initData() {
		Bundle bundle = getIntent().getExtras();
		// This id is passed with every record query the view model sends.
		String projectId = bundle.getString("projectId");
		viewModel.initData(projectId);
	}

	@Override
	public void initViewObservable() {
		viewModel.uc.finishRefreshing.observe(this, v -> binding.refreshLayout.finishRefresh());
		viewModel.uc.finishLoadmore.observe(this, v -> binding.refreshLayout.finishLoadMore());
		viewModel.uc.selectGroup.observe(this, v -> showGroupBottomSheet());
		viewModel.uc.selectDateRange.observe(this, v -> showDatePicker());
	}

	private void showDatePicker() {
		CalendarPicker picker = new CalendarPicker(this);
		// Preselects the current filter range, which setDateRange has already widened to day
		// bounds.
		picker.setSelectedDate(viewModel.startDate.get().getTime(), viewModel.endDate.get().getTime());
		picker.setIntervalNotes("开始", "结束");
		picker.setColorScheme(new ColorScheme().daySelectBackgroundColor(0xFF6598DA).dayStressTextColor(Color.BLACK));

		picker.setOnRangeDatePickListener(new OnRangeDatePickListener() {
			@Override
			public void onRangeDatePicked(Date startDate, Date endDate) {
				// The range is stored first so that the search started next reads the new bounds.
				viewModel.setDateRange(startDate, endDate);
				viewModel.doSearch();
			}
		});

		picker.show();
	}

	private void showGroupBottomSheet() {
		// Built on first use and reused on later opens, so group rows are read from the view model
		// only as they bind.
		if(bottomSheetDialog == null) {
			RecyclerView recyclerView = new RecyclerView(this);
			recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

			bottomSheetDialog = new BottomSheetDialog(this);
			bottomSheetDialog.setContentView(recyclerView);

			recyclerView.setAdapter(new GroupAdapter());
		}

		bottomSheetDialog.show();
	}

	private class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {
		@NonNull
		@Override
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bottomsheet_group, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
			// Row 0 is a fixed all-groups entry, so row n shows group n-1. For example, with
			// groups [A, B] the rows read all-groups, A, B.
			holder.getTextView().setText(position == 0 ? "全部分组" : viewModel.getGroupList().get(position-1));
			holder.itemView.setOnClickListener(v -> {
				// The row position is the group index that setGroup expects, where 0 means no
				// group filter.
				viewModel.setGroup(position);
				viewModel.doSearch();
				bottomSheetDialog.hide();
			});
		}

		@Override
		public int getItemCount() {
			// One extra row is added for the all-groups entry, so an empty group list still yields
			// one row.
			return viewModel.getGroupList().size()+1;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			private final TextView textView;

			public ViewHolder(View view) {
				super(view);

				textView = view.findViewById(R.id.group_name);
			}

			public TextView getTextView() {
				return textView;
			}
		}
	}
}
