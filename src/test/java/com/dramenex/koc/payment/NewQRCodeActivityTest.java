/*
 * One Robolectric test scans a merchant's QR code with a camera made of shadows. `addBackCamera`
 * registers a 640x480 back camera and grants camera permission. Session records the repeating
 * request the activity starts. `deliver` puts a frame into Frames and posts a completed capture to
 * the activity's callback, and Frames returns that frame once on the next `acquireLatestImage`.
 * Their static fields are shared state: `deliver` needs the handler and callback that
 * `setRepeatingRequest` stored, so the test first waits for them. The QR code holds an order
 * number created on the server, and the test follows the scanner's result back into the wallet and
 * onto its payment screen.
 */
package com.dramenex.koc.payment;

import static com.dramenex.koc.Await.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.dramenex.koc.MainActivity;
import com.dramenex.koc.R;
import com.dramenex.koc.Await;
import com.dramenex.koc.model.Transaction;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * Scanning a merchant's QR code (J31). The phone's camera is played by Robolectric's camera2
 * shadows: a back camera with 640x480 YUV frames, whose capture session (the small shadows below)
 * hands the activity's repeating request a frame that shows the QR code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {NewQRCodeActivityTest.Session.class, NewQRCodeActivityTest.Device.class, NewQRCodeActivityTest.Frames.class})
public class NewQRCodeActivityTest {
    // Frame size shared by the camera's stream configurations and qrFrame; the two must agree for
    // the frame to fit.
    static final int W = 640, H = 480;

    /** The capture session: keeps the repeating request, as the camera serves it frame by frame. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /**
         * These fields are static so that deliver can reach what the activity's session
         * registered; each setRepeatingRequest call replaces them.
         */
        static CameraCaptureSession session;
        static CaptureRequest request;
        static CameraCaptureSession.CaptureCallback callback;
        static Handler handler;
        @RealObject
        CameraCaptureSession real;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // The real session object is kept so that the callback later receives the session the
            // activity knows.
            Session.session = real;
            Session.request = request;
            Session.callback = callback;
            Session.handler = handler;
            return 1;
        }

        /** The camera delivers one frame: the image reader gets it and the capture completes. */
        static void deliver(Image frame) {
            Frames.frame = frame;
            // The result starts with empty metadata; the autofocus state is written into its
            // internal mResults field, and the result is reached through reflection to do that.
            TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), 0);
            CameraMetadataNative metadata = ReflectionHelpers.getField(result, "mResults");
            metadata.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_INACTIVE);
            // The callback is posted to the activity's handler, so it runs on that looper when the
            // looper idles, not inside deliver.
            handler.post(() -> callback.onCaptureCompleted(session, request, result));
        }
    }

    /** The camera device: a null handler means the calling thread's looper, as on a phone. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            // A null handler is replaced with one on the calling thread's looper before the stock
            // shadow runs.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** The image reader: hands out the last frame the camera delivered. */
    @Implements(ImageReader.class)
    public static class Frames extends ShadowImageReader {
        static Image frame;

        @Implementation
        protected Image acquireLatestImage() {
            // Each frame is handed out once; later calls return null until deliver stores another.
            Image latest = frame;
            frame = null;
            return latest;
        }
    }

    /** A YUV frame whose luminance plane shows the QR code of `text` in its middle. */
    static Image qrFrame(String text) throws Exception {
        // ZXing renders the text as a 200x200 matrix, one entry per pixel.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] y = new byte[W * H];
        // The luminance plane starts all white (255), and dark modules are then set to 0.
        Arrays.fill(y, (byte) 255);
        for (int row = 0; row < qr.getHeight(); row++) {
            for (int col = 0; col < qr.getWidth(); col++) {
                if (qr.get(col, row)) {
                    // The matrix is centred: the row offset is (480 - 200) / 2 = 140 and the
                    // column offset (640 - 200) / 2 = 220, so matrix point (0, 0) lands at index
                    // 140 * 640 + 220 = 89820.
                    y[(row + (H - qr.getHeight()) / 2) * W + col + (W - qr.getWidth()) / 2] = 0;
                }
            }
        }
        // Only the Y plane is given, with row stride W and pixel stride 1, which matches the
        // packed array.
        Image.Plane plane = new Image.Plane() {
            public int getRowStride() { return W; }
            public int getPixelStride() { return 1; }
            // Each call wraps the same array, so every reader starts at position 0.
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(y); }
        };
        return new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return W; }
            public int getHeight() { return H; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return new Plane[] {plane}; }
            public void close() { }
        };
    }

    /** The back camera: YUV frames and preview (0x22, the format of SurfaceTexture outputs) at W x H. */
    static void addBackCamera(Application app) {
        StreamConfiguration[] streams = {new StreamConfiguration(ImageFormat.YUV_420_888, W, H, false), new StreamConfiguration(0x22, W, H, false)};
        // A minimum frame duration of 33333333 ns allows about 30 frames per second for both
        // formats.
        StreamConfigurationDuration[] durations = {new StreamConfigurationDuration(ImageFormat.YUV_420_888, W, H, 33333333L),
                new StreamConfigurationDuration(0x22, W, H, 33333333L)};
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(camera);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(streams, durations,
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        // The camera is registered under ID "0", with the facing and stream map set above.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", camera);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void j31ScanAMerchantsQrCodeAndFetchTheOrder() throws Exception {
        StubServer.Hooks server = Await.signIn();
        // The order for this merchant is for 12345; its number tranNo is what the QR code will
        // hold.
        String tranNo = server.createMerchantOrder("54955BC61BFD41D976783924A09608D0", 12345);
        addBackCamera(RuntimeEnvironment.getApplication());
        // openTab opens MainActivity on the wallet tab.
        MainActivity main = Await.openTab(R.id.mRleWallet);
        main.findViewById(R.id.QRCode_img_pay).performClick();
        NewQRCodeActivity scanner = Await.started(main, NewQRCodeActivity.class);
        // The preview joins the screen after 700 ms; then its surface becomes available.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The preview view is the first child of capture_container.
        TextureView preview = (TextureView) ((ViewGroup) scanner.findViewById(R.id.capture_container)).getChildAt(0);
        // Under Robolectric the TextureView gets no surface on its own, so one is set and the
        // listener is called directly.
        preview.setSurfaceTexture(new SurfaceTexture(false));
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight());
        // Session.callback is set only once the activity has opened the camera and started its
        // repeating request, so deliver must wait for it.
        until(() -> Session.callback != null);

        Session.deliver(qrFrame(tranNo));
        // The scanner finishes once it has decoded the frame.
        until(scanner::isFinishing);
        assertEquals(tranNo, shadowOf(scanner).getResultIntent().getStringExtra("result"));
        // The wallet fetches the order and opens its payment screen.
        Await.returnResult(main, scanner);
        Transaction order = Await.next(main, PayInfoActivity.class).getParcelableExtra("TRANSACTION_CLASS");
        assertEquals(tranNo, order.getId());
        assertEquals("Golden Harbour (Central)", order.getName());
        // The amount must equal 12345 exactly, with a delta of 0.
        assertEquals(12345, order.getAmount(), 0);
    }
}
