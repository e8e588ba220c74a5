/*
 * Hosts an in-app browser: onViewCreated reads the "url" argument and calls createView, which
 * loads the saved bookmarks, configures the WebView, tags some URLs with the device id and
 * installs the clients that steer navigation. The WebViewClient keeps shared state in isOwnPage,
 * isOthers, isPageFinish and the favorite* fields, which onPageFinished and onClick then use to
 * offer a one-tap bookmark insert. Methods exposed to page scripts as "appweb" act only while
 * isOwnPage is true. checkHistory recolours the back and forward buttons after each progress
 * update and each click. createView must run after the layout is inflated, because it looks up
 * every widget from it.
 */
package jp.co.valvavio;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.Security;

import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_bookmark;
import jp.co.valvavio.db.D_tab_menu;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A single onClick serves the back, forward and bookmark buttons, telling them apart by object
 * identity.
 */
public class WebFragment extends Fragment implements View.OnClickListener {
	
	// コンポーネント
	private View view = null;
	private WebView webView;
	private TextView btnBackward;
	private TextView btnForward;
	private TextView btnClose;
	private TextView btnFavorite;
	private Vibrator vib;
	
	// データ
	private String url = "";
	boolean wideInformation;

	private SharedPreferences sp;
	/**
	 * Filled only in onPageFinished, to find the position of the tab whose url is "HOME".
	 */
	private D_tab_menu[] d_tab_menu;
	/**
	 * Cached bookmark rows, loaded in createView and reloaded after each insert; onPageFinished
	 * matches the finished URL against them.
	 */
	private D_bookmark[] d_bookmark;

	// フラグ
	private boolean isOthers = false;
	/**
	 * Set after the first onPageFinished and never cleared, so the home-tab reset runs at most
	 * once per fragment.
	 */
	private boolean isPageFinish = false;
	// 表示中（読み込み中）のページが自社コンテンツサーバーのものか。JavaScriptインターフェースはその時だけ動く
	private volatile boolean isOwnPage = false;

