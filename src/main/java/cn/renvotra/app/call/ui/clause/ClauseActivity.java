/*
 * Shows either the user agreement or the privacy policy as HTML in a web view. It chooses by the
 * "type" intent extra and reads the text from a raw resource.
 */
package cn.renvotra.app.call.ui.clause;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.databinding.ActivityClauseBinding;
import cn.renvotra.app.call.utils.Utils;

import java.io.InputStream;

import me.goldze.mvvmhabit.base.BaseActivity;

public class ClauseActivity extends BaseActivity<ActivityClauseBinding, ClauseViewModel> {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBar(this, 0);
    }

    @Override
    public void initData() {
        super.initData();
        int type = this.getIntent().getExtras().getInt("type");
        // Type 1 selects the agreement title and file; any other value selects the privacy policy.
        viewModel.title.set(type == 1 ? "用户协议" : "隐私政策");
        binding.webview.loadData(getContent(type), "text/html", "utf-8");
    }

    @Override
    public int initContentView(Bundle savedInstanceState) {
        return R.layout.activity_clause;
    }

    @Override
    public int initVariableId() {
        return 1;
    }

    /**
     * Reads the whole raw file in one pass, sized by available(), and decodes it with the platform
     * default charset. Any exception returns an empty string, so the page loads blank.
     */
    private String getContent(int type) {
        try (InputStream inputStream = this.getResources().openRawResource(
                type == 1 ? R.raw.agreement : R.raw.privacy)) {

            int size = inputStream.available();

            // Read the entire raw resource into a local byte buffer.
            byte[] buffer = new byte[size];

            inputStream.read(buffer);

            // Convert the buffer into a string.
            return new String(buffer);

        } catch (Exception e) {

            return "";
        }
    }
}
