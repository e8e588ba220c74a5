/*
 * Shows a notice screen that either renders a title and HTML body from the launching intent in a
 * scroll view, or loads a URL from the intent in a WebView with a themed close/back/forward
 * footer. onResume builds the UI once through createView. createView reads the colours from the
 * settings database, styles the footer, then either builds text views or calls openUrl. openUrl
 * configures the WebView, tags portal URLs with the device's Android ID, sends special links to
 * outside apps, and keeps the back/forward buttons lit or dimmed through checkHistory. The
 * isOwnPage flag is refreshed on every load and gates the youtube and play bridge methods. onStop
 * stores a timestamp that onRestart uses to close the screen after a long stop.
 */
package jp.co.valvavio.shushikanri;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.Security;

import jp.co.valvavio.R;
import jp.co.valvavio.WebActivity;
import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_setting;
import jp.co.valvavio.util.OriginalUtil;
import jp.co.valvavio.util.Values;

/**
 * お知らせ表示画面
 */
public class NewsActivity extends Activity implements View.OnClickListener {

	// メンバー変数
	private Vibrator vib;
	private SharedPreferences sp;
	private WebView webView;
	/**
	 * True when onResume may build the screen; onRestart clears it after a long stop, and onResume
	 * then hides the content and finishes instead.
	 */
	private boolean normalResume = false;
	// 表示中（読み込み中）のページが自社コンテンツサーバーのものか。jsインターフェースはその時だけ動く
	private volatile boolean isOwnPage = false;
	/**
	 * Shared intent reused by the start, open and next bridge helpers; it is only created at the
	 * end of openUrl, so those helpers need a URL page to have been opened first.
	 */
	private Intent intent;
	private DisplayMetrics dispMetrics;
	private ProgressDialog pDialog;
	private ProgressBar pBar;
	/**
	 * Footer buttons looked up in createView; checkHistory and onClick compare against these same
	 * references, so they must be assigned before any WebView callback runs.
	 */
	private TextView btnClose, btnBackward, btnForward, btnFavorite;
	// 進む／戻るの色用変数
	private String shushiBackgroundColor1 = "#333399";
	/**
	 * Defaults used when the matching settings entry is empty; colour 1 paints the footer bar,
	 * colour 2 the button fills, borders, text and icons.
	 */
	private String shushiTextColor1 = "#ffffff";
	private String shushiBackgroundColor2 = "#ff0066";
	private String shushiTextColor2 = "#ffffff";
	
