/*
 * Gives typed access to the seventeen views of the activity_device layout, together with the
 * bindable DeviceViewModel. The views include image buttons, the player container, toolbars, the
 * loading and tips views and a CardView. Each field is final and assigned once by the constructor
 * from views the subclass passes in, so callers read them directly instead of looking them up.
 * Inflate and bind overloads without a component argument add DataBindingUtil's default component
 * and end in inflateInternal or bind with R.layout.activity_device. setViewModel is abstract,
 * which leaves the tracking of changes to the concrete subclass.
 */
package cn.renvotra.app.call.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.device.DeviceViewModel;

public abstract class ActivityDeviceBinding extends ViewDataBinding {
  @NonNull
  public final ImageView back;

  @NonNull
  public final ImageView backOnFullscreen;

  @NonNull
  public final RelativeLayout bottomLayout;

  @NonNull
  public final ImageView closeDoor;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final ImageView fullScreen;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final ImageView openDoor;

  @NonNull
  public final FrameLayout playerContainer;

  @NonNull
  public final LinearLayout rightToolbar;

  @NonNull
  public final ImageView screenRecord;

  @NonNull
  public final ImageView screenShot;

  /**
   * Although its name suggests an image, this field is a CardView; no view inside it is exposed as
   * a field here.
   */
  @NonNull
  public final CardView screenshotImg;

  @NonNull
  public final ImageView talkback;

  @NonNull
  public final TextView tips;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final ImageView volume;

  /**
   * Holds the last model given to setViewModel; getViewModel returns it, and it is null until one
   * is set.
   */
  @Bindable
  protected DeviceViewModel mViewModel;

  /**
   * _localFieldCount tells the base class how many observable fields the concrete subclass will
   * register for change callbacks.
   */
  protected ActivityDeviceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView back, ImageView backOnFullscreen, RelativeLayout bottomLayout,
      ImageView closeDoor, ImageView cover, ImageView fullScreen, LinearLayout loading,
      ImageView openDoor, FrameLayout playerContainer, LinearLayout rightToolbar,
      ImageView screenRecord, ImageView screenShot, CardView screenshotImg, ImageView talkback,
      TextView tips, LinearLayout toolbar, ImageView volume) {
    // The base constructor runs before the views are stored, and the final fields mean a binding
    // never switches to another view tree.
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.backOnFullscreen = backOnFullscreen;
    this.bottomLayout = bottomLayout;
    this.closeDoor = closeDoor;
    this.cover = cover;
    this.fullScreen = fullScreen;
    this.loading = loading;
    this.openDoor = openDoor;
    this.playerContainer = playerContainer;
    this.rightToolbar = rightToolbar;
    this.screenRecord = screenRecord;
    this.screenShot = screenShot;
    this.screenshotImg = screenshotImg;
    this.talkback = talkback;
    this.tips = tips;
    this.toolbar = toolbar;
    this.volume = volume;
  }

  public abstract void setViewModel(@Nullable DeviceViewModel viewModel);

  @Nullable
  public DeviceViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, the device layout is added to root at once; when it is false,
    // root only supplies layout parameters.
    return ViewDataBinding.<ActivityDeviceBinding>inflateInternal(inflater, R.layout.activity_device, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, the inflated tree is detached, and the caller must add getRoot() to a window
    // or container.
    return ViewDataBinding.<ActivityDeviceBinding>inflateInternal(inflater, R.layout.activity_device, null, false, component);
  }

  public static ActivityDeviceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityDeviceBinding bind(@NonNull View view, @Nullable Object component) {
    // Looks up the binding for the view by the activity_device layout id and casts it, so the view
    // must have been inflated from that layout.
    return (ActivityDeviceBinding)bind(component, view, R.layout.activity_device);
  }
}
