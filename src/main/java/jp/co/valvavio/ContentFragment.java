/*
 * Shows the same kind of content item as a fragment: an optional title, image and HTML body taken
 * from its arguments bundle instead of an intent. onCreateView inflates the layout and keeps it in
 * the view field. onViewCreated, which runs after it, reads the arguments, sets up the image
 * loader and then calls createView to add the parts into that layout. Without arguments the three
 * texts stay empty and nothing is added.
 */
package jp.co.valvavio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import jp.co.valvavio.util.OriginalUtil;

public class ContentFragment extends Fragment {
	private View view = null;
	/**
	 * Only title is read with an empty default, so image and content can become null when their
	 * keys are absent, hence the null checks in createView.
	 */
	private String title = "";
	private String image = "";
	private String content = "";
	private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private String imageUrl;
    private ImageView imageView;
    private Bitmap bmpImage;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
			//レイアウトを設定
			view = inflater.inflate(R.layout.fragment_content, container, false);
			// Kept in the field because createView finds mainLayout through it.
			return view;
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			
			//引数取得
			if (getArguments() != null) {
				title = getArguments().getString("title", "");
				image = getArguments().getString("image");
				content = getArguments().getString("content");
			}
	        
			// UniversalImageLoader
			imageLoader = ImageLoader.getInstance();
			// Disk cache, two-byte RGB_565 pixels, and the bundled noimage shown when a load
			// fails.
			options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.showImageOnFail(R.raw.noimage)
					.build();
			imageUrl = getResources().getString(R.string.url_getdata_image);

			//画面生成
			createView();
		}
		
		//画面生成
		private void createView() {

			//画像サイズ決定のための取得
			WindowManager wm = (WindowManager)this.getActivity().getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			Point p = new Point();
			OriginalUtil.overrideGetSize(disp, p);
			// The shorter screen side caps the image width, e.g. 1080 on a 1920x1080 screen.
			int wWidth = (p.x < p.y) ? p.x : p.y;
			int wHeight = (p.x < p.y) ? p.y : p.x;
			DisplayMetrics metrics = new DisplayMetrics();
			disp.getMetrics(metrics);
			@SuppressWarnings("unused")
			int dpi = metrics.densityDpi;

			//LinearLayet取得
			LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// A 10 dp bottom margin in pixels, e.g. 20 px at density 2.0.
			lp.setMargins(0, 0, 0, (int)(10 * metrics.density));

			//タイトルをtextVieにセット
			if (title.length() > 0) {
				// title cannot be null here because it starts empty and is read with an empty
				// default.
				TextView tv = new TextView(this.getActivity());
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
		       	imageView = new ImageView(getActivity());
		       	imageView.setMaxWidth(wWidth);
		       	imageView.setAdjustViewBounds(true);
		        // Names not starting with http, e.g. "a.jpg", are appended to the base prefix from
		        // resources.
		        String url = (image.startsWith("http")) ? image : imageUrl + image ;
		        imageLoader.displayImage(url, imageView, options);
		       	mainLayout.addView(imageView, lpImg);
		    }
		        
		    //コンテンツをtextViewにセット
		    if (content != null && content.length() > 0) {
		       	TextView tv = new TextView(getActivity());
		       	tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		       	// The body is parsed as HTML; the title above is set as plain text.
		       	tv.setText(Html.fromHtml(content));
		       	mainLayout.addView(tv, lp);
		    }

		}
}
