/*
 * Shows a device cover image in an ImageView and keeps the decoded bitmap for later export. The
 * constructor fixes the URL, taking the device's cover when none is given. load() fetches the
 * image through Glide, stores the bitmap, reports it to the callback and calls resize(). resize()
 * rotates the view by the device's rotation ability and sizes it to fit its parent while keeping
 * the picture's proportions. setCallback and setPlaceHolder only take effect if they are called
 * before load(), and export() works only after a bitmap has been stored.
 */
package com.brirolin.module.media.play.decoration;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brirolin.core.data.structure.Device;
import com.brirolin.module.media.play.util.BitmapUtil;
import com.tg.appcommon.android.TGLog;

import java.io.File;

public class MediaCoverDisplay {
    private final Activity activity;
    private final Device device;
    private final ImageView imageView;

    /**
     * Fixed at construction; an empty value makes load() fail at once.
     */
    private final String coverUrl;

    private Callback callback;
    private int placeHolder;

    /**
     * Replaced on each delivered bitmap; downloaded() and export() test it for null, and resize()
     * draws it.
     */
    private Bitmap originalBitmap;

    public MediaCoverDisplay(Activity activity, ImageView imageView, Device device) {
        this(activity, imageView, device, "");
    }

    /**
     * An empty or null coverUrl falls back to the device's cover. With a null device and no URL,
     * the URL stays empty and load() reports failure.
     */
    public MediaCoverDisplay(Activity activity, ImageView imageView, Device device, String coverUrl) {
        this.activity = activity;
        this.imageView = imageView;
        this.device = device;
        if (TextUtils.isEmpty(coverUrl) && device != null) {
            this.coverUrl = device.getCover();
        } else {
            this.coverUrl = coverUrl;
        }
    }

    /**
     * Rotation in degrees (0, 90, 180 or 270) read from the device's ability string, or 0 with no
     * device.
     */
    private int getDeviceRotation() {
        if (device == null) {
            return 0;
        }
        return VideoRotation.getRotation(device.getAbilities());
    }

    public boolean downloaded() {
        return originalBitmap != null;
    }

    /**
     * Returns false when no bitmap is stored or storage write permission is missing. Success is
     * judged by the file existing after the save, and the media scanner is then told about the
     * file.
     */
    public boolean export(String filePath) {
        if (originalBitmap == null) {
            return false;
        }
        boolean permissionOk = ActivityCompat.checkSelfPermission(activity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!permissionOk) {
            TGLog.i("MediaCoverDisplay", "[saveMainScreenshot] permission WRITE_EXTERNAL_STORAGE not granted !");
            return false;
        }
        File desFile = new File(filePath);
        BitmapUtil.saveBitmapToFile(desFile, originalBitmap, Bitmap.CompressFormat.JPEG);
        if (desFile.exists()) {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(desFile);
            scanIntent.setData(uri);
            activity.sendBroadcast(scanIntent);
            return true;
        }
        return false;
    }

