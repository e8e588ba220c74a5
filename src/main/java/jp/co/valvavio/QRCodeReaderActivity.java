/*
 * Scans a single barcode with the android.hardware.Camera API and ZXing, returning its text in the
 * "result" extra with RESULT_OK. The camera is opened once the preview surface exists, either in
 * onResume or in surfaceCreated, and released in onPause. Scanning is a loop: autofocus,
 * onAutoFocus requests exactly one preview frame, and onPreviewFrame decodes the part under
 * center_view. A failed decode starts another focus pass, or with fixed focus another frame. The
 * preview size is chosen once per activity instance, from the supported sizes closest in aspect
 * ratio to the landscape screen.
 */
package jp.co.valvavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * QRコード読み取り画面
 */
public class QRCodeReaderActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback {
	private static final String TAG = "QRCodeReaderActivity";
	/**
	 * Preview sizes outside 76,800 to 384,000 pixels are skipped when a size is chosen.
	 */
	private static final int MIN_PREVIEW_PIXCELS = 320 * 240;
	private static final int MAX_PREVIEW_PIXCELS = 800 * 480;
	
	/**
	 * Set once and never cleared, so the screen and preview sizes are computed only on the first
	 * camera open, not after each resume.
	 */
	private Boolean initialized;		// カメラの初期化フラグ
	/**
	 * Lets onResume open the camera at once when the surface survived a pause instead of waiting
	 * for surfaceCreated.
	 */
	private Boolean hasSurface;			// サーフェイスの生成フラグ
	private Camera myCamera;			// カメラ
	private Point screenPoint;			// スクリーン解像度
	private Point previewPoint;			// プレビュー解像度
	private SurfaceView surfaceView;	// サーフェイスビュー for カメラ

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // フルスクリーン＆タイトルバー消去
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        // フラグクリア
		initialized = false;
		hasSurface = false;
		
		// Activityレイアウト設定
        setContentView(R.layout.activity_qr_code_reader);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		surfaceView = (SurfaceView)findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		// When the surface was never created, the callback is removed so it cannot fire while
		// paused; onResume adds it again.
		if (!hasSurface) {
			surfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard prevents a second initCamera call if the callback fires after onResume has
		// already opened the camera.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (success) Log.d(TAG, "onAutoFocus");
		// Whether focus succeeded or not, exactly one frame is requested, so each focus pass
		// yields one decode attempt.
		camera.setOneShotPreviewCallback(this);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// センターフレーム座標取得
		View centerView = findViewById(R.id.center_view);
		// Maps center_view from screen pixels to preview pixels, multiplying before dividing to
		// keep integer precision. With a 1920x1080 screen and an 800x480 preview, a left of 660
		// gives 660*800/1920 = 275, and a top of 240 gives 240*480/1080 = 106, truncated.
		int left = centerView.getLeft() * previewPoint.x / screenPoint.x;
		int top = centerView.getTop() * previewPoint.y / screenPoint.y;
		int width = centerView.getWidth() * previewPoint.x / screenPoint.x;
		int height = centerView.getHeight() * previewPoint.y / screenPoint.y;
		
		// 画像データ作成
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
				data,previewPoint.x,previewPoint.y,left,top,width,height,false);
		// HybridBinarizer turns the cropped luminance data into the black-and-white bitmap that
		// MultiFormatReader decodes.
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

