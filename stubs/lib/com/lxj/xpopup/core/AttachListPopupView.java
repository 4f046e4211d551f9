/*
 * Stand-in for XPopup (com.lxj.xpopup), a popup library that no registry serves: a list of texts
 * shown below the view it is attached to; choosing one tells the listener and closes the list.
 */
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.interfaces.OnSelectListener;

public class AttachListPopupView extends BasePopupView {
    private final View atView;
    private final String[] data;
    private final OnSelectListener selectListener;

    public AttachListPopupView(@NonNull Context context, View atView, String[] data, OnSelectListener selectListener) {
        super(context);
        this.atView = atView;
        this.data = data;
        this.selectListener = selectListener;
    }

    @Override
    protected void initPopupContent() {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < data.length; i++) {
            final int position = i;
            TextView item = new TextView(getContext());
            item.setText(data[i]);
            item.setTextColor(Color.parseColor("#333333"));
            item.setTextSize(15);
            item.setPadding((int) (16 * density), (int) (12 * density), (int) (16 * density), (int) (12 * density));
            item.setOnClickListener(v -> {
                dismiss();
                if (selectListener != null) {
                    selectListener.onSelect(position, data[position]);
                }
            });
            list.addView(item);
        }
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (atView != null) {
            int[] location = new int[2];
            atView.getLocationInWindow(location);
            params.leftMargin = location[0];
            params.topMargin = location[1] + atView.getHeight();
        }
        addView(list, params);
    }
}
