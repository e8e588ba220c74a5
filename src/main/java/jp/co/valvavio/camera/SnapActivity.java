/*
 * Takes one photo and hands its file back to the caller. The camera is held only between onResume
 * and onPause. The preview needs both the camera and the surface, and hasSurface tracks the
 * surface across the surface callbacks. A shutter press locks the button and asks for a JPEG,
 * which onPictureTaken saves before finishing.
 */
package jp.co.valvavio.camera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.valvavio.R;

/**
 * 写真撮影画面
 * Shows the camera preview; the shutter writes the JPEG to the files folder and returns its path
 * as the "file" extra with RESULT_OK, which CameraFrameFragment stores as "snapFile".
 */
public class SnapActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback {
	private static final String TAG = "SnapActivity";

	/**
	 * True only between surfaceCreated and surfaceDestroyed; it must be false before onResume
	 * first runs, so it is set in onCreate.
	 */
	private Boolean hasSurface;			// サーフェイスの生成フラグ
	private Camera myCamera;			// カメラ
	private SurfaceView surfaceView;	// サーフェイスビュー for カメラ
	private Button btnSnap;				// シャッター

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// フルスクリーン＆タイトルバー消去
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		hasSurface = false;

		// Activityレイアウト設定
		setContentView(R.layout.activity_snap);

		btnSnap = (Button)findViewById(R.id.btn_snap);
		btnSnap.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The camera opens here; the preview starts once the surface exists.
		openCamera();
		surfaceView = (SurfaceView)findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// When the surface survived a pause the preview starts at once; otherwise surfaceCreated
		// starts it.
		if (hasSurface) {
			startPreview(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		// While the screen is still waiting for the surface, the callback is dropped, because the
		// next onResume registers it again.
		if (!hasSurface) {
			surfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onClick(View v) {
		if (v == btnSnap && myCamera != null) {
			// 撮影中は再度押せないようにする
			btnSnap.setEnabled(false);
			myCamera.takePicture(null, null, this);
		}
	}

	/**
	 * JPEGを保存して呼び出し元へパスを返す
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// The current time in milliseconds gives each shot its own name, so a second shot gets a
		// new file rather than overwriting the first.
		File file = new File(getFilesDir(), "snap_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream stream = new FileOutputStream(file);
			stream.write(data);
			stream.close();
		} catch (IOException e) {
			Log.w(TAG, e);
		}
		Intent returnIntent = new Intent();
		returnIntent.putExtra("file", file.getAbsolutePath());
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * カメラを開く
	 */
	private void openCamera() {
		try {
			// Camera.open() gives the first back-facing camera, or null when there is none; on
			// failure myCamera stays null, and the shutter and preview then do nothing.
			myCamera = Camera.open();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * プレビュー開始
	 * @param holder
	 */
	private void startPreview(SurfaceHolder holder) {
		if (myCamera == null) return;
		try {
			myCamera.setPreviewDisplay(holder);
			myCamera.startPreview();
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * カメラを閉じる
	 */
	private void closeCamera() {
		if (myCamera != null) {
			// The preview stops before release, and the field is cleared so that onClick and
			// startPreview see no camera after a pause.
			myCamera.stopPreview();
			myCamera.release();
			myCamera = null;
		}
	}
}