    /**
     * Failure is reported through the callback, not thrown. With a null device the call fails even
     * when a URL was given.
     */
    public void load() {
        if (device == null || TextUtils.isEmpty(coverUrl)) {
            TGLog.i("MediaCoverDisplay", "[load] empty url");
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }
        TGLog.i("MediaCoverDisplay", "[loadCover] coverUrl = " + coverUrl);

        // Decoded resources are cached on disk, the memory cache stays on, and dontAnimate turns
        // off transitions.
        RequestOptions options = new RequestOptions()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .dontAnimate();
        // 0 means no placeholder was set.
        if (placeHolder != 0) {
            options.placeholder(placeHolder);
        }
        // thumbnail(0.5f) also asks Glide for a half-size version, so onResourceReady can run
        // first with the smaller image and again with the full one. Each run replaces
        // originalBitmap and calls the callback again.
        Glide.with(activity)
                .load(coverUrl)
                .thumbnail(0.5f)
                .apply(options)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        // This target never draws loaded images itself; only the placeholder is
                        // shown here, and the final bitmap reaches the view through resize().
                        if (placeholder != null) {
                            imageView.setImageDrawable(placeholder);
                        }
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // Results that arrive after the activity is destroyed or finishing are
                        // dropped, so neither the callback nor the view is touched.
                        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                            return;
                        }
                        TGLog.i("MediaCoverDisplay", "[loadCover] onResourceReady resource = " + resource);
                        // Only bitmap-backed drawables are kept; any other drawable type stores
                        // nothing and calls no callback.
                        if (resource instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                            TGLog.i("MediaCoverDisplay", "[loadCover] onResourceReady bitmap = " + bitmap);
                            originalBitmap = bitmap;
                            // 如果旋转了，宽就是图片的高，高就是图片的宽
                            int rotation = getDeviceRotation();
                            // reverse tells the callback that the shown width and height are the
                            // bitmap's height and width swapped.
                            boolean reverse = rotation == 90 || rotation == 270;
                            if (callback != null) {
                                callback.onSuccess(originalBitmap, reverse);
                            }
                            resize();
                        }
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                            return;
                        }
                        TGLog.i("MediaCoverDisplay", "[loadCover] onLoadFailed");
                        super.onLoadFailed(errorDrawable);
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                });
    }

    /**
     * Does nothing until a bitmap is stored. Example with rotation 90: a 1920x1080 bitmap counts
     * as 1080x1920, aspect 0.5625. In a 1080x600 parent the width-fitted height of 1920 is too
     * tall, so it fits to 600 high and 337 wide. The view is laid out as 600x337 and rotated, so
     * on screen it covers 337x600.
     */
    public void resize() {
        if (originalBitmap == null) {
            TGLog.i("MediaCoverDisplay", "[resize] originalBitmap == null");
            return;
        }
        if (device == null) {
            TGLog.i("MediaCoverDisplay", "[resize] device == null");
            return;
        }
        int rotation = getDeviceRotation();
        boolean reverse = rotation == 90 || rotation == 270;
        // At 90 or 270 degrees the picture is shown sideways, so its on-screen width is the
        // bitmap's height.
        int originalBitmapWidth = reverse ? originalBitmap.getHeight() : originalBitmap.getWidth();
        int originalBitmapHeight = reverse ? originalBitmap.getWidth() : originalBitmap.getHeight();
        float aspectRatio = (float) originalBitmapWidth / originalBitmapHeight;

        View parent = (View) imageView.getParent();

        TGLog.i("MediaCoverDisplay", "[rotateAndResizeCover] reverse = " + reverse);
        TGLog.i("MediaCoverDisplay", "[rotateAndResizeCover] originalBitmapWidth = " + originalBitmapWidth);
        TGLog.i("MediaCoverDisplay", "[rotateAndResizeCover] originalBitmapHeight = " + originalBitmapHeight);
        TGLog.i("MediaCoverDisplay", "[rotateAndResizeCover] aspectRatio = " + aspectRatio);

        //设置旋转角度
        imageView.setRotation(getDeviceRotation());
        imageView.setVisibility(View.VISIBLE);

        // Posted to the view's queue so the parent's measured size is read after this call
        // returns, once layout has had a chance to run. Measured sizes read before the first
        // layout are 0.
        imageView.post(() -> {
            int parentViewWidth = parent.getMeasuredWidth();
            int parentViewHeight = parent.getMeasuredHeight();

            TGLog.i("MediaCoverDisplay", "[rotateAndResizeCover] parentViewWidth = " + parentViewWidth);
            TGLog.i("MediaCoverDisplay", "[rotateAndResizeCover] parentViewHeight = " + parentViewHeight);

            // Fits to the parent's width first. If the resulting height reaches the parent's
            // height, it fits to the height instead and derives the width. Example without
            // rotation: a 1920x1080 bitmap (aspect about 1.78) in a 1080x1920 parent gives
            // 1080x607.
            int fitWidth = parentViewWidth;
            int fitHeight = (int) (parentViewWidth / aspectRatio);
            if (fitHeight >= parentViewHeight) {
                fitHeight = parentViewHeight;
                fitWidth = (int) (parentViewHeight * aspectRatio);
            }

            TGLog.i("MediaCoverDisplay", "[rotateAndResizeCover] fitWidth = " + fitWidth);
            TGLog.i("MediaCoverDisplay", "[rotateAndResizeCover] fitHeight = " + fitHeight);

            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // The layout size applies before rotation, so at 90 or 270 degrees the fitted width
            // and height are swapped back; setRotation then turns the laid-out view about its
            // centre.
            layoutParams.width = reverse ? fitHeight : fitWidth;
            layoutParams.height = reverse ? fitWidth : fitHeight;

            TGLog.i("MediaCoverDisplay", "[rotateAndResizeCover] layoutParams.width = " + layoutParams.width);
            TGLog.i("MediaCoverDisplay", "[rotateAndResizeCover] layoutParams.height = " + layoutParams.height);

            // FIT_XY stretches the bitmap to the layout size, which already has the bitmap's
            // proportions.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageBitmap(originalBitmap);
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setPlaceHolder(int placeHolder) {
        this.placeHolder = placeHolder;
    }

    /**
     * onSuccess may arrive more than once per load when the thumbnail comes before the full image.
     * onFailed covers both a missing URL or device and a Glide load failure.
     */
    public interface Callback {
        void onFailed();

        void onSuccess(Bitmap bitmap, boolean reverse);
    }
}
