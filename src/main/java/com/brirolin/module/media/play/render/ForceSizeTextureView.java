/*
 * A TextureView whose measured size can be pinned to a width and height set from outside. Until
 * both values are positive, it measures like a normal TextureView.
 */
package com.brirolin.module.media.play.render;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 支持以固定的尺寸呈现的TextureView, 设置了自定义宽高后测量时直接使用该尺寸。
 */
public class ForceSizeTextureView extends TextureView {

    /**
     * 这个尺寸是预期(期望)呈现的宽度
     */
    private int customWidth = 0;
    /**
     * 这个尺寸是预期(期望)呈现的高度
     */
    private int customHeight = 0;


    public ForceSizeTextureView(Context context) {
        super(context);
    }

    public ForceSizeTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForceSizeTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Both values must be above zero, so with width 1280 and height 0 the view measures as a
        // plain TextureView. When the size is forced, the parent's measure specs are ignored, and
        // the view can be larger than the space it is offered.
        if (customWidth > 0 && customHeight > 0) {
            //需要呈现尺寸需要客制化, 直接强制指定尺寸
            setMeasuredDimension(this.customWidth, this.customHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * @see #customHeight
     *
     * @param customHeight 自定义渲染的视图尺寸高度
     */
    public void setCustomHeight(int customHeight) {
        // Takes effect at the next measure pass; this setter does not request a layout itself.
        this.customHeight = customHeight;
    }

    /**
     * @see #customWidth
     *
     * @param customWidth 自定义渲染的视图尺寸宽度
     */
    public void setCustomWidth(int customWidth) {
        // Like setCustomHeight, this is applied only on the next measure, and only once the height
        // is also positive.
        this.customWidth = customWidth;
    }
}
