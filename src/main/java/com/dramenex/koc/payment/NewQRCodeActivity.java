/*
 * Scans QR codes with a back-facing camera through the camera2 API and returns the decoded text to
 * the caller as the activity result. After a 700 ms delay a TextureView is added to the scan
 * container and a background handler thread is started; once the surface exists and camera
 * permission is held, setUpCamera picks the camera and sizes, openCamera opens it, and the state
 * callback builds a capture session feeding both the on-screen preview and a small YUV
 * ImageReader. Each completed capture reaches captureCallback, which, once autofocus has settled,
 * pauses the repeating request, crops the luminance plane to the on-screen crop frame, hands it to
 * ZXing's QRCodeReader and restarts the preview. A one-permit semaphore orders camera opening
 * against closing, and onPause stops capture, closes the camera and ends the background thread.
 */
package com.dramenex.koc.payment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.firebase.crash.FirebaseCrash;
import com.dramenex.koc.R;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.lib.log.LoggerProvider;
import com.dramenex.lib.util.ToastUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class NewQRCodeActivity extends BaseActivity {
    private ImageView backButton;
    private RelativeLayout scanContainer;
    private TextureView textureView;
    /**
     * Size of the SurfaceTexture buffer chosen by chooseMatchingSize; it stays null until
     * setUpCamera finds a stream configuration map, and adjustTextureTransform does nothing while
     * it is null.
     */
    private Size previewSize;
    /**
     * Receives YUV frames at a quarter of the largest YUV size on each side and holds at most 2
     * images; it is closed inside the captureCallback monitor, so it cannot be closed while a
     * capture is being decoded.
     */
    private ImageReader imageReader;
    private CaptureRequest.Builder previewRequestBuilder;
    private CameraCaptureSession captureSession;
    private CaptureRequest previewRequest;
    /**
     * Camera callbacks and repeating requests run on this handler's thread; both it and
     * backgroundThread are null after stopBackgroundThread.
     */
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    private CameraDevice cameraDevice;
    private String cameraId;
    private View coverView;
    private final Logger logger = LoggerProvider.getInstance().getLogger(NewQRCodeActivity.class);
    private final String tag = NewQRCodeActivity.class.getSimpleName();
    private static final int REQUEST_CAMERA_PERMISSION = 101;
    private RelativeLayout cropView;
    private ImageView scanLine;
    /**
     * Height in pixels given to the scan container so the preview keeps the camera's aspect ratio;
     * it is computed once, and zero means not yet computed.
     */
    private int previewViewHeight;
    /**
     * The crop rectangle fields are in image pixel coordinates and are computed on the first frame
     * that gets decoded; a zero in any of them makes the next frame recompute all four.
     */
    private int cropLeft;
    private int cropTop;
    private int cropWidth;
    private int cropHeight;
    private QRCodeReader qrReader;
    /**
     * One permit: openCamera takes it and every state-callback path returns it, so closeCamera's
     * acquire waits until an open in progress has opened, disconnected or failed.
     */
    private final Semaphore cameraLock = new Semaphore(1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_new_qrode);
        // initViews runs attachContext before findViews and initView, so context is set before
        // initView builds the TextureView with it.
        initViews();
    }

    @Override
    protected void findViews() {
        backButton = (ImageView) this.findViewById(R.id.mIvBack);
        coverView = this.findViewById(R.id.mViewCover);
        scanContainer = (RelativeLayout) this.findViewById(R.id.capture_container);
        cropView = (RelativeLayout) this.findViewById(R.id.capture_crop_view);
        scanLine = (ImageView) this.findViewById(R.id.capture_scan_line);
    }

    @Override
    protected void initView() {
        textureView = new TextureView(context);
        qrReader = new QRCodeReader();

        // On the first launch onResume runs before this runnable, finds the texture view not yet
        // attached and only installs the surface listener; adding the view here creates its
        // surface, which fires onSurfaceTextureAvailable and opens the camera. The child-0 check
        // keeps the view from being added twice.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scanContainer.getChildAt(0) != textureView) {
                    scanContainer.addView(textureView, 0);
                    startBackgroundThread();
                }
            }
        }, 700);
        startScanAnimation();
    }

    @Override
    protected void initListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewQRCodeActivity.this.finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant is not acted on here; the camera opens when onResume runs again after the dialog
        // and finds the surface available. An empty result array, which arrives when the request
        // is cancelled, counts as a denial.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.showToast(NewQRCodeActivity.this, R.string.Access_Camera_Fail1);
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the thread that onPause stopped, but only once the delayed runnable has
        // attached the texture view and started the first thread itself.
        if (backgroundThread == null && scanContainer.getChildAt(0) == textureView) {
            startBackgroundThread();
        }

        // When returning from a pause the surface already exists, so the camera opens right away;
        // otherwise opening waits for onSurfaceTextureAvailable.
        if (this.textureView.isAvailable()) {
            checkCameraPermission(this.textureView.getWidth(), this.textureView.getHeight());
        } else {
            this.textureView.setSurfaceTextureListener(this.surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(tag, "onPause");
        // Stops the repeating request before closing; closeCamera then waits on cameraLock, closes
        // session, device and reader, and only after that is the background thread ended.
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        closeCamera();
        stopBackgroundThread();
    }

    private void initViews() {
        attachContext();
        findViews();
        initView();
        this.initListener();
    }

    private void startScanAnimation(){
        // Moves the scan line vertically from 5% above its parent's top to 95% down; with the
        // settings below it sweeps down and back up forever, 2 seconds each way.
        TranslateAnimation mAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT,0f,
                TranslateAnimation.RELATIVE_TO_PARENT,0f,
                TranslateAnimation.RELATIVE_TO_PARENT,-0.05f,
                TranslateAnimation.RELATIVE_TO_PARENT,0.95f);
        // Set play time
        mAnimation.setDuration(2000);
        // Set the number of animation plays
        // -1 represents an infinite number of times
        mAnimation.setRepeatCount(-1);
        // Set the pattern of animation repetition
        // REVERSE represents a reverse play
        mAnimation.setRepeatMode(Animation.REVERSE);
        scanLine.startAnimation(mAnimation);
    }

    /**
     * onSurfaceTextureAvailable starts the permission check and camera opening, a size change
     * reapplies the transform for the new width, and returning true from onSurfaceTextureDestroyed
     * lets the TextureView release the SurfaceTexture itself.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener
            = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            checkCameraPermission(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            adjustTextureTransform(width);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    // Opens the camera directly when the permission is held, otherwise asks for it first
    private void checkCameraPermission(int width, int height) {
        // Runtime permission checks exist only from API 23; on older releases the manifest grant
        // is enough, so the camera opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera(width, height);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        } else {
            openCamera(width, height);
        }
    }

    @SuppressLint("MissingPermission")
    private void openCamera(int width, int height) {
        try {
            setUpCamera(width, height);
            adjustTextureTransform(width);
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                ToastUtil.showToast(context, R.string.Access_Camera_Fail);
                finish();
            }
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager != null) {
                manager.openCamera(cameraId, stateCallback, backgroundHandler);
            } else {
                ToastUtil.showToast(context, R.string.Access_Camera_Fail);
                finish();
            }
        } catch (CameraAccessException | InterruptedException e) {
            FirebaseCrash.log(e.toString());
            ToastUtil.showToast(context, R.string.Access_Camera_Fail);
            finish();
        }
    }

    /**
     * Every method here releases the permit taken in openCamera, whichever way the open ends.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraLock.release();
            cameraDevice = camera;
            createPreviewSession();
            // These callbacks run on the background thread, so hiding the cover view is posted to
            // the main looper, where view changes are allowed.
            Handler mainHandler = new Handler(NewQRCodeActivity.this.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    coverView.setVisibility(View.GONE);
                }
            };
            mainHandler.post(myRunnable);

        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraLock.release();
            cameraDevice.close();
            NewQRCodeActivity.this.cameraDevice = null;
        }

        // Besides closing the device, a camera error leaves the screen by posting onBackPressed to
        // the main thread.
        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraLock.release();
            cameraDevice.close();
            NewQRCodeActivity.this.cameraDevice = null;
            Handler mainHandler = new Handler(NewQRCodeActivity.this.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            };
            mainHandler.post(myRunnable);

        }
    };

    /**
     * Walks the camera ids and uses the first one that is not front-facing, then returns. Example:
     * a 1080-pixel-wide view with a 1920x1080 preview gives previewViewHeight = 1080 / 1080 * 1920
     * = 1920, because camera sizes are landscape and the view is portrait, so width and height
     * swap.
     */
    private void setUpCamera(int width, int height) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager != null) {
            try {
                for (String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        continue;
                    }

                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        Size largestSize = chooseLargestSize(map.getOutputSizes(ImageFormat.YUV_420_888), width, height);
                        // Example: a largest YUV size of 4000x3000 gives a 1000x750 reader, which
                        // keeps each decoded frame small.
                        this.imageReader = ImageReader.newInstance(largestSize.getWidth() / 4, largestSize.getHeight() / 4,
                                ImageFormat.YUV_420_888, 2);
                        previewSize = chooseMatchingSize(map.getOutputSizes(SurfaceTexture.class), width, height, largestSize);
                        Log.e(tag, "PreviewSize WIDTH: "
                                + previewSize.getWidth() + " HEIGHT: " + previewSize.getHeight());
                    }

                    // Computed only on the first setup, so later resumes keep the container height
                    // and the crop math that depends on it.
                    if(this.previewViewHeight == 0){
                        this.previewViewHeight = (int)(((double)width / previewSize.getHeight()) * previewSize.getWidth());
                        this.scanContainer.getLayoutParams().height = previewViewHeight;
                    }

                    // The loop variable shadows the field, so this assignment is what records the
                    // chosen camera for openCamera and the focus checks.
                    this.cameraId = cameraId;
                    return;
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The ratio is the view's long side over its short side. In portrait a size is kept when its
     * width over height is at most that ratio; the largest kept area wins, or the largest area
     * overall when none is kept. Example: view 1080x2160 gives 2.0; 4000x3000 (1.33) and 1920x1080
     * (1.78) are kept, 2400x1080 (2.22) is dropped, and 4000x3000 is returned.
     */
    private Size chooseLargestSize(Size[] choices, int width, int height) {
        List<Size> bigEnough = Arrays.asList(choices);
        List<Size> sizeList = new ArrayList<>();

        float aspectRatio;

        if(width > height){
            aspectRatio = width * 1.0f / height;
        }else{
            aspectRatio = height * 1.0f / width;
        }

        for(int i = 0; i < bigEnough.size(); i++){
            Size size = bigEnough.get(i);
            int w = size.getWidth();
            int h = size.getHeight();

            if(width > height){
                if((h * 1.0f / w) <= aspectRatio){
                    sizeList.add(size);
                }
            }else{
                if((w * 1.0f / h) <= aspectRatio){
                    sizeList.add(size);
                }
            }
        }

        if(sizeList.size() > 0){
            return Collections.max(sizeList, new AreaComparator());
        }
        return Collections.max(bigEnough, new AreaComparator());
    }

    /**
     * Keeps preview sizes whose height/width ratio exactly equals the chosen YUV size's and that
     * are at least width by height, then returns the smallest area; with none it falls back to the
     * first listed size. Example: target 4000x3000 (0.75) with a 1000x1000 view keeps 1440x1080
     * and 2048x1536 and returns 1440x1080.
     */
    private Size chooseMatchingSize(Size[] choices, int width, int height, Size previewSize) {
        List<Size> bigEnough = new ArrayList<>();
        int w = previewSize.getWidth();
        int h = previewSize.getHeight();

        double ratio = h * 1.0 / w;
        for (Size option : choices) {
            double otherRatio = option.getHeight() * 1.0 / option.getWidth();
            if (otherRatio == ratio &&
                    option.getWidth() >= width && option.getHeight() >= height) {
                bigEnough.add(option);
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new AreaComparator());
        } else {
            Log.v(tag, "Couldn't find any suitable preview size");
            return choices[0];
        }
    }

    /**
     * The view rectangle is width by previewViewHeight and the buffer rectangle swaps the
     * preview's sides, matching a portrait view over a landscape buffer.
     */
    private void adjustTextureTransform(int width) {
        if (this.textureView == null || this.previewSize == null) {
            return;
        }

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, previewViewHeight);
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());

        //Get the center of the view rectangle
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        //In landscape, the buffer is scaled to fill the view and rotated to match the display
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            // Centres the buffer on the view, maps view to buffer, scales by the larger factor so
            // the preview fills the view, then rotates by 90 * (rotation - 2): ROTATION_90 gives
            // -90 degrees and ROTATION_270 gives 90.
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) previewViewHeight / previewSize.getHeight(), (float) width / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        // In portrait the matrix is still identity, so this clears any transform set while in
        // landscape.
        textureView.setTransform(matrix);
        //Set up DEBUG information
        Log.e(tag, "mTexttureView.width=" + textureView.getWidth() + " mTexttureView.height=" + textureView.getHeight());
        Log.e(tag, "mFlScanPreview.width=" + scanContainer.getWidth() + " mFlScanPreview.height=" + scanContainer.getHeight());

    }

    private void createPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            assert texture != null;

            // The buffer size has to be set before the Surface is created from the texture, so the
            // camera delivers preview frames at previewSize.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Log.e(tag, "mPreviewSize.getWidth(): " + previewSize.getWidth() + ", mPreviewSize.getHeight(): " + previewSize.getHeight());
            Surface previewSurface = new Surface(texture);
            Surface imageSurface = this.imageReader.getSurface();
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // One request targets both surfaces, so each capture yields a displayed frame and a
            // frame in the reader for decoding.
            previewRequestBuilder.addTarget(imageSurface);
            previewRequestBuilder.addTarget(previewSurface);

            // A null handler delivers the session callbacks on the calling thread's looper; this
            // runs from onOpened, so that is the background thread.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            Log.e(tag, "onConfigured");
                            // The camera may have been closed by onPause while the session was
                            // being configured; then the session is not used.
                            if (null == cameraDevice) {
                                return;
                            }
                            captureSession = session;
                            try {

                                if (isAutoFocusSupported()) {
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_MODE,
                                            CaptureRequest.CONTROL_AF_MODE_AUTO);
                                } else {
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                                }

                                // The built request is kept in previewRequest, while startPreview
                                // later rebuilds from the same builder after each decode attempt.
                                previewRequest = previewRequestBuilder.build();
                                captureSession.setRepeatingRequest(previewRequest,
                                        captureCallback, backgroundHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }, null
            );
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private boolean isAutoFocusSupported() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // A minimum focus distance of 0 describes a fixed-focus lens, so a positive value also
        // counts as autofocus support.
        return isHardwareLevelSupported(manager) || getMinFocusDistance(manager) > 0;
    }

    private boolean isHardwareLevelSupported(CameraManager manager) {
        int deviceLevel = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        if (cameraId == null) {
            return false;
        }
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            // A missing level fails unboxing here and lands in the catch, which returns false.
            deviceLevel = characteristics.get(
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            switch (deviceLevel) {
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    Log.d(tag, "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                    Log.d(tag, "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_FULL");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                    Log.d(tag, "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                    Log.d(tag, "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_3");
                    break;
                default:
                    Log.d(tag, "Unknown INFO_SUPPORTED_HARDWARE_LEVEL: " + deviceLevel);
                    break;
            }
        } catch (Exception e) {
            Log.e(tag, "isHardwareLevelSupported Error", e);
            return false;
        }
        // LEGACY and every level numerically above it count as supported
        return deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY ? true
                : deviceLevel >= CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
    }

    /**
     * Returns 0 when no camera is chosen, when the characteristics cannot be read, or when the key
     * is absent.
     */
    private float getMinFocusDistance(CameraManager manager) {
        if (cameraId == null) {
            return 0;
        }
        Float minFocusDistance = null;
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(
                    cameraId);
            minFocusDistance = characteristics.get(
                    CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        } catch (Exception e) {
            Log.e(tag, "isHardwareLevelSupported Error", e);
        }

        return (minFocusDistance == null) ? 0 : minFocusDistance;
    }

    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {

        }

        @Override
        public synchronized void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            if (NewQRCodeActivity.this.imageReader != null) {
                Image image = NewQRCodeActivity.this.imageReader.acquireLatestImage();

                int state = result.get(CaptureResult.CONTROL_AF_STATE);
                // While autofocus is still moving the frame is dropped and the repeating request
                // re-issued; only passively focused or inactive AF states are decoded.
                if (state != CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                        && state != CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                    if (image != null) {
                        image.close();
                    }
                    startPreview();
                    return;
                }
                // No new frame in the reader yet; the repeating request keeps running and the next
                // capture tries again.
                if (image == null) {
                    return;
                }

                if(captureSession == null){
                    startPreview();
                    return;
                }

                try {
                    // Pauses captures while this frame is decoded; the finally block restarts
                    // them.
                    session.stopRepeating();
                } catch (Exception e) {
                    logger.error(e.toString());
                }

                //Read the luminance plane of the frame
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] byteArray = new byte[buffer.remaining()];
                buffer.get(byteArray);
                int imageWidth = image.getWidth();
                int imageHeight = image.getHeight();
                Log.v(tag, "image format:" + image.getFormat());
                Log.v(tag, "image width=" + imageWidth);
                Log.v(tag, "image height=" + imageHeight);

                // Ratios are image pixels per view pixel; a landscape image's height runs along
                // the view's width. Example: image 1000x750, view width 1080, previewViewHeight
                // 1920 give ratioX 0.694 and ratioY 0.521; with a 600x600 crop view, ratio 0.694
                // gives a 416x416 crop, centred at top (1000 - 416) / 2 = 292 and left (750 - 416)
                // / 2 = 167.
                if (cropLeft == 0 || cropTop == 0 || cropWidth == 0 || cropHeight == 0) {
                    float ratioX;
                    float ratioY;
                    if (imageWidth > imageHeight) {
                        ratioX = imageHeight * 1f / textureView.getWidth();
                        ratioY = imageWidth * 1f / previewViewHeight;
                    } else {
                        ratioX = imageWidth * 1f / textureView.getWidth();
                        ratioY = imageHeight * 1f / previewViewHeight;
                    }

                    // With equal ratios the crop view's own position is scaled; otherwise the crop
                    // is centred in the image.
                    if (ratioX == ratioY) {
                        cropLeft = (int) (cropView.getLeft() * ratioX);
                        cropTop = (int) (cropView.getTop() * ratioX);
                        cropWidth = (int) (cropView.getWidth() * ratioX);
                        cropHeight = (int) (cropView.getHeight() * ratioX);
                    } else {
                        float ratio = Math.max(ratioX, ratioY);
                        cropWidth = (int) (cropView.getWidth() * ratio);
                        cropHeight = (int) (cropView.getHeight() * ratio);

                        if (imageWidth > imageHeight) {
                            cropTop = (imageWidth - cropHeight) / 2;
                            cropLeft = (imageHeight - cropWidth) / 2;
                        } else {
                            cropTop = (imageHeight - cropHeight) / 2;
                            cropLeft = (imageWidth - cropWidth) / 2;
                        }
                    }

                    Log.v(tag, "floatRatioX=" + ratioX);
                    Log.v(tag, "floatRatioY=" + ratioY);
                    Log.v(tag, "mCropScaleTop=" + cropTop);
                    Log.v(tag, "mCropScaleLeft=" + cropLeft);
                    Log.v(tag, "mCropScaleWidth=" + cropWidth);
                    Log.v(tag, "mCropScaleHeight=" + cropHeight);
                }

                PlanarYUVLuminanceSource source;
                // For a landscape image the view's vertical axis runs along the image width, so
                // top and left, and height and width, are passed swapped, with horizontal
                // reversal. In the example this gives left 292, top 167 and a 416x416 region.
                if (imageWidth > imageHeight) {
                    source = new PlanarYUVLuminanceSource(byteArray,
                            imageWidth,
                            imageHeight,
                            cropTop,
                            cropLeft,
                            cropHeight,
                            cropWidth,
                            true);
                } else {
                    source = new PlanarYUVLuminanceSource(byteArray,
                            imageWidth,
                            imageHeight,
                            cropLeft,
                            cropTop,
                            cropWidth,
                            cropHeight,
                            false);
                }

                BinaryBitmap mBinaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

                try {
                    Log.v(tag, "Start Recognition QRCode");
                    // A successful decode finishes the activity through deliverResult; a frame
                    // without a readable code only logs and scanning continues.
                    String content = qrReader.decode(mBinaryBitmap).getText();
                    if (TextUtils.isEmpty(content)) {
                        Log.v(tag, "Recognition QRCode Fail");
                    } else {
                        Log.v(tag, "Recognition QRCode Success:" + content);
                        deliverResult(content);
                    }
                } catch (NotFoundException | FormatException | ChecksumException e) {
                    Log.v(tag, "Recognition QRCode Fail:" + e.toString());
                } catch (Exception e) {
                    Log.v(tag, "Recognition QRCode Error:" + e.toString());
                } finally {
                    // Restarts capture, clears the reader's state and closes the image so the
                    // two-image reader can deliver another frame.
                    startPreview();
                    qrReader.reset();
                    image.close();
                }
            }
        }
    };

    private void startBackgroundThread() {
        // Its looper runs the camera state and capture callbacks posted through backgroundHandler.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        try {
            // quitSafely lets already queued messages finish and join waits for the thread to end;
            // the NullPointerException catch covers a pause before any thread was started, and
            // both fields end up null either way.
            backgroundThread.quitSafely();
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException | NullPointerException e) {
            e.printStackTrace();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    private void startPreview() {
        try {
            if(captureSession != null){
                // Rebuilds the request from the stored builder; it does nothing once closeCamera
                // has cleared the session.
                captureSession.setRepeatingRequest(this.previewRequestBuilder.build()
                        , this.captureCallback, backgroundHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void closeCamera() {
        try {
            // Waits for any open in progress to finish, then closes session, device and reader in
            // that order, releasing the permit in finally.
            this.cameraLock.acquire();
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            synchronized (captureCallback) {
                if (null != imageReader) {
                    imageReader.close();
                    imageReader = null;
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraLock.release();
        }
    }

    private void deliverResult(String text) {
        Intent intent = new Intent();
        // The caller reads the decoded text from the "result" extra of a RESULT_OK result.
        intent.putExtra("result", text);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    private static class AreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Areas are computed in long so large sizes cannot overflow int, and signum turns the
            // difference into -1, 0 or 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
