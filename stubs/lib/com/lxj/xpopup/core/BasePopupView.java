/*
 * Stand-in for XPopup (com.lxj.xpopup), a popup library that no registry serves: a popup laid
 * over the activity's content, with a shadow that dismisses it when tapped. Its content is built
 * and onCreate runs on the first show; dismiss takes it off the screen.
 */
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public abstract class BasePopupView extends FrameLayout {
    private boolean created;
    private int animationDuration = 300;

    public BasePopupView(@NonNull Context context) {
        super(context);
        setClickable(true);
        setBackgroundColor(0x80000000);
        setOnClickListener(v -> dismiss());
    }

    public void setup(boolean hasShadowBg, int animationDuration) {
        setBackgroundColor(hasShadowBg ? 0x80000000 : 0);
        this.animationDuration = animationDuration;
    }

    protected int getImplLayoutId() {
        return 0;
    }

    /** Builds the popup's content inside this view; runs once, before onCreate. */
    protected abstract void initPopupContent();

    protected void onCreate() {
    }

    public BasePopupView show() {
        if (getParent() != null) {
            return this;
        }
        if (!created) {
            initPopupContent();
            created = true;
            onCreate();
        }
        ViewGroup content = activity(getContext()).findViewById(android.R.id.content);
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setAlpha(0f);
        animate().alpha(1f).setDuration(animationDuration).start();
        return this;
    }

    /**
     * This stub takes the popup off the screen at once with no fade, unlike XPopup, which plays
     * its dismiss animation first.
     */
    public void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private static Activity activity(Context context) {
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
