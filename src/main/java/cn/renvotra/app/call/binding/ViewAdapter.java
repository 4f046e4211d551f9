/*
 * Supplies data-binding adapters that let layouts set attributes on a pull-to-refresh layout, on
 * image views and on a navigation drawer. The binding library picks each static method by the
 * attribute names in its annotation and applies it to the view whenever the bound value changes.
 */
package cn.renvotra.app.call.binding;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.databinding.BindingAdapter;

import com.google.android.material.navigation.NavigationView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import me.goldze.mvvmhabit.binding.command.BindingCommand;

/**
 * <p>文件描述：这里的ViewAdapter是BindingAdapter的一种，可以自定义一些属性给控件<p>
 */
public class ViewAdapter {
    /**
     * requireAll 是意思是是否需要绑定全部参数, false为否
     * View的onRefreshCommand, onLoadMoreCommand
     * onRefreshAndLoadMoreCommand自定义属性名，需要在xml中使用，
     */
    @BindingAdapter(value = {"onRefreshCommand", "onLoadMoreCommand"}, requireAll = false)
    public static void onRefreshAndLoadMoreCommand(SmartRefreshLayout smartRefreshLayout,
                                                   final BindingCommand onRefreshCommand, final BindingCommand onLoadMoreCommand) {
        // Both attributes are optional, so either command may arrive null. Each binding installs
        // one listener, replacing any earlier one, and forwards refresh and load-more gestures to
        // whichever command was bound.
        smartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                if (onLoadMoreCommand != null) {
                    onLoadMoreCommand.execute();
                }
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if (onRefreshCommand != null) {
                    onRefreshCommand.execute();
                }
            }
        });
    }

    @BindingAdapter({"colorFilter"})
    public static void applyFilter(ImageView image, String colorFilter) {
        // The old filter is cleared first, so a view that was grey becomes full colour again when
        // the value changes to anything other than "grey", including null.
        image.setColorFilter(null);
        if ("grey".equals(colorFilter)) {
            ColorMatrix colorMatrix = new ColorMatrix();
            // Saturation 0 turns the matrix into a greyscale conversion.
            colorMatrix.setSaturation(0);
            ColorMatrixColorFilter colorFilterGray = new ColorMatrixColorFilter(colorMatrix);
            image.setColorFilter(colorFilterGray);
        }
    }

    @BindingAdapter({"menu"})
    public static void setMenu(NavigationView navigationView, int menu) {
        // Clearing first stops items from piling up, since inflating adds to the menu that is
        // already shown.
        navigationView.getMenu().clear();
        navigationView.inflateMenu(menu);
    }

    @BindingAdapter({"srcDrawable"})
    public static void setImageDrawable(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }

    @BindingAdapter({"srcResId"})
    public static void setImageResource(ImageView view, int resId) {
        view.setImageResource(resId);
    }
}
