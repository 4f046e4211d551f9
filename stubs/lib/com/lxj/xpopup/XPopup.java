/*
 * Stand-in for XPopup (com.lxj.xpopup), a popup library that no registry serves: the builder of
 * the popups the app shows, a custom popup or a list attached below a view. Popups are views laid
 * over the activity's content (view mode).
 */
package com.lxj.xpopup;

import android.content.Context;
import android.view.View;

import com.lxj.xpopup.core.AttachListPopupView;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class XPopup {

    public static class Builder {
        private final Context context;
        private View atView;
        private boolean hasShadowBg = true;
        private int animationDuration = 300;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The argument is ignored in this stub, so popups are always views added over the
         * activity's content, unlike XPopup, which shows them in a dialog unless view mode is
         * asked for.
         */
        public Builder isViewMode(boolean isViewMode) {
            return this;
        }

        public Builder atView(View atView) {
            this.atView = atView;
            return this;
        }

        public Builder hasShadowBg(boolean hasShadowBg) {
            this.hasShadowBg = hasShadowBg;
            return this;
        }

        public Builder animationDuration(int animationDuration) {
            this.animationDuration = animationDuration;
            return this;
        }

        public BasePopupView asCustom(BasePopupView popupView) {
            popupView.setup(hasShadowBg, animationDuration);
            return popupView;
        }

        /**
         * iconIds is ignored in this stub, so items show text only, unlike XPopup, which draws the
         * given icons beside them.
         */
        public AttachListPopupView asAttachList(String[] data, int[] iconIds, OnSelectListener selectListener) {
            AttachListPopupView popupView = new AttachListPopupView(context, atView, data, selectListener);
            popupView.setup(hasShadowBg, animationDuration);
            return popupView;
        }
    }
}