	// その他
	private ProgressDialog pDialog;
	/**
	 * -1 means the finished page is not yet bookmarked and a tap on btnFavorite inserts
	 * favoriteTitle and favoriteUrl; 0 means there is nothing to add.
	 */
	private int favoriteId = 0;
	private String favoriteTitle = "";
	private String favoriteUrl = "";
	/**
	 * Text colour of btnFavorite as inflated, read before any recolouring and reused for its
	 * enabled state.
	 */
	private int colorBtnFavorite;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_web, container, false);
		
		return view;
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Used for the 50 ms vibration given on back navigation and on most script calls.
		vib = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// URL取得
		if (getArguments() != null) {
			url = getArguments().getString("url");
			wideInformation = getArguments().getBoolean("wideInformation", false);
		}
		createView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Calls WebView.onResume reflectively; any failure is only printed, so resuming the
		// fragment never fails because of it.
		try {
			Class.forName("android.webkit.WebView")
				.getMethod("onResume", new Class[]{})
				.invoke(webView);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Mirror of onResume: pauses the WebView while the fragment is paused, printing and
		// ignoring any failure.
		try {
			Class.forName("android.webkit.WebView")
				.getMethod("onPause", new Class[]{})
				.invoke(webView);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		if (webView != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// The destroy is posted to the main thread after the zoom-controls timeout instead
				// of running at once, and only on KITKAT and later.
				new Handler().postDelayed(new Runnable(){
					public void run() {
						webView.setVisibility(View.GONE);
						webView.destroy();
					}
				}, ViewConfiguration.getZoomControlsTimeout());
			}
		}
		super.onDestroy();
	}
	
	private void createView() {
		// ブックマークの読み込み
		DBHelper dbHelp = new DBHelper(getActivity());
    	// Reads every bookmark ordered by id; the transaction only wraps this select and is ended
    	// without being marked successful.
    	SQLiteDatabase db = dbHelp.getWritableDatabase();
    	db.beginTransaction();
    	d_bookmark = new D_bookmark().getFromDb(db, "select * from bookmark order by id");
    	db.endTransaction();
    	db.close();

		webView = (WebView)view.findViewById(R.id.webView);
		// DNSキャッシュの有効期間を60秒に設定
		Security.setProperty("sun.net.inetaddr.ttl", "60");
		// JavaScriptを有効化
		webView.getSettings().setJavaScriptEnabled(true);
		// ジオロケーションを有効化
		webView.getSettings().setGeolocationEnabled(true);
		// 拡大・縮小の設定
		// webviewの画面サイズへのフィットを可能にする
		webView.getSettings().setUseWideViewPort(true);
		// コンテンツを画面サイズにフィットさせる
		webView.getSettings().setLoadWithOverviewMode(true);
		// ピンチズームを有効にする
		webView.getSettings().setSupportZoom(true);
		// コントローラーの表示を有効にする
		webView.getSettings().setBuiltInZoomControls(true);
		// JavaScriptInterfaceの登録
		webView.addJavascriptInterface(this, "appweb");
		// スクロールバーを表示
		webView.setVerticalScrollbarOverlay(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// パラメータを付加
		if (url.startsWith("http://platform.example/") || url.startsWith("https://platform.example/") || url.startsWith("http://members.example/") || url.startsWith("https://members.example/")) {
			url += (url.indexOf("?") != -1 ? "" : "?") + "&terminal=" + Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// URL表示
		Log.d("WebFragment", "url=" + url);
		// Set before the first load so the script interface already works on the first page.
		isOwnPage = isOwnUrl(url);
		webView.loadUrl(url);
		
		// フォーカスを設定
		webView.requestFocus(View.FOCUS_DOWN);
		// ストレージAPIの有効化 - DOMストレージ機能有効化
		webView.getSettings().setDomStorageEnabled(true);
		// Returning true stops the WebView from loading the URL itself, and each non-web branch
		// below returns true; returning false lets it load http and https pages.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			/**
			 * リンクをタップしたときに標準ブラウザではなくこのアプリ内でWebviewを開くようにする
			 */
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Mail links open a compose activity; if no app handles them, a toast is shown
				// instead.
				if (url.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), getString(R.string.toast_message_activity_error), Toast.LENGTH_SHORT).show();
					}
					return true;
				} else if (url.startsWith("tel:")) {
					// tel: links open the dialer pre-filled rather than placing a call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), getString(R.string.toast_message_activity_error), Toast.LENGTH_SHORT).show();
					}
					return true;
				} else if (url.startsWith("phoneto:")) {
					// phoneto: links get the same dialer treatment as tel:.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), getString(R.string.toast_message_activity_error), Toast.LENGTH_SHORT).show();
					}
					return true;
				} else if (url.startsWith("http://contents.example/") && url.indexOf("/content?") != -1
						|| url.endsWith(".pdf")
						|| url.indexOf("page=download_ys_pdf") != -1) {
					// && binds tighter than ||, so this branch is taken for content URLs on the
					// contents host, for any URL ending in .pdf, or for any URL containing
					// page=download_ys_pdf. The PDF is handed to a viewer app; if none resolves,
					// it opens through the online document viewer.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
						startActivity(intent);
					} else {
						try {
							Intent viewer = new Intent(Intent.ACTION_VIEW);
							viewer.setDataAndType(Uri.parse("http://docs.google.com/viewer?url="+URLEncoder.encode(url, "UTF-8")), "text/html");
							startActivity(viewer);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					return true;
				} else if (url.startsWith("vnd.youtube") || url.startsWith("http://youtu.be/") || url.startsWith("http://www.youtube.com/watch?")) {
					// Video links leave the app; isOthers makes the first onPageFinished reset the
					// selected main tab to HOME.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					isOthers = true;
					return true;
				} else if (url.startsWith("https://play.google.com/store/apps/details?") || url.startsWith("market://details?")) {
					// Store links are handed to the system in the same way as video links and also
					// set isOthers.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					isOthers = true;
					return true;
				} else if(url.startsWith("intent://")) {
					view.stopLoading();
					try {
						// Adding BROWSABLE and clearing component and selector means the parsed
						// intent can only resolve to browsable activities chosen by action and
						// data, never to a class named in the URL.
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						startActivity(intent);
						isOthers = true;
					} catch (URISyntaxException e) {
						e.printStackTrace();
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						String[] split = url.split(";");
						for (int i=0; i<split.length; i++) {
							if (split[i].startsWith("package")) {
								String packagePath = split[i].split("=")[1];
								Log.d("WebFragment", "packagePath=" + packagePath);
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packagePath));
								startActivity(intent);
								isOthers = true;
							}
						}
					}
					return true;
				} else if (!url.startsWith("http:") && !url.startsWith("https:")) {
					view.stopLoading();
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						isOthers = true;
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), getString(R.string.toast_message_activity_error), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					return true;
				}
				// 他サイトへ移るときは、そのページが動き出す前に JavaScriptインターフェースを止めておく
				isOwnPage = isOwnPage && isOwnUrl(url);
				return false;
			}
			@Override
			/**
			 * ページ開始時スピナー表示
			 */
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Each new page clears the bookmark candidate, so a tap on btnFavorite during
				// loading inserts nothing.
				isOwnPage = isOwnUrl(url);
				favoriteId = 0;
				favoriteTitle = "";
				favoriteUrl = "";
				// A new spinner is made only when none is showing, so redirects within one load
				// reuse the visible dialog.
				if(pDialog == null || !pDialog.isShowing()) {
					pDialog = new ProgressDialog(view.getContext());
					pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					String message = view.getContext().getResources().getString(R.string.dialog_web_loading);
					pDialog.setMessage(message);
					pDialog.setCancelable(true);
					pDialog.show();
				}
            }
			/**
			 * ページ完了時スピナー非表示
			 */
			@Override
            public void onPageFinished(WebView view, String url) {
				// Because the button is hidden first, the next check always sees it invisible, so
				// the bookmark_busy preference alone decides whether it is shown.
				btnFavorite.setVisibility(View.INVISIBLE);
				if (btnFavorite.getVisibility() != View.VISIBLE && sp.getBoolean("bookmark_busy", false)) {
					btnFavorite.setText(getResources().getString(R.string.btn_bookmark_add));
					btnFavorite.setVisibility(View.VISIBLE);
					boolean exists = false;
					for (int i=0; i<d_bookmark.length; i++) {
						if (url.equals(d_bookmark[i].getUrl())) {
							exists = true;
							break;
						}
					}
					if (exists) {
						btnFavorite.setTextColor(getResources().getColor(R.color.text_button_disable));
						btnFavorite.setBackgroundResource(R.drawable.background_btn_default_disable);
					} else {
						btnFavorite.setTextColor(colorBtnFavorite);
						btnFavorite.setBackgroundResource(R.drawable.background_btn_default);
						// Arms onClick for an insert, capturing the page title and URL as they are
						// when loading finished.
						favoriteId = -1;
						favoriteTitle = view.getTitle();
						favoriteUrl = url;
					}
				}
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
					pDialog = null;
				}
				// Only when an external app was launched before the first page finished. The index
				// stored is the position of the first "HOME" row among tab_menu rows with id>0
				// sorted by sort; if no row matches, the preference is left unchanged.
				if (isOthers && !isPageFinish) {
					// ホーム画面にする
					DBHelper dbHelper = new DBHelper(getActivity());
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					db.beginTransaction();
					d_tab_menu = new D_tab_menu().getFromDb(db, "select * from tab_menu where `id`>0 order by `sort`");
					for (int i=0; i<d_tab_menu.length; i++) {
						if (d_tab_menu[i].getUrl().equals("HOME")) {
							sp.edit().putInt("selectedMainIndex", i).commit();
							break;
						}
					}
					db.endTransaction();
					db.close();
				}
				isPageFinish = true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Runs on every progress update, so the button colours follow history changes
				// during loading and not only after clicks.
				checkHistory();
				// 進捗更新のたびに再描画
				view.postInvalidateDelayed(100);
				super.onProgressChanged(view, progress);
			}
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// 位置情報は自社コンテンツサーバーのページにだけ渡す
				callback.invoke(origin, isOwnUrl(origin), false);
			}
		});
		
		/**
		 * 「戻る」ボタンが押されたときにWebviewの履歴があればブラウザの履歴を戻る
		 */
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only the key-down of BACK is consumed, and only while there is history;
				// otherwise false leaves the back key to the activity.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (webView.canGoBack()) {
							vib.vibrate(50);
							webView.goBack();
							return true;
						}
					}
				}
				return false;
			}
		});
		
		btnBackward = (TextView) view.findViewById(R.id.web_btn_backward);
		if (btnBackward != null) {
			btnBackward.setOnClickListener(this);
		}

		btnForward = (TextView) view.findViewById(R.id.web_btn_forward);
		if (btnForward != null) {
			btnForward.setOnClickListener(this);
		}

		btnFavorite = (TextView) view.findViewById(R.id.web_btn_favorite_add);
		// Initial visibility follows the bookmark_busy preference; onPageFinished applies the same
		// rule again after each load.
		if (sp.getBoolean("bookmark_busy", false)) {
			btnFavorite.setVisibility(View.VISIBLE);
		} else {
			btnFavorite.setVisibility(View.INVISIBLE);
		}
		btnFavorite.setOnClickListener(this);
		
		// Read here, before onPageFinished can recolour the button, so the original colour can be
		// restored later.
		colorBtnFavorite = btnFavorite.getCurrentTextColor();
		
		checkHistory();
	}
	
	/**
	 * 自社コンテンツサーバー（url_* の指すオリジン）の URL か。末尾に / のないオリジンも受ける
	 */
	private boolean isOwnUrl(String url) {
		return url != null && (url + "/").startsWith(webView.getContext().getString(R.string.url_getdata_base));
	}
	
	/**
	 * Enabled buttons get an SRC_ATOP tint and disabled ones a MULTIPLY tint; each branch checks
	 * isAdded because getResources fails on a detached fragment.
	 */
	private void checkHistory() {
		if (webView.canGoBack()) {
			if (isAdded()) {
				btnBackward.setTextColor(getResources().getColor(R.color.text_button_enable));
				final Drawable background = getResources().getDrawable(R.drawable.ic_browser_backward);
				background.setColorFilter(getResources().getColor(R.color.text_button_enable), PorterDuff.Mode.SRC_ATOP);
				btnBackward.setCompoundDrawablesWithIntrinsicBounds(background, null, null, null);
				btnBackward.setBackgroundResource(R.drawable.background_btn_default);
			}
		} else {
			if (isAdded()) {
				btnBackward.setTextColor(getResources().getColor(R.color.text_button_disable));
				final Drawable background = getResources().getDrawable(R.drawable.ic_browser_backward);
				background.setColorFilter(getResources().getColor(R.color.text_button_disable), PorterDuff.Mode.MULTIPLY);
				btnBackward.setCompoundDrawablesWithIntrinsicBounds(background, null, null, null);
				btnBackward.setBackgroundResource(R.drawable.background_btn_default_disable);
			}
		}
		if (webView.canGoForward()) {
			if (isAdded()) {
				btnForward.setTextColor(getResources().getColor(R.color.text_button_enable));
				final Drawable background = getResources().getDrawable(R.drawable.ic_browser_forward);
				background.setColorFilter(getResources().getColor(R.color.text_button_enable), PorterDuff.Mode.SRC_ATOP);
				btnForward.setCompoundDrawablesWithIntrinsicBounds(null, null, background, null);
				btnForward.setBackgroundResource(R.drawable.background_btn_default);
			}
		} else {
			if (isAdded()) {
				btnForward.setTextColor(getResources().getColor(R.color.text_button_disable));
				final Drawable background = getResources().getDrawable(R.drawable.ic_browser_forward);
				background.setColorFilter(getResources().getColor(R.color.text_button_disable), PorterDuff.Mode.MULTIPLY);
				btnForward.setCompoundDrawablesWithIntrinsicBounds(null, null, background, null);
				btnForward.setBackgroundResource(R.drawable.background_btn_default_disable);
			}
		}
		btnBackward.invalidate();
		btnForward.invalidate();
	}

	/**
	 * Like every appweb method, returns at once unless the current page is own. These calls arrive
	 * off the UI thread, and this one opens the URL with ACTION_VIEW.
	 */
	@JavascriptInterface
	public void youtube(String url) {
		if (!isOwnPage) return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}

	@JavascriptInterface
	public void play(String url) {
		if (!isOwnPage) return;
		boolean isVideo = url.toLowerCase().endsWith("mp4") || url.toLowerCase().endsWith("m4a") || url.toLowerCase().endsWith("3gp") || url.toLowerCase().endsWith("mpg") || url.toLowerCase().endsWith("wmv") || url.toLowerCase().endsWith("avi");
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setDataAndType(uri, (isVideo) ? "video/*" : "audio/*");
		startActivity(intent);
	}

	/**
	 * 地図アプリ起動
	 */
	@JavascriptInterface
	public void start(float slat, float slng) {
		if (!isOwnPage) return;
		vib.vibrate(50);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		//Googleマップアプリを呼び出す
		intent.setClassName("com.google.android.apps.maps",
		"com.google.android.maps.MapsActivity"); 
		// The coordinates become the route destination daddr, using Java float text, e.g. 35.68f
		// gives "35.68".
		intent.setData(Uri.parse(
		"http://maps.google.co.jp/maps?f=d&source=s_d&ll=&saddr=&daddr=" + slat + "," + slng +"&dirflg=d"));
		startActivity(intent);
	}

	@JavascriptInterface
	public void open(String url) {
		if (!isOwnPage) return;
		System.out.println(url);
		vib.vibrate(50);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	@JavascriptInterface
	public void end() {
		if (!isOwnPage) return;
		System.out.println("called end.");
		vib.vibrate(50);
		// JavaScriptインターフェースは UI スレッド外で呼ばれるので、WebView の操作は UI スレッドで行う
		webView.post(new Runnable() {
			public void run() {
				// Steps back in page history if possible; otherwise it closes the hosting
				// activity.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					getActivity().finish();
				}
			}
		});
	}

	@JavascriptInterface
	public void next(String urlStr) {
		if (!isOwnPage) return;
		vib.vibrate(50);
	   // Opens the URL in a new WebActivity rather than in this WebView.
	   Intent intent = new Intent();
	   intent.setClass(getActivity(), WebActivity.class);
	   intent.putExtra("url", urlStr);
	   startActivity(intent);
	}

	@JavascriptInterface
	public void back() {
		if (!isOwnPage) return;
		vib.vibrate(50);
		// Posted because WebView may only be used on the UI thread; unlike end, this does not
		// check canGoBack first.
		webView.post(new Runnable() {
			public void run() {
				webView.goBack();
			}
		});
	}

	@JavascriptInterface
	public void gmailTo(String to, String subject, String body) {
		if (!isOwnPage) return;
		vib.vibrate(50);
	   Intent intent = new Intent();
	   intent.setAction(Intent.ACTION_SEND);
	   intent.setClassName("com.google.android.gm","com.google.android.gm.ComposeActivityGmail");
		// A recipient is added only if longer than 3 characters, and the subject only together
		// with a recipient, e.g. to="a@b" drops both. The body is added whenever it is non-null.
		if (to != null && to.length() > 3) {
			String[] tolist = {to};
			intent.putExtra(Intent.EXTRA_EMAIL, tolist);   
			if (subject != null) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
		}
		if (body != null ) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		startActivity (intent);
	}

	@Override
	public void onClick(View v) {
		if (btnBackward != null && v == btnBackward) {
			if (webView.canGoBack()) {
				webView.goBack();
			}
		} else if (btnForward != null && v == btnForward) {
			if (webView.canGoForward()) {
				webView.goForward();
			}
		} else if (btnFavorite != null && v == btnFavorite) {
			// An insert happens only when onPageFinished armed favoriteId and the label still
			// reads as the add text.
			if (favoriteId == -1) {
				TextView btnFavorite = (TextView)v;
				if (btnFavorite.getText().toString().equals(getResources().getString(R.string.btn_bookmark_add))) {
			    	DBHelper dbHelper = new DBHelper(getActivity());
			    	SQLiteDatabase db = dbHelper.getWritableDatabase();
			    	db.beginTransaction();
					// escapeSql doubles single quotes, so the title It's is written as 'It''s'.
					db.execSQL("insert into `bookmark` (`title`, `url`) " +
							"values('" + StringEscapeUtils.escapeSql(favoriteTitle) + "','" + StringEscapeUtils.escapeSql(favoriteUrl) + "');");
					// Reloaded inside the same transaction, so the list already contains the new
					// row for later onPageFinished checks.
					d_bookmark = new D_bookmark().getFromDb(db, "select * from bookmark order by id");
					btnFavorite.setTextColor(getResources().getColor(R.color.text_button_disable));
					btnFavorite.setBackgroundResource(R.drawable.background_btn_default_disable);
					// Marking success before endTransaction is what commits the insert.
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
					// Disarms the button so a second tap on the same page cannot insert a
					// duplicate.
					favoriteId = 0;
					Toast.makeText(getActivity(), getResources().getString(R.string.dialog_message_bookmark), Toast.LENGTH_LONG).show();
				}
			}
		}
		// Runs after every click, since back and forward change what history remains.
		checkHistory();
	}
}
