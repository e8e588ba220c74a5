/*
 * Shows one web page in a full-screen WebView and turns the page's links and JavaScript calls into
 * Android actions. The first onResume builds the view through createView and then main, which take
 * the target from the "url" extra, load it and install a WebViewClient and WebChromeClient unless
 * the URL contains defaultopen=browser. The isOwnPage flag is updated by those clients as
 * navigation proceeds and is read by the appweb JavaScript methods, each of which returns at once
 * while it is false. The bookmark button reads and inserts rows in the bookmark table through
 * DBHelper. A restart after more than Values.stopTimeForRestart seconds in the background closes
 * the activity instead of showing it again.
 */
package jp.co.valvavio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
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
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.Security;

import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_bookmark;
import jp.co.valvavio.util.Values;

import org.apache.commons.lang.StringEscapeUtils;

public class WebActivity extends Activity implements View.OnClickListener  {
	
	private WebView webView;
	private ProgressDialog pDialog;
	
	private Vibrator vib;
	private Intent intent;

	/**
	 * Starts empty, so createView keeps it when the launching intent has no usable "url" extra;
	 * main may append a terminal parameter before loading it.
	 */
	private String url = "";

	private TextView btnClose;
	private TextView btnBackward;
	private TextView btnForward;
	private TextView btnFavorite;
	/**
	 * Set in onCreate and cleared by onRestart after a long stop; onResume builds and resumes the
	 * view only while it is true, and otherwise hides the content and finishes.
	 */
	private boolean normalResume = false;
	// 表示中（読み込み中）のページが自社コンテンツサーバーのものか。JavaScriptインターフェースはその時だけ動く
	private volatile boolean isOwnPage = false;
	
	/**
	 * The bookmark button's original text colour, captured in createView so onPageFinished can
	 * restore it after the disabled colour was applied.
	 */
	private int colorBtnFavorite;
	/**
	 * 0 means the current page cannot be bookmarked. onPageFinished sets -1 when the page is not
	 * in d_bookmark, and onClick inserts only while it is -1, then resets it to 0 so a second tap
	 * adds nothing.
	 */
	private int favoriteId = 0;
	private String favoriteTitle = "";
	private String favoriteUrl = "";

	private SharedPreferences sp;
	
	/**
	 * All bookmark rows ordered by id, loaded in main and reloaded after each insert;
	 * onPageFinished scans it for the finished page's URL.
	 */
	private D_bookmark[] d_bookmark;

