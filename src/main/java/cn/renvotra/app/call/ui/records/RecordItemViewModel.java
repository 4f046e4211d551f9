/*
 * Wraps one call record for a list row: it keeps the record, builds its picture URL from the
 * configured server address with the record's picture path as a query value, and builds an account
 * label from the answering phone.
 */
package cn.renvotra.app.call.ui.records;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableField;

import cn.renvotra.app.call.data.entity.CallRecordDto;
import cn.renvotra.app.call.utils.AppConfig;

import me.goldze.mvvmhabit.base.ItemViewModel;

public class RecordItemViewModel extends ItemViewModel<RecordsViewModel> {
	public ObservableField<CallRecordDto> entity = new ObservableField<>();
	public ObservableField<String> coverUrl = new ObservableField<>();
	public String userName;

	public RecordItemViewModel(@NonNull RecordsViewModel viewModel, CallRecordDto entity) {
		super(viewModel);

		this.entity.set(entity);
		this.coverUrl.set(AppConfig.getQianyiServer()+"/file/picture?path="+entity.getPictureUrl());
		userName = "账户: "+entity.getAnswerPhone();
	}

}