		// デコード
		MultiFormatReader reader = new MultiFormatReader();
		// Any decode failure, including no code being found, leads to another focus pass, or with
		// fixed focus to another frame.
		try {
			// QRコード読み取り
			Result rawResult = reader.decode(bitmap);
			
			// 結果設定
			String resultStr = rawResult.getText();
			Intent returnIntent = new Intent();
			returnIntent.putExtra("result",resultStr);
			// The result is returned to the launcher registered in QRCodeFragment, and finishing
			// ends the scan loop.
			setResult(RESULT_OK,returnIntent);
			finish();
		} catch (Exception e) {
			// 読み取れなかった場合は再度オートフォーカス
			if (myCamera != null) {
				// オートフォーカス設定
				if (!myCamera.getParameters().getFocusMode().equals("fixed")) myCamera.autoFocus(this);
				else myCamera.setOneShotPreviewCallback(this);
			}
		}
	}

	/**
	 * カメラを初期化
	 * @param surfaceHolder
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// カメラを開く
			openCamera(surfaceHolder);
		} catch (Exception e) {
			// An open failure is only logged. If Camera.open failed, myCamera is still null and
			// the check below skips focusing, so no scan loop starts.
			Log.w(TAG, e);
		}
		
		if (myCamera != null) {
			// オートフォーカス設定
			if (!myCamera.getParameters().getFocusMode().equals("fixed")) myCamera.autoFocus(this);
			else myCamera.setOneShotPreviewCallback(this);
		}
	}

	/**
	 * カメラを開く
	 * @param holder
	 */
	private void openCamera(SurfaceHolder holder) throws IOException {
		// An already-open camera is reused, and only its preview display and parameters are set
		// again.
		if (myCamera == null) {
			// カメラを開く
			myCamera = Camera.open();
			// Camera.open returns null when the device has no back-facing camera.
			if (myCamera == null) {
				throw new IOException();
			}
		}
		
		// ディスプレイ設定
		myCamera.setPreviewDisplay(holder);
		
		// This must run before setCameraParameters, which reads the previewPoint computed here.
		if (!initialized) {
			// 初期化済フラグ
			initialized = true;
			// カメラ解像度を設定
			initFromCameraParameters(myCamera);
		}

		// カメラパラメータ設定
		setCameraParameters(myCamera);
		
		// プレビュー開始
		myCamera.startPreview();
	}

	/**
	 * カメラを閉じる
	 */
	private void closeCamera() {
		// Nulling the field makes the next openCamera call open the camera anew after a pause.
		if (myCamera != null) {
			myCamera.stopPreview();
			myCamera.release();
			myCamera = null;
		}
	}

	/**
	 * カメラ解像度を設定
	 * @param camera
	 */
	private void setCameraParameters(Camera camera) {
		Camera.Parameters cameraParams = camera.getParameters();
		cameraParams.setPreviewSize(previewPoint.x, previewPoint.y);
		camera.setParameters(cameraParams);
	}
	
	/**
	 * カメラ解像度を設定
	 * @param camera
	 */
	private void initFromCameraParameters(Camera camera) {
		Camera.Parameters cameraParams = camera.getParameters();
		WindowManager manager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		// ディスプレイサイズ取得
		Point size = new Point();
		display.getSize(size);
		// スクリーン解像度
		int width = size.x;
		int height = size.y;
		// Swaps the sides so screenPoint is always landscape, the same orientation as camera
		// preview sizes.
		if (width < height) {
			int temp = width;
			width = height;
			height = temp;
		}
		// スクリーン解像度設定
		screenPoint = new Point(width,height);
		Log.d(TAG, "screenPoint = " + screenPoint);

		// プレビュー解像度検索
		previewPoint = findPreviewPoint(cameraParams, screenPoint,false);
		Log.d(TAG, "previewPoint = " + previewPoint);
	}
	
	/**
	 * プレビュー解像度検索
	 * @param camParams
	 * @param screenPoint
	 * @param portrait
	 * @return プレビュー解像度
	 */
    private Point findPreviewPoint(Camera.Parameters camParams, Point screenPoint, boolean portrait) {
        // portrait 縦持ち指定
    	Point previewPoint = null;
        // Aspect ratios are compared by cross-multiplying: |screenX*y - screenY*x| is zero for
        // equal ratios. For a 1920x1080 screen, 800x480 scores 921600-864000 = 57600, while
        // 640x360 scores 0 and ends the search at once. On ties the earlier size is kept.
        int diffPrev = Integer.MAX_VALUE;
        for (Camera.Size supportedPreviewPoint : camParams.getSupportedPreviewSizes()) {
            int pixcels = supportedPreviewPoint.width * supportedPreviewPoint.height;
            if (pixcels < MIN_PREVIEW_PIXCELS || pixcels > MAX_PREVIEW_PIXCELS) {
                continue;
            }
            
            // 縦持ちの場合は幅と高さを入れ替える
            int x = portrait ? supportedPreviewPoint.height : supportedPreviewPoint.width;
            int y = portrait ? supportedPreviewPoint.width : supportedPreviewPoint.height;
            int newDiff = Math.abs(screenPoint.x * y - screenPoint.y * x);
            if (newDiff == 0) {
                previewPoint = new Point(x, y);
                break;
            }
            if (newDiff < diffPrev) {
                previewPoint = new Point(x, y);
                diffPrev = newDiff;
            }
        }
        // When no supported size falls within the pixel bounds, the camera's current preview size
        // is used.
        if (previewPoint == null) {
            Camera.Size defaultSize = camParams.getPreviewSize();
            previewPoint = new Point(defaultSize.width, defaultSize.height);
        }
        return previewPoint;
    }
}
