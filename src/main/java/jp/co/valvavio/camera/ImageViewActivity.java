package jp.co.valvavio.camera;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import jp.co.valvavio.R;

/**
 * 画像表示画面
 * Shows the image named by the "path" extra, a content Uri string or a plain file path, until the
 * close button or back is pressed.
 */
public class ImageViewActivity extends Activity implements View.OnClickListener {

	private Button btnClose;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image_view);

		// A path without a scheme is read by ImageView as a file path.
		ImageView imageView = (ImageView)findViewById(R.id.image_view);
		imageView.setImageURI(Uri.parse(getIntent().getStringExtra("path")));

		btnClose = (Button)findViewById(R.id.btn_close);
		btnClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnClose) {
			finish();
		}
	}
}
