package jp.co.valvavio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import jp.co.valvavio.util.CustomLinkMovementMethod;
import jp.co.valvavio.util.OriginalUtil;

public class QRCodeFragment extends Fragment {
	private View view = null;
	private SharedPreferences sp;
	/**
	 * Both launchers are registered as field initializers because the Activity Result API requires
	 * registration before the fragment is started. The saved result is displayed only when
	 * createView runs again; nothing here refreshes the current view.
	 */
	private final ActivityResultLauncher<Intent> qrCodeReaderActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
            	String qrCodeReaderResult = intent.getStringExtra("result");
        		// commit writes synchronously, so the value is already stored when the fragment's
        		// view is next created.
        		sp.edit().putString("qrCodeReaderResult", qrCodeReaderResult).commit();
            }
        }
    });
	/**
	 * Granted leads straight to the reader; denied shows the permission message with only an OK
	 * button, which does not ask again.
	 */
	private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),isGranted->{
	    if (isGranted) {
	    	// 許可された
	    	Intent intent = new Intent(getActivity(),QRCodeReaderActivity.class);
			qrCodeReaderActivityResultLauncher.launch(intent);
	    } else {
	        // 許可されなかった
	    	new AlertDialog.Builder(getActivity())
        		.setMessage(getString(R.string.dialog_message_permission))
        		.setPositiveButton(android.R.string.ok,null)
        		.create().show();
	    }
	});
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_qr_reader,parent,false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view,Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);

		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		createView();
	}

	private void createView() {
        // 画面幅取得
		Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point p = new Point();
        OriginalUtil.overrideGetSize(display,p);
        // The shorter side is taken as the width and the longer as the height, whatever the
        // current orientation.
        int screenWidth = (p.x < p.y ? p.x:p.y);		// 画面幅
        int screenHeight = (p.x < p.y ? p.y:p.x);		// 画面縦幅

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int densityDpi = metrics.densityDpi;
        
		// An empty default means that when nothing has been scanned yet, the no-result branch
		// below is taken.
		String qrCodeReaderResult = sp.getString("qrCodeReaderResult", "");
		// QRコード読み取り結果
        TextView resultComment = (TextView)view.findViewById(R.id.resultComment);		// READ RESULTのコメント表示/非表示
		TextView resultView = (TextView)view.findViewById(R.id.resultView);
		resultView.setMovementMethod(CustomLinkMovementMethod.getInstance(getActivity()));		// リンクタップ時の挙動変更
		resultView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		if (qrCodeReaderResult.startsWith("http://") || qrCodeReaderResult.startsWith("https://")) {
			resultView.setBackgroundResource(R.drawable.background_rounded_rectangle_white);
			// htmlEncode escapes quotes, angle brackets and ampersands, so the scanned text stays
			// inside the href attribute and shows literally as the link text when Html.fromHtml
			// parses the markup.
			String escapedResult = TextUtils.htmlEncode(qrCodeReaderResult);
			resultView.setText(Html.fromHtml("<a href=\""+escapedResult+"\">"+escapedResult+"</a>"));
			resultComment.setVisibility(View.VISIBLE);		// READ RESULTのコメント表示/非表示
		} else {
			resultView.setBackgroundResource(R.drawable.background_rounded_rectangle_gray);
			resultView.setText(getString(R.string.comment_qr_reader_noresult));
			resultComment.setVisibility(View.INVISIBLE);		// READ RESULTのコメント表示/非表示
		}
			
		// QR読み取りボタン
		TextView qrReader = (TextView)view.findViewById(R.id.qrReader);
		qrReader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// There are three paths: permission already granted opens the reader, a rationale
				// case shows the message and requests on OK, and otherwise the permission is
				// requested at once.
				if (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					// ユーザーが重ねて許可を求められたくない場合を考慮する
					if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
						new AlertDialog.Builder(getActivity())
		        		.setMessage(getActivity().getString(R.string.dialog_message_permission))
		        		.setPositiveButton(android.R.string.ok,(dialog,which)->requestPermissionLauncher.launch(Manifest.permission.CAMERA))
		        		.create().show();
					// 許可を求める
					} else {
						requestPermissionLauncher.launch(Manifest.permission.CAMERA);
					}
				} else {
					Intent intent = new Intent(getActivity(),QRCodeReaderActivity.class);
					qrCodeReaderActivityResultLauncher.launch(intent);
				}
			}
		});
	}
}