	/**
	 * Only sets up the vibrator and preferences and arms normal resume; the view itself is built
	 * later in onResume so a resume after a long stop can finish without building anything.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// メンバーを初期化する
		this.vib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		// 通常レジュームするよう設定
		this.normalResume = true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// インテントから開く情報を取得
		if (this.normalResume) {
			// WebViewはレジュームのたびに作り直さない（ページと履歴をそのまま残す）
			if (webView == null) {
				// The null check keeps createView to one run per activity instance; a second run
				// would call setContentView again and add another WebView to mainLayout.
				createView();
			}
		} else {
			// Hiding the content before finish keeps the old page from flashing while the activity
			// closes.
			View view = getWindow().getDecorView().findViewById(android.R.id.content);
			view.setVisibility(View.GONE);
			this.finish();	// 閉じる
		}
	}
	
	@Override
	protected void onStop() {
		SharedPreferences.Editor editor = sp.edit();
		// Wall-clock time of the stop, read back by onRestart; commit writes it synchronously so
		// it is stored before the activity may be killed.
		editor.putLong("stopTime", System.currentTimeMillis());
		editor.commit();
		
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		// The setting is in seconds, so it is multiplied by 1000 to compare with milliseconds; a
		// setting of 60 closes the screen after a stop longer than 60000 ms. When no stopTime was
		// stored, the default is the current time, the difference is about 0 and the screen stays
		// open.
		if (System.currentTimeMillis() - sp.getLong("stopTime", System.currentTimeMillis()) > (Values.stopTimeForRestart*1000)) {	// 閉じる
			this.normalResume = false;
		}
		
		super.onRestart();
	}

	/**
	 * Builds the whole screen: colours from the database, footer styling, then either a WebView
	 * for the url extra or text views for title/content. Runs once per instance, guarded by
	 * onResume.
	 */
	private void createView() {
		// 表示切替用の文字色・背景色を設定から取得
		DBHelper helper = new DBHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();		
		// The transaction only wraps the four reads and is ended without being marked successful,
		// so nothing is written here.
		db.beginTransaction();
		
		D_setting dSetting = new D_setting(db);
		// Each key is read twice, once for the emptiness test and once for the value; an empty
		// string keeps the current default colour.
		shushiBackgroundColor1	= (dSetting.getValue("color/balance_table_background_first").length() > 0 ? dSetting.getValue("color/balance_table_background_first") : shushiBackgroundColor1);
		shushiBackgroundColor2	= (dSetting.getValue("color/balance_table_background_second").length() > 0 ? dSetting.getValue("color/balance_table_background_second") : shushiBackgroundColor2);
		shushiTextColor1		= (dSetting.getValue("color/balance_table_text_first").length() > 0 ? dSetting.getValue("color/balance_table_text_first") : shushiTextColor1);
		shushiTextColor2		= (dSetting.getValue("color/balance_table_text_second").length() > 0 ? dSetting.getValue("color/balance_table_text_second") : shushiTextColor2);
		
		db.endTransaction();
		db.close();
		
		setContentView(R.layout.activity_web);

		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// DisplayMetricsインスタンスの生成
		dispMetrics = new DisplayMetrics();
		Display disp = windowManager.getDefaultDisplay();
		Point size = new Point();
		// The size written into this Point is not used later in this method; only the metrics read
		// next feed the button sizes.
		OriginalUtil.overrideGetSize(disp, size);	// 画面サイズを取得

		// DisplayMetricsに画面情報を取得
		disp.getMetrics(dispMetrics);

		// インテントから表示内容を取得
		Intent intent = this.getIntent();
		String strTitle = intent.getStringExtra("title");
		String strContent = intent.getStringExtra("content");
		// A non-empty url selects WebView mode; otherwise title and content are shown as text.
		String strUrl = intent.getStringExtra("url");

		// レイアウトカラーセット(フッター部)
		RelativeLayout layoutFooter = (RelativeLayout)findViewById(R.id.webFooterLayout);
		// Color.parseColor throws on a string it cannot parse, so every stored colour must be a
		// valid colour string such as "#333399".
		layoutFooter.setBackgroundColor(Color.parseColor(shushiBackgroundColor1));

		// 閉じるボタン
		btnClose = (TextView)findViewById(R.id.web_btn_close);
		btnClose.setTextColor(Color.parseColor(shushiTextColor2));
		GradientDrawable closeBackground = new GradientDrawable();
		// Sizes scale with screen density: on a 2.0-density screen the border is 2 px and the
		// corner radius 60 px, so the pill shape looks the same on every screen.
		closeBackground.setStroke((int)(dispMetrics.density * 1.0f), Color.parseColor(shushiBackgroundColor2));
		closeBackground.setCornerRadius(dispMetrics.density * 30.0f);	// 角丸半径をセット
		closeBackground.setColor(Color.parseColor(shushiBackgroundColor2));	// 背景色をセット
		OriginalUtil.setBackground(btnClose, closeBackground);
		
		btnClose.setOnClickListener(this);

		// 戻るボタン
		btnBackward = (TextView)findViewById(R.id.web_btn_backward);
		btnBackward.setTextColor(Color.parseColor(shushiTextColor2));
		Drawable img1 = getResources().getDrawable(R.drawable.ic_browser_backward);
		// SRC_ATOP tints only the opaque pixels of the arrow icon, so the icon takes the button
		// text colour while keeping its shape.
		img1.setColorFilter(Color.parseColor(shushiTextColor2), PorterDuff.Mode.SRC_ATOP);
		btnBackward.setCompoundDrawablesWithIntrinsicBounds(img1, null, null, null);
		GradientDrawable backwardBackground = new GradientDrawable();
		backwardBackground.setStroke((int)(dispMetrics.density * 1.0f), Color.parseColor(shushiBackgroundColor2));
		backwardBackground.setCornerRadius(dispMetrics.density * 30.0f);	// 角丸半径をセット
		backwardBackground.setColor(Color.parseColor(shushiBackgroundColor2));	// 背景色をセット
		OriginalUtil.setBackground(btnBackward, backwardBackground);
		
		if (btnBackward != null) {
			btnBackward.setOnClickListener(this);
		}
		
		// 進むボタン
		btnForward = (TextView)findViewById(R.id.web_btn_forward);
		btnForward.setTextColor(Color.parseColor(shushiTextColor2));
		Drawable img2 = getResources().getDrawable(R.drawable.ic_browser_forward);
		img2.setColorFilter(Color.parseColor(shushiTextColor2), PorterDuff.Mode.SRC_ATOP);
		btnForward.setCompoundDrawablesWithIntrinsicBounds(null, null, img2, null);
		GradientDrawable forwardBackground = new GradientDrawable();
		forwardBackground.setStroke((int)(dispMetrics.density * 1.0f), Color.parseColor(shushiBackgroundColor2));
		forwardBackground.setCornerRadius(dispMetrics.density * 30.0f);	// 角丸半径をセット
		forwardBackground.setColor(Color.parseColor(shushiBackgroundColor2));	// 背景色をセット
		OriginalUtil.setBackground(btnForward, forwardBackground);
		
		if (btnForward != null) {
			btnForward.setOnClickListener(this);
		}
		
		// お気に入り追加ボタン（非表示）
		btnFavorite = (TextView)findViewById(R.id.web_btn_favorite_add);
		// The favourite button from the shared layout is never used on this screen.
		btnFavorite.setVisibility(View.GONE);

		if (strUrl != null && strUrl.length() > 0) {
			btnBackward.setVisibility(View.VISIBLE);
			// Back/forward are only meaningful with a WebView history, so they are shown only in
			// URL mode.
			btnForward.setVisibility(View.VISIBLE);
			// URLを開く
			this.openUrl(strUrl);
		} else {
			btnBackward.setVisibility(View.GONE);
			btnForward.setVisibility(View.GONE);
			// メイン表示
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
			ScrollView sc = new ScrollView(this);
			// The scroll view is added to mainLayout, the same container openUrl uses for the
			// WebView; only one of the two is ever added.
			mainLayout.addView(sc, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			LinearLayout scLayout = new LinearLayout(this);
			scLayout.setOrientation(LinearLayout.VERTICAL);
			sc.addView(scLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// One params object is shared by the title and body views, giving each a 10 dp bottom
			// margin, e.g. 20 px at density 2.0.
			params.bottomMargin = (int)(10 * dispMetrics.density);
			
			// タイトル
			if (strTitle.length() > 0) {
				TextView titleText = new TextView(this); // 動的にTextViewを生成
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);	// タイトルなので少し大きめ
				titleText.setText(strTitle);
				scLayout.addView(titleText, params);
			}
			
			// コンテンツ
			if (strContent != null && strContent.length() > 0) {
				TextView contentText = new TextView(this); // 動的にTextViewを生成
				contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				// The body is treated as HTML, so tags in the content extra are rendered as styled
				// text, not shown literally.
				contentText.setText(Html.fromHtml(strContent));
				scLayout.addView(contentText, params);
			}
		}
	}

	/**
	 * On KitKat and later the WebView is destroyed after a delay equal to the zoom-controls
	 * timeout, which matches the built-in zoom controls turned on in openUrl. On older versions it
	 * is not destroyed here.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// KitKat以降は遅延してWebViewを破棄する
		if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					webView.setVisibility(View.GONE);
					webView.destroy();
				}
			}, ViewConfiguration.getZoomControlsTimeout());
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 動き関連
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back first walks the WebView history; only with no history left does it show the
			// closing overlay and finish, and in both cases it returns true so the system back
			// action does not also run.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// 50 ms vibration as touch feedback, the same length used by the bridge helpers
				// below.
				vib.vibrate(50);
				// WebViewが戻れるなら戻る
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
				} else {
					RelativeLayout closingLayout = (RelativeLayout) findViewById(R.id.webClosingLayout);
					closingLayout.setVisibility(View.VISIBLE);
					closingLayout.setOnClickListener(this);
					// バックをエミュレート　->　activityを終了する
					this.finish();
				}
				return true;
			}
		}
		// Key-up events and other keys get the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The three checks are independent ifs, not else-ifs; the null tests on back/forward matter in
	 * text mode, where no WebView exists but the buttons are hidden anyway.
	 */
	@Override
	public void onClick(View v) {
		if (v == btnClose) {	// 閉じる
			// Shows the closing overlay and registers this as its click listener, so taps on it
			// reach onClick, before finishing.
			RelativeLayout closingLayout = (RelativeLayout) findViewById(R.id.webClosingLayout);
			closingLayout.setVisibility(View.VISIBLE);
			closingLayout.setOnClickListener(this);
			// バックをエミュレート　->　activityを終了する
			this.finish();
		}
		if (btnBackward != null && v == btnBackward) {	// 戻る
			if (webView.canGoBack()) {
				webView.goBack();
			}
		}
		if (btnForward != null && v == btnForward) {	// 進む
			if (webView.canGoForward()) {
				webView.goForward();
			}
		}
	}

	/**
	 * Creates the WebView, adds it to mainLayout and starts loading. It then sets up link routing,
	 * progress handling and geolocation unless the URL asks for defaultopen=browser, and finally
	 * creates the shared bridge intent.
	 */
	private void openUrl(String url) {
		String urlLowerCase;
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

		// DNSキャッシュの有効期間を60秒にする
		java.security.Security.setProperty("sun.net.inetaddr.ttl", "60");

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		
		// ズーム設定
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);

		// jsインターフェースを登録
		webView.addJavascriptInterface(this, "appweb");

		// 垂直方向のスクロールバーを画面に重ねる
		webView.setVerticalScrollbarOverlay(true);
		// スクロールバーのスタイル
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// プラグインの有効化
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// キャッシュ
		webView.getDrawingCache();

		// @ URL共通処理
		if (url.startsWith("http://app-portal.example/") || url.startsWith("https://app-portal.example/") || url.startsWith("http://news-portal.example/") || url.startsWith("https://news-portal.example/")) {
			// 末尾にGETパラメータは存在するか：存在しない場合は「?」を付け加える
			String strAdd = (url.indexOf("?") != -1 ? "" : "?");
			// For the four portal prefixes the device ID is appended as a terminal parameter. A
			// URL with no "?" such as ".../list" becomes ".../list?&terminal=ID", and
			// ".../list?a=1" becomes ".../list?a=1&terminal=ID".
			strAdd += "&terminal=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			url += strAdd;
		}
		// ロード
		isOwnPage = isOwnUrl(url);
		// isOwnPage is set before loadUrl so the bridge already has the right state if the page's
		// script runs before onPageStarted is seen.
		webView.loadUrl(url);
		// メインレイアウトに追加
		mainLayout.addView(webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// @DefaultOpenがBrowserだった場合は何もしない
		urlLowerCase = url.toLowerCase();
		// The check is case-insensitive, so DefaultOpen=Browser matches. When it matches, no
		// WebViewClient or WebChromeClient is installed and checkHistory is not called from here,
		// so the WebView keeps its default link handling and the buttons keep their createView
		// styling.
		if (urlLowerCase.indexOf("defaultopen=browser") == -1) {

			webView.setWebViewClient(new WebViewClient() {
				// Returning true means the WebView must not load the URL itself because it was
				// handed to another app or dropped; false lets the WebView load it. Only plain
				// http/https links outside the special patterns return false.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// URLを調べて、mailtoならメーラーを起動する
					if (url.startsWith("mailto:")) {
						// mailto/tel/phoneto start a mail or dial screen, then fall through to the
						// final return true; a missing handler app only shows a toast.
						Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(NewsActivity.this, NewsActivity.this.getString(R.string.toast_message_activity_error), Toast.LENGTH_SHORT).show();
						}
					} else if(url.startsWith("tel:")) {
						Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse(url));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(NewsActivity.this, NewsActivity.this.getString(R.string.toast_message_activity_error), Toast.LENGTH_SHORT).show();
						}
					} else if(url.startsWith("phoneto:")) {
						Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse(url));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(NewsActivity.this, NewsActivity.this.getString(R.string.toast_message_activity_error), Toast.LENGTH_SHORT).show();
						}
					} else if((url.startsWith("http://sp.pdf-site.example/") && url.indexOf("/content?") != -1) || url.endsWith(".pdf") || url.indexOf("page=download_ys_pdf") != -1) {
						// PDFの場合のブラウザ制御処理
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						Uri uri = Uri.parse(url);
						intent.setDataAndType(uri, "application/pdf");
						// NEW_TASK opens the PDF viewer in its own task, separate from this
						// screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// 抽出したインテントにIntentを処理するアプリがあるかチェック
						if (intent.resolveActivity(getPackageManager()) != null) {	// あるならそのアプリで開く
							// resolveActivity checks that some installed app accepts
							// application/pdf before starting it, so this branch cannot throw
							// ActivityNotFoundException.
							startActivity(intent);
						} else {	// googleドキュメントビューで処理してもらう
							try {
								Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW);
								// Fallback: the PDF address is URL-encoded as the url parameter of
								// the Google Docs viewer and opened as an HTML page.
								browserIntent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + URLEncoder.encode(url, "UTF-8")), "text/html");
								startActivity(browserIntent);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						return true;
					} else if(url.startsWith("vnd.youtube") || url.startsWith("http://youtu.be/") || url.startsWith("http://www.youtube.com/watch?")) {	// YouTubeの場合のアプリ制御処理
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// YouTube and Play Store links are started without a try/catch, so a
						// device with no handler for them would throw here.
						startActivity(intent);
						return true;
					} else if(url.startsWith("https://play.google.com/store/apps/details?") || url.startsWith("market://details?")) {	// Google Playのアプリプロダクトの場合のアプリ制御処理
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						return true;
					} else if (url.startsWith("intent://")) {					//インテント処理
						view.stopLoading();
						try {
							Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);		//インテント取得
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
								// Adding BROWSABLE and clearing the component and selector mean
								// only apps that declare they can be opened from a browser can
								// receive the parsed intent, and the link cannot name a specific
								// internal component.
								intent.setSelector(null);
							}
							startActivity(intent);	//起動
						} catch (URISyntaxException e) {
							e.printStackTrace();
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							String[] keyValues = url.split(";");	//パッケージ名を取得
							for(int i = 0; i < keyValues.length; i++){
								if(keyValues[i].startsWith("package")){
									String packagePath = keyValues[i].split("=")[1];
									Log.d("NewsActivity", "packagePath="+packagePath);
									
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagePath));	//インストール処理を行う
									startActivity(intent);
								}
							}
						}
						return true;
					} else if (url.startsWith("http:") || url.startsWith("https:")) {
						// 他サイトへ移るときは、そのページが動き出す前にjsインターフェースを止めておく
						isOwnPage = isOwnPage && isOwnUrl(url);
						// The AND means this can only turn the flag off before the next page
						// starts; onPageStarted then sets it from the real URL.
						return false;
					} else {											//レンダリング対象のコンテンツがない場合
						// Any other scheme has nothing to render, so it is passed to an app that
						// handles ACTION_VIEW, with a toast if none exists.
						view.stopLoading();
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							String message = NewsActivity.this.getString(R.string.toast_message_activity_error);
							Toast.makeText(NewsActivity.this, message, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						return true;
					}

					// mailto / tel / phoneto は外部アプリで開いたので、WebViewには読み込ませない
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// The flag is recomputed for every page start, including redirects and history
					// moves, so the bridge follows the page actually loading.
					isOwnPage = isOwnUrl(url);
					// ローディングダイアログ表示
					if (pDialog == null || !pDialog.isShowing()) {
						// A new dialog is created only when none is showing, so redirects do not
						// stack dialogs; it is cancelable so the user can dismiss a slow load.
						pDialog = new ProgressDialog(view.getContext());
						pDialog.setMessage(view.getContext().getResources().getString(R.string.dialog_web_loading));
						pDialog.setCancelable(true);
						pDialog.show();
						// プログレスバー
						pBar = new ProgressBar(view.getContext());
						pBar.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// ローディングダイアログ非表示
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
						// Setting the field to null lets the next onPageStarted create a fresh
						// dialog.
						pDialog = null;
					}
					if (pBar != null) {
						pBar.setVisibility(View.GONE);
					}
				}
			});

			webView.setWebChromeClient(new WebChromeClient() {

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// The dialog is dismissed on the first progress report, so it usually shows
					// only until loading begins, not until the page finishes.
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
						pDialog = null;
					}
					// 戻れるかの判定
					checkHistory();

					// プログレス表示
					view.postInvalidateDelayed(1000);

					super.onProgressChanged(view, newProgress);
				}
				
				@Override
				public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
					// 位置情報は自社コンテンツサーバーのページにだけ渡す
					callback.invoke(origin, isOwnUrl(origin), false);
				}
			});

			// 履歴を調べて、ボタンの活性・非活性を判断
			checkHistory();
		}

		// jsインターフェース用のインテントを初期化
		this.intent = new Intent();
	}

	/**
	 * 自社コンテンツサーバー（url_* の指すオリジン）のURLか。末尾に / のないオリジンも受ける
	 */
	private boolean isOwnUrl(String url) {
		return url != null && (url + "/").startsWith(getString(R.string.url_getdata_base));
	}

	/**
	 * History調査
	 */
	private void checkHistory() {
		// Each button is restyled the same way in both states, with alpha 255 for enabled and 40
		// for disabled applied to text, icon and background. Because the text alpha is rebuilt
		// from the current RGB, white text 0xFFFFFFFF becomes 0x28FFFFFF when dimmed.
		int btnColor, backwardTextColor, btnForwardColor ,forwardTextColor;
		// webView must exist, so this is only called in URL mode; a disabled button still receives
		// clicks, but onClick checks canGoBack/canGoForward again.
		if (webView.canGoBack()) {
			// 戻るグレーアウト解除
			btnColor = btnBackward.getCurrentTextColor();
			backwardTextColor = Color.argb(0xff, Color.red(btnColor), Color.green(btnColor), Color.blue(btnColor));
			this.btnBackward.setTextColor(backwardTextColor);
			// A new drawable is fetched and tinted each time so the alpha set here is applied to
			// that drawable alone rather than to one reused across calls.
			Drawable img = getResources().getDrawable(R.drawable.ic_browser_backward);
			img.setColorFilter(Color.parseColor(shushiTextColor2), PorterDuff.Mode.SRC_ATOP);
			img.setAlpha(255);
			btnBackward.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
			GradientDrawable backwardBackground = new GradientDrawable();
			backwardBackground.setStroke((int)(dispMetrics.density * 1.0f), Color.parseColor(shushiBackgroundColor2));
			backwardBackground.setCornerRadius(dispMetrics.density * 30.0f);	// 角丸半径をセット
			backwardBackground.setColor(Color.parseColor(shushiBackgroundColor2));	// 背景色をセット
			backwardBackground.setAlpha(255);
			OriginalUtil.setBackground(btnBackward, backwardBackground);
		} else {
			// 戻るグレーアウト
			btnColor = btnBackward.getCurrentTextColor();
			backwardTextColor = Color.argb(40, Color.red(btnColor), Color.green(btnColor), Color.blue(btnColor));
			this.btnBackward.setTextColor(backwardTextColor);
			Drawable img = getResources().getDrawable(R.drawable.ic_browser_backward);
			img.setColorFilter(Color.parseColor(shushiTextColor2), PorterDuff.Mode.SRC_ATOP);
			img.setAlpha(40);
			btnBackward.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
			GradientDrawable backwardBackground = new GradientDrawable();
			backwardBackground.setStroke((int)(dispMetrics.density * 1.0f), Color.parseColor(shushiBackgroundColor2));
			backwardBackground.setCornerRadius(dispMetrics.density * 30.0f);	// 角丸半径をセット
			backwardBackground.setColor(Color.parseColor(shushiBackgroundColor2));	// 背景色をセット
			backwardBackground.setAlpha(40);
			OriginalUtil.setBackground(btnBackward, backwardBackground);
		}
		if (webView.canGoForward()) {
			// 進むグレーアウト解除
			btnForwardColor = btnForward.getCurrentTextColor();
			forwardTextColor = Color.argb(0xff, Color.red(btnForwardColor), Color.green(btnForwardColor), Color.blue(btnForwardColor));
			this.btnForward.setTextColor(forwardTextColor);
			Drawable img2 = getResources().getDrawable(R.drawable.ic_browser_forward);
			img2.setColorFilter(Color.parseColor(shushiTextColor2), PorterDuff.Mode.SRC_ATOP);
			img2.setAlpha(255);
			btnForward.setCompoundDrawablesWithIntrinsicBounds(null, null, img2, null);
			GradientDrawable forwardBackground = new GradientDrawable();
			forwardBackground.setStroke((int)(dispMetrics.density * 1.0f), Color.parseColor(shushiBackgroundColor2));
			forwardBackground.setCornerRadius(dispMetrics.density * 30.0f);	// 角丸半径をセット
			forwardBackground.setColor(Color.parseColor(shushiBackgroundColor2));	// 背景色をセット
			forwardBackground.setAlpha(255);
			OriginalUtil.setBackground(btnForward, forwardBackground);
		} else {
			// 進むグレーアウト
			btnForwardColor = btnForward.getCurrentTextColor();
			forwardTextColor = Color.argb(40, Color.red(btnForwardColor), Color.green(btnForwardColor), Color.blue(btnForwardColor));
			this.btnForward.setTextColor(forwardTextColor);
			Drawable img2 = getResources().getDrawable(R.drawable.ic_browser_forward);
			img2.setColorFilter(Color.parseColor(shushiTextColor2), PorterDuff.Mode.SRC_ATOP);
			img2.setAlpha(40);
			btnForward.setCompoundDrawablesWithIntrinsicBounds(null, null, img2, null);
			GradientDrawable forwardBackground = new GradientDrawable();
			forwardBackground.setStroke((int)(dispMetrics.density * 1.0f), Color.parseColor(shushiBackgroundColor2));
			forwardBackground.setCornerRadius(dispMetrics.density * 30.0f);	// 角丸半径をセット
			forwardBackground.setColor(Color.parseColor(shushiBackgroundColor2));	// 背景色をセット
			forwardBackground.setAlpha(40);
			OriginalUtil.setBackground(btnForward, forwardBackground);
		}
		btnBackward.invalidate();
		btnForward.invalidate();
	}

	/**
	 * Bridge call exposed to page script as appweb.youtube; it does nothing unless the current
	 * page is from the content server, otherwise it opens the URL with ACTION_VIEW.
	 */
	@JavascriptInterface
	public void youtube(String url){
		if (!isOwnPage) return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
		startActivity(intent);
	}

	@JavascriptInterface
	public void play(String src){
		if (!isOwnPage) return;
		Uri uri;
		Intent intent;
		boolean isVideo = false;

		isVideo = (src.toLowerCase().endsWith("mp4") || src.toLowerCase().endsWith("m4a") || src.toLowerCase().endsWith("3gp") || src.toLowerCase().endsWith("mpg") || src.toLowerCase().endsWith("wmv") || src.toLowerCase().endsWith("avi"));

		uri = Uri.parse(src);
		intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setDataAndType(uri, (isVideo) ? "video/*" : "audio/*");

		startActivity(intent);
	}

	/**
	 * Opens driving directions to the given point in the Maps app by class name. For 35.0 and
	 * 139.0 the URL ends "daddr=35.0,139.0&dirflg=d", with an empty start address.
	 */
	public void start(float latitude, float longitude){
		vib.vibrate(50);
		this.intent.setAction(Intent.ACTION_VIEW);
		this.intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		this.intent.setData(Uri.parse("http://maps.google.co.jp/maps?f=d&source=s_d&ll=&saddr=&daddr=" + latitude + "," + longitude + "&dirflg=d"));
		startActivity(this.intent);
	}

	/**
	 * Opens any URL with ACTION_VIEW through the shared intent, after printing it to stdout and
	 * vibrating.
	 */
	public void open(String url){
		System.out.println(url);
		vib.vibrate(50);
		this.intent.setAction(Intent.ACTION_VIEW);
		this.intent.setData(Uri.parse(url));
		startActivity(this.intent);
	}

	/**
	 * Same choice as the back key: step back in the WebView history if possible, otherwise close
	 * the screen.
	 */
	public void end(){

		System.out.println("called end.");
		vib.vibrate(50);
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	/**
	 * Starts WebActivity with the given address in the url extra; because the shared intent is
	 * reused, the extras and settings left by earlier calls are still on it.
	 */
	public void next(String nextURL){

		vib.vibrate(50);
		this.intent.setClass(this, WebActivity.class);
		this.intent.putExtra("url", nextURL);
		startActivity(this.intent);
	}

	/**
	 * Steps back in the WebView history with no canGoBack check; with no history this changes
	 * nothing.
	 */
	public void back(){

		vib.vibrate(50);
		webView.goBack();
	}
}
