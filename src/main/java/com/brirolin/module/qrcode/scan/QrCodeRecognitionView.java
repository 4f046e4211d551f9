/*
 * Wraps a QrCodeRecognition from QrCodeRecognitionHub in a FrameLayout. Every constructor obtains
 * one, lets it build its view from the attributes, and adds that view filling the layout. Scan
 * results pass through a forwarding listener to the OnQrCodeScanListener currently set. The host
 * must relay onStart, onStop and onDestroy by hand, since the view does not track its own
 * lifecycle.
 */
package com.brirolin.module.qrcode.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class QrCodeRecognitionView extends FrameLayout{
    private QrCodeRecognition recognition;
    private OnQrCodeScanListener scanListener;
    public QrCodeRecognitionView(Context context) {
        super(context);

        init(context, null);
    }

    public QrCodeRecognitionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public QrCodeRecognitionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Requires QrCodeRecognitionHub.register to have run before any of these views is
        // constructed or inflated.
        recognition = QrCodeRecognitionHub.create();

        recognition.onCreateView(context, attrs);
        // The lambda reads scanListener when a result arrives, so a listener set after
        // construction still works, and results are dropped while it is null.
        recognition.setOnQrCodeScanListener(result -> {
            if (scanListener != null) {
                scanListener.onSuccess(result);
            }
        });

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        addView(recognition.getView(), layoutParams);
    }

    public void onDestroy() {
        recognition.onDestroy();
    }

    public void onStart() {
        recognition.onStart();
    }

    public void onStop() {
        recognition.onStop();
    }

    public void setOnQrCodeScanListener(OnQrCodeScanListener listener) {
        scanListener = listener;
    }
}
