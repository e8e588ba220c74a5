/*
 * Shows one content item, made of an optional title, image and HTML body taken from the launching
 * intent, in a window with no title bar, and closes it through the back key or a close label.
 * onCreate sets up the vibrator, preferences and image loader and marks the launch as normal, and
 * onResume then builds the views through createView. onStop records the stop time in the default
 * shared preferences. onRestart compares that time with the current time, so a stay in the
 * background longer than the configured limit clears the normal flag and the next onResume hides
 * the content and finishes instead of redrawing.
 */
package jp.co.valvavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import jp.co.valvavio.util.OriginalUtil;
import jp.co.valvavio.util.Values;

public class ContentActivity extends Activity implements View.OnClickListener {
	private Vibrator vib;
	/**
	 * Set true only in onCreate and cleared only in onRestart, so once a long background stay
	 * clears it, every later resume of this instance finishes the activity.
	 */
	private boolean normalResume = false;
	private TextView btnClose;
    private SharedPreferences sp;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private String imageUrl;
    private ImageView imageView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before any content is set, which here happens later in createView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//端末のVibration取得
		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		//preference設定
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// UniversalImageLoader
        imageLoader = ImageLoader.getInstance();
        // The disk cache keeps images across launches, RGB_565 uses two bytes per pixel instead of
        // four, and a failed load shows the bundled noimage resource.
        options = new DisplayImageOptions.Builder()
        .cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .showImageOnFail(R.raw.noimage)
        .build();
        // Base prefix for image names that are not full http URLs; createView joins the two.
        imageUrl = getResources().getString(R.string.url_getdata_image);
        
		//正常に立ち上げを行う
		normalResume = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		//正常に立ち上げる場合は通常処理
		if (normalResume) {
			//画面作成
			createView();

		} else {
			//画面を消去し、アプリの終了を行う
			ViewGroup vg = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
			// Hides the content so the old screen is not seen while finish takes effect.
			vg.setVisibility(View.GONE);
			finish();
		}
	}
	
	/**
	 * Uses commit so the time is written synchronously before the activity stops, ready for
	 * onRestart to read.
	 */
	@Override
	protected void onStop() {
		//時間保存
		sp.edit().putLong("stopTime", System.currentTimeMillis()).commit();		
		
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		//停止してからの経過時間を確認
		long nowMillis = System.currentTimeMillis();
		// With no stored time the default is now, which gives zero elapsed time and a normal
		// resume.
		long sp_stopTime = sp.getLong("stopTime", nowMillis);
		
		//一定時間以上バックグラウンドにいたら、結果を参照せず終了
		if ( nowMillis - sp_stopTime  > Values.stopTimeForRestart * 1000) {
			// stopTimeForRestart is taken in seconds, hence the multiplication by 1000; for
			// example a value of 300 means more than 300000 ms in the background ends this screen.
			normalResume = false;
		}
		
		super.onRestart();
	}
	
	/**
	 * Runs on every normal resume; setContentView replaces the previous layout, so the views below
	 * go into a freshly inflated mainLayout rather than piling onto the old one.
	 */
	private void createView() {
		//画面にレイアウトをセット
        setContentView(R.layout.activity_content);

        //画像サイズ決定のための処理
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Point p = new Point();
	    OriginalUtil.overrideGetSize(disp, p);
		// The shorter screen side caps the image width in either orientation, e.g. a 1920x1080
		// screen gives 1080.
		int wWidth = (p.x < p.y) ? p.x : p.y;
		int wHeight = (p.x < p.y) ? p.y : p.x;
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
        @SuppressWarnings("unused")
		int dpi = metrics.densityDpi;
        
        Intent intent = getIntent();
        
        //タイトル、画像、コンテンツを取得
        String title = intent.getStringExtra("title");
        String image = intent.getStringExtra("image");
        String content = intent.getStringExtra("content");
        
        btnClose = (TextView) findViewById(R.id.web_btn_close);
        btnClose.setOnClickListener(this);
        
        //LinearLayet取得
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 10 dp bottom gap converted to pixels; at density 2.0 this is 20 px.
        lp.setMargins(0, 0, 0, (int)(10 * metrics.density));
        
        //タイトルをtextVieにセット
        if (title != null && title.length() > 0) {
        	// Each of the three blocks is skipped when its extra is missing or empty, so the
        	// layout shows only the parts that were sent.
        	TextView tv = new TextView(this);
        	tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        	tv.setText(title);
	        mainLayout.addView(tv, lp);
        }

        LinearLayout.LayoutParams lpImg = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpImg.setMargins(0, 0, 0, (int)(10 * metrics.density));
        
        //画像をイメージビューにセット
        if (image != null && image.length() > 0) {
        	imageView = new ImageView(this);
        	imageView.setMaxWidth(wWidth);
        	imageView.setAdjustViewBounds(true);
        	// Names starting with http are used as full URLs; anything else, e.g. "a.jpg", is
        	// appended to the resource prefix.
        	String url = (image.startsWith("http")) ? image : imageUrl + image ;
        	imageLoader.displayImage(url, imageView, options);
        	mainLayout.addView(imageView, lpImg);
        }
        
        //コンテンツをtextViewにセット
        if (content != null && content.length() > 0) {
        	TextView tv = new TextView(this);
        	tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        	// The body is rendered as HTML, unlike the title, which is shown as plain text.
        	tv.setText(Html.fromHtml(content));
	        mainLayout.addView(tv, lp);
        }
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	// A 50 ms vibration as feedback for the back press.
	        	vib.vibrate(50);
	        	//透明の背景を表示して動作を抑制
	            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.contentClosingLayout);
	            // With this listener attached, the overlay takes touches meant for the views
	            // beneath it; onClick ignores it because it is not btnClose, so nothing else
	            // reacts while the activity finishes.
	            relativeLayout.setVisibility(View.VISIBLE);
	            relativeLayout.setOnClickListener(this);
	            finish();
	            // Consumes the back key so the default back handling does not also run.
	            return true;
	        }
		}
    	return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Only the close label acts here; clicks on the closing overlay fall through and do
		// nothing.
		if (v == btnClose) {
	    	//透明の背景を表示して動作を抑制
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.contentClosingLayout);
            relativeLayout.setVisibility(View.VISIBLE);
            relativeLayout.setOnClickListener(this);
            finish();
	    }
		return;
	}
}