    private float sensor_values[];

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		vib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		normalResume = true;
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		if(normalResume) {
			
			// webView stays set after the first build, so later resumes only wake the existing
			// view.
			if(webView == null) createView();
			
			try {
				// WebView.onResume is called through reflection, so any failure is caught and only
				// printed instead of breaking the resume.
				WebView.class.getMethod("onResume").invoke(webView);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
		} else {
			
			// After a long absence the content is hidden before finishing, so the old page is not
			// shown while the activity closes.
			ViewGroup view = (ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content);
			view.setVisibility(View.GONE);
			finish();
		}
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		
		try {
			WebView.class.getMethod("onPause").invoke(webView);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		
		// Committed synchronously so onRestart can measure how long the activity was in the
		// background.
		sp.edit().putLong("stopTime", System.currentTimeMillis()).commit();
		
		super.onStop();
	}

	@Override
	protected void onRestart() {
		
		// Example: if stopTimeForRestart were 300, the limit is 300000 ms, so a restart 301
		// seconds after onStop clears normalResume and onResume then finishes. A missing stopTime
		// defaults to now, giving a difference near zero.
		if(System.currentTimeMillis()-sp.getLong("stopTime", System.currentTimeMillis())>(Values.stopTimeForRestart*1000)) {
			normalResume = false;
		}
		
		super.onRestart();
	}
	
	private void createView() {

		final String tmpUrl = this.getIntent().getStringExtra("url");
		if(tmpUrl != null && tmpUrl.length()>0) {
			url = tmpUrl;
		}
		
		// The match is case-insensitive and may appear anywhere in the URL, so ...?Rotation=TRUE
		// also frees the orientation; otherwise the requested orientation is left untouched.
		if(url.toLowerCase().indexOf("rotation=true")!=-1) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
    	
        setContentView(R.layout.activity_web);

        Security.setProperty("sun.net.inetaddr.ttl", "60");

        // Created in code rather than from the layout, and added to mainLayout in main after
        // loading has started.
        webView = new WebView(this);
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setGeolocationEnabled(true);
    	webView.getSettings().setUseWideViewPort(true);
    	webView.getSettings().setLoadWithOverviewMode(true);
    	webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
		// Exposes this activity's @JavascriptInterface methods to page scripts as appweb. The
		// object stays attached whatever page the view shows, which is why every bridge method
		// first checks isOwnPage.
		webView.addJavascriptInterface(this, "appweb");
		webView.setVerticalScrollbarOverlay(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setDomStorageEnabled(true);
        
		btnClose = (TextView)findViewById(R.id.web_btn_close);
		btnClose.setOnClickListener(this);
		
		btnBackward = (TextView)findViewById(R.id.web_btn_backward);
		// The back and forward buttons are only wired up when the layout contains them.
		if(btnBackward!=null) btnBackward.setOnClickListener(this);

		btnForward = (TextView)findViewById(R.id.web_btn_forward);
		if(btnForward!=null) btnForward.setOnClickListener(this);
		
		btnFavorite = (TextView)findViewById(R.id.web_btn_favorite_add);
		// The bookmark_busy preference decides whether the button is offered at all;
		// onPageFinished checks it again after each page.
		if(sp.getBoolean("bookmark_busy", false)) {
			btnFavorite.setVisibility(View.VISIBLE);
		} else {
			btnFavorite.setVisibility(View.INVISIBLE);
		}

		btnFavorite.setOnClickListener(this);
		colorBtnFavorite = btnFavorite.getCurrentTextColor();
		
        main();
	}

    @Override
    protected void onDestroy() {
    	if(webView!=null) {
    		// On KitKat and later the WebView is hidden and destroyed after the zoom-controls
    		// timeout, by which time the activity has already been destroyed; on earlier versions
    		// it is not destroyed explicitly.
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    			final Handler handler = new Handler();
    			handler.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					webView.setVisibility(View.GONE);
    					webView.destroy();
    				}
    			}, ViewConfiguration.getZoomControlsTimeout());
    		}
    	}

        super.onDestroy();
    }

	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history with a short vibration; only when no history
		// remains does the default handling close the activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if(webView.canGoBack()) {
					vib.vibrate(50);
					webView.goBack();
					return true;
				}
				
				break;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	private void main () {
    	
    	// お気に入り検索
        final SQLiteOpenHelper dbHelper = new DBHelper(this);
        // A writable database and a transaction wrap a single read. endTransaction without
        // setTransactionSuccessful rolls back, which discards nothing here because only a select
        // runs.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        
        final D_bookmark table = new D_bookmark();
        d_bookmark = table.getFromDb(db, "select * from bookmark order by id");
        
        db.endTransaction();
        db.close();
        
		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        
        webView.getDrawingCache();
        
        // 端末IDパラメータの付加
        if(url.startsWith("http://portal.example/") || url.startsWith("https://portal.example/")
        		|| url.startsWith("http://service.example/") || url.startsWith("https://service.example/")) {
        	url += (url.indexOf("?")==-1 ? "?" : "")+"&terminal="+Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        Log.d("WebActivity", "url="+url);
        
        // Set before loadUrl, so the bridge state matches the first page even before onPageStarted
        // runs, and even when no WebViewClient is installed.
        isOwnPage = isOwnUrl(url);
        webView.loadUrl(url);

        mainLayout.addView(
        		webView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                )
        );
        
		// WebView の設定
		if(url.toLowerCase().indexOf("defaultopen=browser")==-1) {
			// This block is skipped when the URL contains defaultopen=browser. The view then has
			// no custom clients, so link routing, the spinner, bookmark detection and the
			// geolocation rule are not applied, and isOwnPage keeps its initial value.
			webView.setWebViewClient(new WebViewClient() {
				@Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// mailto: / tel: / phoneto: は外部アプリを起動する（WebView には読み込ませない）
					if(url.startsWith("mailto:")) {
						try {
							startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
						} catch(ActivityNotFoundException e) {
							Toast.makeText(WebActivity.this, getString(R.string.toast_message_activity_error), Toast.LENGTH_SHORT).show();
						}
						return true;
		            } else if(url.startsWith("tel:")) {
						try {
							startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
						} catch(ActivityNotFoundException e) {
							Toast.makeText(WebActivity.this, getString(R.string.toast_message_activity_error), Toast.LENGTH_SHORT).show();
						}
						return true;
		            } else if(url.startsWith("phoneto:")) {
						try {
							startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
						} catch(ActivityNotFoundException e) {
							Toast.makeText(WebActivity.this, getString(R.string.toast_message_activity_error), Toast.LENGTH_SHORT).show();
						}
						return true;
		            } else if((url.startsWith("http://content.example/") && url.indexOf("/content?")!=-1)
		            		|| url.endsWith(".pdf")
		            		|| url.indexOf("page=download_ys_pdf")!=-1) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// First tries an installed PDF viewer. When none resolves, the encoded URL
						// is opened through the Google Docs viewer as a web page. The content
						// server case needs both the host prefix and a /content? path.
						intent.setDataAndType(Uri.parse(url), "application/pdf");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if(intent.resolveActivity(getPackageManager()) != null) {
							startActivity(intent);	
						} else {
							try {
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url="+URLEncoder.encode(url,"UTF-8")), "text/html");
								startActivity(intent);	
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					// YouTube の URI を手動で処理
		            } else if(url.startsWith("vnd.youtube")
		            		|| url.startsWith("http://youtu.be/")
		            		|| url.startsWith("http://www.youtube.com/watch?")) {
						// The YouTube and store branches hand the link to ACTION_VIEW, so another
						// app can claim it.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		            } else if(url.startsWith("https://play.google.com/store/apps/details?")
		            		|| url.startsWith("market://details?")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		            } else if(url.startsWith("intent://")) {
		                view.stopLoading();
		                try {
							Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
								intent.setSelector(null);
							}
							startActivity(intent);
						} catch (URISyntaxException e) {
							e.printStackTrace();
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							// アプリ未インストール時はストアのページを開く
							final String[] splitted = url.split(";");
							for (int i = 0; i < splitted.length; i++) {
								final String packagePath = splitted[i];
                                if (packagePath.startsWith("package")) {
                                	String packageName = packagePath.split("=")[1];
                                	Log.d("WebActivity", "packagePath="+packageName);
                                	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                	startActivity(intent);
                                }
							}
		                }
					} else if(!url.startsWith("http:") && !url.startsWith("https:")) {
		                // Any other non-web scheme is offered to outside apps, with a toast when
		                // none can take it.
		                view.stopLoading();
		                try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} catch(ActivityNotFoundException e) {
							Toast.makeText(WebActivity.this, getString(R.string.toast_message_activity_error), Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
		            } else {
		            	// 他サイトへ移るときは、そのページが動き出す前に JavaScriptインターフェースを止めておく
		            	isOwnPage = isOwnPage && isOwnUrl(url);
		            	// This line can only clear the flag, not set it; onPageStarted then sets
		            	// the value for the URL that actually starts loading.
		            	return false;
		            }

					return true;
	            }
	
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	
					// Bookmark candidates are reset, so a tap during loading cannot save the
					// previous page.
					isOwnPage = isOwnUrl(url);
					favoriteId = 0;
					favoriteTitle = "";
					favoriteUrl = "";

					// A new dialog is built only when none is showing, so repeated page starts
					// reuse one spinner; it is cancelable, which only hides it.
					if(pDialog == null || !pDialog.isShowing()) {
						pDialog = new ProgressDialog(view.getContext());
	                	pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	                	pDialog.setMessage(view.getContext().getResources().getString(R.string.dialog_web_loading));
	                	pDialog.setCancelable(true);
	                	pDialog.show();
					} 
				}
	
				@Override
	            public void onPageFinished(WebView view, String url) {

					// The button is hidden first and shown again below only when bookmark_busy is
					// on.
					btnFavorite.setVisibility(View.INVISIBLE);

					if(btnFavorite.getVisibility() !=View.VISIBLE && sp.getBoolean("bookmark_busy", false)) {
							btnFavorite.setText(getResources().getString(R.string.btn_bookmark_add));
							btnFavorite.setVisibility(View.VISIBLE);
							
							boolean exists = false;

							// An exact string comparison, so a URL differing only by a trailing
							// slash or query counts as new.
							d_bookmark: for(int i=0; i<d_bookmark.length; i++) {
								if(url.equals(d_bookmark[i].getUrl())) {
									exists = true;
									break d_bookmark;
								}
							}

							if(exists) {
								btnFavorite.setTextColor(getResources().getColor(R.color.text_button_disable));
								btnFavorite.setBackgroundResource(R.drawable.background_btn_default_disable);
							} else {
								btnFavorite.setTextColor(colorBtnFavorite);
								btnFavorite.setBackgroundResource(R.drawable.background_btn_default);
								
								// Captures the title and URL now; onClick inserts these values if
								// the button is tapped.
								favoriteId = -1;
								favoriteTitle = view.getTitle();
								favoriteUrl   = url;
							}
					}
					
					// Cleared so that the next onPageStarted builds a fresh dialog.
					if(pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
						pDialog = null;
					}
				}
	
			});
			
			webView.setWebChromeClient(new WebChromeClient(){
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// Back/forward states are refreshed on every progress update, so the buttons
					// follow the history as pages load.
					checkHistory();
					
			        view.postInvalidateDelayed(1000);
					super.onProgressChanged(view, progress);
				}
				@Override
				public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
					// 位置情報は自社コンテンツサーバーのページにだけ渡す
					callback.invoke(origin, isOwnUrl(origin), false);
				}
			});
					
			// Sets the initial button colours before any progress event arrives.
			checkHistory();
		}
        
        intent = new Intent();
	}
	
	// 自社コンテンツサーバー（url_* の指すオリジン）の URL か。末尾に / のないオリジンも受ける
	private boolean isOwnUrl(String url) {
		return url != null && (url + "/").startsWith(getString(R.string.url_getdata_base));
	}
	
	/**
	 * Enabled icons are tinted with SRC_ATOP, which replaces their colour; disabled icons use
	 * MULTIPLY, which blends the disable colour with the icon's own.
	 */
	private void checkHistory() {
		
		if(webView.canGoBack()) {
			btnBackward.setTextColor(getResources().getColor(R.color.text_button_enable));
			Drawable drawable = getResources().getDrawable(R.drawable.ic_browser_backward);
			drawable.setColorFilter(
					getResources().getColor(R.color.text_button_enable), 
					PorterDuff.Mode.SRC_ATOP);
			btnBackward.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			btnBackward.setBackgroundResource(R.drawable.background_btn_default);
		} else {
			btnBackward.setTextColor(getResources().getColor(R.color.text_button_disable));
			Drawable drawable = getResources().getDrawable(R.drawable.ic_browser_backward);
			drawable.setColorFilter(
					getResources().getColor(R.color.text_button_disable), 
					PorterDuff.Mode.MULTIPLY);
			btnBackward.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			btnBackward.setBackgroundResource(R.drawable.background_btn_default_disable);
		}
		
		if(webView.canGoForward()) {
			btnForward.setTextColor(getResources().getColor(R.color.text_button_enable));
			Drawable drawable = getResources().getDrawable(R.drawable.ic_browser_forward);
			drawable.setColorFilter(
					getResources().getColor(R.color.text_button_enable), 
					PorterDuff.Mode.SRC_ATOP);
			btnForward.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			btnForward.setBackgroundResource(R.drawable.background_btn_default);
		} else {
			btnForward.setTextColor(getResources().getColor(R.color.text_button_disable));
			Drawable drawable = getResources().getDrawable(R.drawable.ic_browser_forward);
			drawable.setColorFilter(
					getResources().getColor(R.color.text_button_disable), 
					PorterDuff.Mode.MULTIPLY);
			btnForward.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			btnForward.setBackgroundResource(R.drawable.background_btn_default_disable);
		}
		
		btnBackward.invalidate();
		btnForward.invalidate();
	}

	@JavascriptInterface
	public void youtube(String url) {
		// Bridge methods run off the UI thread; isOwnPage is volatile, so they see the latest
		// value set on the UI thread.
		if(!isOwnPage) return;
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	@JavascriptInterface
	public void play(String src) {
		if(!isOwnPage) return;
		boolean isVideo = false;
		
		final String url = src.toLowerCase();

		if(url.endsWith("mp4") || url.endsWith("m4a")|| url.endsWith("3gp")
				|| url.endsWith("mpg") || url.endsWith("wmv") || url.endsWith("avi")) {
			isVideo = true;
		}

		Uri uri = Uri.parse(src);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setDataAndType(uri, isVideo ? "video/*" : "audio/*");
		startActivity(intent);
	}

    @JavascriptInterface
    public void start(float x, float y) {
    	if(!isOwnPage) return;
        vib.vibrate(50);
    	intent = new Intent();
    	intent.setAction(Intent.ACTION_VIEW);
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        // x and y become the destination daddr=x,y with dirflg=d, and the intent names the Maps
        // activity explicitly.
        intent.setData(Uri.parse("http://maps.google.co.jp/maps?f=d&source=s_d&ll=&saddr=&daddr="+x+","+y+"&dirflg=d"));
        this.startActivity(intent);
    }

    @JavascriptInterface
    public void open(String url) {
    	if(!isOwnPage) return;
    	System.out.println(url);
        vib.vibrate(50);
    	intent = new Intent();
    	intent.setAction(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse(url));
    	startActivity(intent);
    }

    @JavascriptInterface
    public void end(){
    	if(!isOwnPage) return;
    	System.out.println("called end.");
        vib.vibrate(50);
        // JavaScriptインターフェースは UI スレッド外で呼ばれるので、WebView の操作は UI スレッドで行う
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
    			// Behaves like the Back key: history first, otherwise the activity closes.
    			if(webView.canGoBack()) {
    				webView.goBack();
    			} else {
    				finish();
    			}
            }
        });
    }

    @JavascriptInterface
    public void next(String url){
    	if(!isOwnPage) return;
        vib.vibrate(50);
    	intent = new Intent();
    	// Opens a new WebActivity on top of this one rather than navigating this view, so closing
    	// it returns here.
    	intent.setClass(this, WebActivity.class);
    	intent.putExtra("url", url);
    	startActivity(intent);
    }

    @JavascriptInterface
    public void back(){
    	if(!isOwnPage) return;
        vib.vibrate(50);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
    			// Unlike end, this never finishes the activity; with no history, goBack does
    			// nothing.
    			webView.goBack();
            }
        });
    }
    
    @JavascriptInterface
    public void gmailTo(String email, String subject, String message) {
    	if(!isOwnPage) return;
        vib.vibrate(50);
  	    intent = new Intent();
  	    intent.setAction(android.content.Intent.ACTION_SEND);
        intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"); 
  	    // The recipient needs more than 3 characters, and the subject is attached only together
  	    // with a recipient; the message body is attached whenever it is non-null.
  	    if(email!=null && email.length()>3 ) {
  	    	intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email});
  	    	if(subject!=null) {
  	  	    	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
  	    	}
  	    }
    	if(message!=null) {
  	    	intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
    	}
  	    
  	    startActivity(intent);
    }

    public float getSensorValue(int index) {
        return sensor_values[index];
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if(v==btnClose) {
			// The closing overlay is shown before finish. Its click listener is this activity,
			// where it matches no button and only triggers checkHistory.
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.webClosingLayout);
			rl.setVisibility(View.VISIBLE);
			rl.setOnClickListener(this);
			finish();

		} else if(btnBackward!=null && v==btnBackward && webView.canGoBack()) {
			webView.goBack();
			
		} else if(btnForward!=null && v==btnForward && webView.canGoForward()) {
			webView.goForward();
			
		} else if(btnFavorite!=null && v==btnFavorite && favoriteId==-1 && ((TextView)v).getText().toString().equals(getResources().getString(R.string.btn_bookmark_add))) {
	        // Reached only with favoriteId -1 and the add label showing, so only a page that
	        // onPageFinished found to be new can be saved, and only once.
	        final SQLiteOpenHelper dbHelper = new DBHelper(this);
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        db.beginTransaction();
	        // escapeSql doubles any single quotes in the title or URL so that each value stays
	        // inside its quoted literal.
	        db.execSQL("insert into `bookmark` (`title`, `url`) values('"+StringEscapeUtils.escapeSql(favoriteTitle)+"','"+StringEscapeUtils.escapeSql(favoriteUrl)+"');");
	        
	        final D_bookmark table = new D_bookmark();
	        // Reloaded inside the same transaction, so the new row is included and later pages
	        // with this URL count as bookmarked.
	        d_bookmark = table.getFromDb(db, "select * from bookmark order by id");
	        
			((TextView)v).setTextColor(getResources().getColor(R.color.text_button_disable));
			((TextView)v).setBackgroundResource(R.drawable.background_btn_default_disable);
			
	        // Marked successful only after the insert and reload; without this, endTransaction
	        // would roll back the insert.
	        db.setTransactionSuccessful();
	        db.endTransaction();
	        db.close();
			
			favoriteId = 0;
			
			Toast.makeText(WebActivity.this, getResources().getString(R.string.dialog_message_bookmark), Toast.LENGTH_LONG).show();
		}
		// Runs after every click, so the back and forward colours are refreshed whichever button
		// was pressed.
		checkHistory();
	}
    
}
