/*
 * Shows the front camera's preview on this SurfaceView and keeps the latest frame as ARGB pixels
 * so a still can be saved on demand. The surface callbacks drive the camera: surfaceCreated opens
 * it, surfaceChanged picks a preview size, sizes the bitmap, pixel array and callback buffer to it
 * and starts the preview, and surfaceDestroyed stops and releases it. Each frame is decoded into
 * pixelBuffer, which savePhoto copies into a new bitmap that PhotoSaver writes on a one-thread
 * executor.
 */
package com.jalmeno.kokotime_recorder.punch_user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera = null;
    private int previewWidth = 0;
    private int previewHeight = 144;
    private Bitmap previewBitmap = null;
    private int[] pixelBuffer = null;

    private SurfaceHolder mHolder = null;

    /**
     * Set by savePhoto while it copies pixelBuffer; processPreviewFrame leaves previewBitmap alone
     * while it is set.
     */
    private boolean bSaving = false;
    private int retryCount;

    /**
     * Returns the index of the first camera whose facing equals direction, or -1 when there are no
     * cameras or none faces that way.
     */
    public static int findCameraId(int direction){
        int cameraId = -1;
        int nNumOfCamera =  Camera.getNumberOfCameras();
        if(nNumOfCamera == 0) {
            return cameraId;
        }

        for(int i = 0; i < nNumOfCamera; i++){
            CameraInfo camInfo = new CameraInfo();
            Camera.getCameraInfo( i, camInfo );
            if(camInfo.facing == direction){
                cameraId = i;
                break;
            }
        }

        return cameraId;
    }


    /**
     * Prefers 320x240 when the camera lists it. Otherwise it takes the last listed size if any
     * size is narrower than the first one, and the first size if not. Returns null when no sizes
     * are listed.
     */
    private static Size chooseBestPreviewSize(Parameters mParam) {
        List<Size> supportedPreviewSizes;
        Size previewSize = null;

        supportedPreviewSizes = mParam.getSupportedPreviewSizes();
        if(supportedPreviewSizes == null || supportedPreviewSizes.size() == 0) {
            return previewSize;
        }

        for(Size size : supportedPreviewSizes) {
            AppUtil.logDebug("CameraView", "supportedPreviewSizes: width:"+size.width+" height:"+size.height);
            if(size.width == 320 && size.height == 240) {
                previewSize = size;
                break;
            }
        }
        if(previewSize == null){
            // Example: for widths 640, 480, 176, some width is below 640, so index 2 (176) is
            // used. For widths 176, 640, none is below 176, so index 0 is used.
            previewSize = supportedPreviewSizes.get(hasSmallerWidth(supportedPreviewSizes)? supportedPreviewSizes.size() - 1 : 0);
        }
        return previewSize;
    }

    /**
     * The buffer is handed back to the camera before decoding so it can be refilled for the next
     * frame. pixelBuffer is refreshed on every frame, previewBitmap only when no save is copying.
     */
    private void processPreviewFrame(byte[] previewBuffer, Camera cam) {
        camera.addCallbackBuffer(previewBuffer);
        decodeNv21ToArgb(pixelBuffer, previewBuffer, previewWidth, previewHeight);
        if (!bSaving) {
            previewBitmap.setPixels(pixelBuffer, 0, previewWidth, 0, 0, previewWidth, previewHeight);
        }
    }

    /**
     * Converts an NV21 frame into opaque ARGB ints using integer fixed-point math. In NV21 a
     * full-size luma plane is followed by interleaved V/U bytes at half resolution. pixels must
     * hold width*height entries, and data must hold at least width*height*3/2 bytes.
     */
    public static void decodeNv21ToArgb(int[] pixels, byte[] data, int width, int height) {
        final int frameSize = width * height;

        for (int j = 0, yp = 0; j < height; j++) {
            // One chroma row serves two luma rows, and one V,U pair serves two pixels. For
            // 320x240, rows 2 and 3 both start reading chroma at 76800 + 1*320 = 77120.
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = (0xff & ((int) data[yp])) - 16;
                y = (y < 0) ? 0 : y;

                if ((i & 1) == 0) {
                    v = (0xff & data[uvp++]) - 128;
                    u = (0xff & data[uvp++]) - 128;
                }

                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // Each channel is clamped to 18 bits, and the shifts then take bits 10-17 into the
                // output byte, which divides by 1024. Example: luma 235 with neutral chroma gives
                // 1192*219 = 261048, and 261048 >> 10 = 254.
                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

                pixels[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    private static boolean hasSmallerWidth(List<Size> supportedPreviewSizes) {
        boolean ret = false;
        int width = supportedPreviewSizes.get(0).width;
        for (int i = 0; i < supportedPreviewSizes.size(); i++) {
            if (width > supportedPreviewSizes.get(i).width) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    public CameraView(Context context) {
        super(context);
        this.setupSurface();
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setupSurface();
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupSurface();
    }


    /**
     * On failure it sleeps 100 ms and calls itself again. Failures raise retryCount to 1, 2 and
     * then 3, so there are three attempts in all, after which camera stays null.
     */
    private void openCamera(){
        try {
            camera = Camera.open(findCameraId(CameraInfo.CAMERA_FACING_FRONT));

        } catch ( Exception e ) {
            e.printStackTrace();
            retryCount++;

            if(retryCount < 3){
                SystemClock.sleep(100);
                openCamera();
            }
        }
    }

    /**
     * The preview is stopped before the parameters change. The parameters are read back
     * afterwards, so the size returned is the one the camera holds, not the one requested.
     */
    private Size getPreviewSize(){
        AppUtil.logDebug("CameraView", "autoFocus::setPreviewSize");

        // Preview画面を一旦停止
        camera.setPreviewCallback(null);
        camera.stopPreview();

        // 各種設定
        Parameters params = camera.getParameters();
        Size previewSize = CameraView.chooseBestPreviewSize(params);
        params.setPreviewSize(previewSize.width, previewSize.height);

        camera.setParameters(params);

        params = camera.getParameters();
        return params.getPreviewSize();
    }

    void setupSurface(){
        mHolder = getHolder();
        mHolder.addCallback( this );
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        requestFocus();
    }

    /**
     * The copy is taken on the calling thread, so later frames cannot alter it. The executor's
     * only task is this PhotoSaver, whose completion callback shuts the executor down.
     */
    public void savePhoto(final long timestamp) {
        bSaving = true;

        final Bitmap bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixelBuffer, 0, previewWidth, 0, 0, previewWidth, previewHeight);

        AppUtil.logDebug("CameraView", "exec save");
        // サブスレッドとしてブロックを渡す
        final ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(new PhotoSaver(timestamp, bitmap, new PhotoSaver.SaveCallback() {
            @Override
            public void onComplete() {
                executor.shutdown();
            }
        }));

        AppUtil.logDebug("CameraView", "executed");

        bSaving = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppUtil.logDebug("CameraView", "autoFocus::surfaceChanged width:"+width+" height:" + height);
        if (camera == null) {
            return;
        }

        Size previewSize = getPreviewSize();
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
        AppUtil.logDebug("CameraView", "surfaceChanged preview width:"+previewWidth+" height:"+previewHeight);

        if (previewBitmap != null) {
            if (!previewBitmap.isRecycled()) {
                previewBitmap.recycle();
            }
            previewBitmap = null;
        }
        previewBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        pixelBuffer = new int[previewWidth * previewHeight];

        PixelFormat pixelFormat = new PixelFormat();
        PixelFormat.getPixelFormatInfo(camera.getParameters().getPreviewFormat(), pixelFormat);
        // The buffer holds one frame in the camera's current format: 320x240 at 12 bits per pixel
        // gives 115200 bytes.
        byte[] previewBuffer = new byte[(camera.getParameters().getPreviewSize().width * camera
                .getParameters().getPreviewSize().height *
                pixelFormat.bitsPerPixel) / 8];
        camera.addCallbackBuffer(previewBuffer);

        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // 例外処理
            // 今回は何もしない
        }
        // カメラのコールバックを設定
        camera.setPreviewCallback(null);
        camera.setPreviewCallback(new PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                cam.setPreviewCallbackWithBuffer(null);

                // カメラから得られた映像データを処理する
                processPreviewFrame(data, cam);

                cam.setPreviewCallbackWithBuffer(this);
                invalidate();
            }
        });
        camera.startPreview();
    }
    @Override

    public void surfaceCreated(SurfaceHolder holder) {
        retryCount = 0;
        openCamera();
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (camera == null) {
            return;
        }
        // The callback is cleared before stopping and releasing, so no frame reaches
        // processPreviewFrame on a released camera. Nulling camera makes surfaceChanged and this
        // method treat the view as closed.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        AppUtil.logDebug("CameraView", "release camera");
    }
}
