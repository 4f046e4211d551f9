/*
 * Shows a live device view whose toolbars auto-hide in landscape. In portrait the bottom layout
 * and toolbar stay visible and any pending hide is cancelled. In landscape the bottom layout is
 * gone, and a tap on the screen toggles the toolbar, right toolbar and full-screen back button
 * with slide animations. Showing them posts delayRunnable for 5 s so they hide again, and hiding
 * them removes that post. Screenshot previews follow the view model's show and hide events.
 */
package cn.renvotra.app.call.ui.device;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.databinding.ActivityDeviceBinding;

public class DeviceActivity extends BaseDeviceActivity<ActivityDeviceBinding, DeviceViewModel> {

    @Override
    public int initContentView(Bundle savedInstanceState) {
        return R.layout.activity_device;
    }

    @Override
    public void initViewObservable() {
        super.initViewObservable();
        viewModel.uc.clickScreen.observe(this, event -> {
            if (viewModel.isLandscape.get()) {
                toggleToolbarAnimation();
            }
        });
        viewModel.uc.showScreenshot.observe(this, event -> {
            showScreenshot(binding.screenshotImg);
        });
        viewModel.uc.hideScreenshot.observe(this, event -> {
            hideScreenshot(binding.screenshotImg);
        });
    }

    @Override
    protected void onOrientationChanged(boolean isLandscape) {
        super.onOrientationChanged(isLandscape);
        // If the toolbar is visible when landscape starts, the delayed toggle five seconds later
        // hides it.
        binding.bottomLayout.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        if (isLandscape) {
            hideToolbarDelay();
        } else {
            binding.toolbar.setVisibility(View.VISIBLE);
            // Removing the pending toggle keeps a later callback from hiding the toolbar while in
            // portrait.
            handler.removeCallbacks(delayRunnable);
        }
    }

    @Override
    protected ViewGroup getPlayerViewer() {
        return binding.playerContainer;
    }

    @Override
    protected ImageView getCoverView() {
        return binding.cover;
    }

    /**
     * The direction depends only on the toolbar's visibility; the right toolbar and back button
     * are set to match it each time.
     */
    private void toggleToolbarAnimation() {
        if (binding.toolbar.getVisibility() == View.GONE) {
            binding.toolbar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_in));
            binding.toolbar.setVisibility(View.VISIBLE);
            binding.rightToolbar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.right_in));
            binding.rightToolbar.setVisibility(View.VISIBLE);
            binding.backOnFullscreen.setAnimation(AnimationUtils.loadAnimation(this, R.anim.left_in));
            binding.backOnFullscreen.setVisibility(View.VISIBLE);
            // Showing arms a 5 s auto-hide; a tap before then hides at once and removes the
            // pending toggle.
            hideToolbarDelay();
        } else {
            binding.toolbar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_out));
            binding.toolbar.setVisibility(View.GONE);
            binding.rightToolbar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.right_out));
            binding.rightToolbar.setVisibility(View.GONE);
            binding.backOnFullscreen.setAnimation(AnimationUtils.loadAnimation(this, R.anim.left_out));
            binding.backOnFullscreen.setVisibility(View.GONE);
            handler.removeCallbacks(delayRunnable);
        }
    }

    /**
     * One shared Runnable instance lets removeCallbacks cancel exactly the toggle that was posted.
     */
    private final Runnable delayRunnable = this::toggleToolbarAnimation;

    private void hideToolbarDelay() {
        handler.postDelayed(delayRunnable, 5000);
    }

    @Override
    protected int getCallType() {
        // Type 0 marks the plain device view.
        return 0;
    }
}
