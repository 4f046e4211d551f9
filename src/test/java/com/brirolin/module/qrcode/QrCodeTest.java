/*
 * Checks with Robolectric that QR codes are both made and read. One test draws a code, feeds it to
 * the recognition view as a camera preview frame, and expects its text reported once and the
 * camera released. The other opens the debugging screen, reads its picture back through decode,
 * and finds in it, encrypted, the app id and token set beforehand. startSdk runs first, so the
 * global application and the camera hub exist before any view or activity is built.
 */
package com.brirolin.module.qrcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.brirolin.base.toolkit.GlobalApplicationContext;
import com.brirolin.core.backend.service.http.HttpConfigurations;
import com.brirolin.core.trouble.shooting.R;
import com.brirolin.core.trouble.shooting.qrcode.DebuggingQrcode;
import com.brirolin.core.trouble.shooting.qrcode.DebuggingQrcodeDisplayActivity;
import com.brirolin.core.trouble.shooting.qrcode.Encryption;
import com.brirolin.module.camera.hub.CameraHub;
import com.brirolin.module.qrcode.scan.QrCodeBitmap;
import com.brirolin.module.qrcode.scan.QrCodeRecognitionView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

    private Application app;

    @Before
    public void startSdk() {
        app = RuntimeEnvironment.getApplication();
        GlobalApplicationContext.setApplication(app);
        CameraHub.getInstance().initSDK(app);
    }

    /**
     * The text of the QR code in the picture.
     */
    public static String decode(Bitmap bitmap) throws Exception {
        // Copies every pixel, row by row with a stride equal to the width, into one ARGB array for
        // RGBLuminanceSource. HybridBinarizer then makes it black and white, and QRCodeReader
        // throws if it finds no readable code, so a blank picture fails the test instead of giving
        // null.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void qrCodeIsMadeAndRecognisedInACameraFrame() {
        // This is the same 240 by 240 size as the preview set below, so each picture pixel lands
        // on exactly one frame byte.
        Bitmap code = QrCodeBitmap.create("rnv0door0001", 240, 240);
        List<String> scanned = new ArrayList<>();
        QrCodeRecognitionView view = new QrCodeRecognitionView(app);
        view.setOnQrCodeScanListener(scanned::add);
        view.onStart();
        // Robolectric's fake holder never reports a surface by itself, so every callback the view
        // registered on its first child is told that the surface was created, as the system would
        // do.
        SurfaceView surface = (SurfaceView) view.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }

        // the back camera previews the code: an NV21 frame whose luminance plane is the picture
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "recognition"), "camera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        // NV21 holds a full luminance plane followed by half as many interleaved chroma bytes: 240
        // × 240 = 57,600, plus 28,800, gives 86,400. The chroma stays zero.
        byte[] frame = new byte[240 * 240 * 3 / 2];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // The code is black and white, so the red channel stands in for brightness: 0 for
                // a dark module and 255 for a light one, which the cast stores as the signed byte
                // -1.
                frame[y * 240 + x] = (byte) Color.red(code.getPixel(x, y));
            }
        }
        // The same frame arrives twice, yet the list checked below must hold one entry, so a code
        // seen again is not reported again.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(camera).invokePreviewCallback(frame);
        view.onDestroy();

        assertEquals(List.of("rnv0door0001"), scanned);
        assertEquals(true, shadowOf(camera).isReleased());
    }

    @Test
    public void debuggingScreenShowsTheAppAndTokenAsAQrCode() throws Exception {
        HttpConfigurations.getInstance().setAppId("app-7");
        HttpConfigurations.getInstance().setUserToken("tok-alice");
        // A bare activity plays the settings screen. Robolectric records the activity it starts
        // instead of launching it, so the next line reads that intent, and the display activity is
        // built on its own below.
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        DebuggingQrcode.INSTANCE.create(settings);
        assertEquals(DebuggingQrcodeDisplayActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        DebuggingQrcodeDisplayActivity activity = Robolectric.buildActivity(DebuggingQrcodeDisplayActivity.class).setup().get();
        ImageView shown = activity.findViewById(R.id.qr_code_iv);
        JsonObject content = JsonParser.parseString(Encryption.INSTANCE.decrypt(
                decode(((BitmapDrawable) shown.getDrawable()).getBitmap()))).getAsJsonObject();
        assertEquals("app-7", content.get("app_id").getAsString());
        assertEquals("tok-alice", content.get("access_token").getAsString());

        activity.findViewById(R.id.close).performClick();
        assertEquals(true, activity.isFinishing());
    }
}
