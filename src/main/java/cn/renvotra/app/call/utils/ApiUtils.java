/*
 * Turns an API response into its data or null, shows the server message on failure, and restarts
 * at the login screen on code 304.
 */
package cn.renvotra.app.call.utils;

import android.content.Intent;

import cn.renvotra.app.call.data.api.BaseResponse;
import cn.renvotra.app.call.ui.login.LoginActivity;

import me.goldze.mvvmhabit.base.BaseViewModel;
import me.goldze.mvvmhabit.utils.ToastUtils;

public class ApiUtils {
	//接口请求通用处理逻辑
	public static <T> T processApiResult(BaseResponse<T> resp, BaseViewModel vm) {
		// A failure needs both null data and a code other than 200; a non-200 response that
		// carries data still returns that data.
		if(resp.getData() == null && resp.getCode() != 200) {
			ToastUtils.showShort(resp.getMsg());
			//登录失效
			if(resp.getCode() == 304) {
				Intent intent = new Intent(vm.getApplication(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				vm.getApplication().startActivity(intent);
			}
			return null;
		}

		return resp.getData();
	}

	//请求失败（网络不通或超时）的提示
	public static void showRequestFailed(Throwable throwable) {
		ToastUtils.showShort("请求超时，请检查网络连接状态！");
	}

}
