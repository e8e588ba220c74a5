/*
 * Builds a full-screen, title-less dialog with a transparent window background from a notification
 * passed in the fragment arguments. It shows the notification content, an optional thumbnail
 * loaded through Universal Image Loader and a formatted delivery date. The confirm button starts
 * MainActivity with the notification's type, id and free-page id. Both buttons dismiss the dialog
 * and finish the hosting activity as well, so closing the dialog also leaves that activity.
 */
package jp.co.valvavio;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import jp.co.valvavio.tab3d.MainActivity;

/**
 * 通知ダイアログ
 *
 */
public class NotificationDialogFragment extends DialogFragment {
	
	/** ID */
    private int id;
    /** 通知種別 */
    private String type;
    /** タイトル */
    private String title;
    /** 内容 */
    private String content;
    /** フリーページID */
    private int freePageId;
    /** サムネイル画像URL */
    private String thumbnail;
    /** 配信日 */
    private String publishdate;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	ImageLoader imageLoader = ImageLoader.getInstance();
		// RGB_565 stores no alpha and uses half the memory of ARGB_8888. Images are cached on
		// disk, and R.raw.nothumbnail is shown if loading fails.
		DisplayImageOptions options_thumbnail = new DisplayImageOptions.Builder().cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).showImageOnFail(R.raw.nothumbnail).build();

    	// Each missing key falls back to 0 or an empty string; with no arguments at all, the
    	// fields keep their earlier values.
    	if (getArguments() != null) {
    		id = getArguments().getInt("id", 0);
        	type = getArguments().getString("type", "");
        	title = getArguments().getString("title", "");
        	content = getArguments().getString("content", "");
        	freePageId = getArguments().getInt("freePageId", 0);
        	thumbnail = getArguments().getString("thumbnail", "");
        	publishdate = getArguments().getString("publishdate", "");
        }
        
        Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView, so this step has to come first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_notification);
        // A transparent window background lets only the shapes drawn by dialog_notification show
        // around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 本文
        TextView textTitle = (TextView)dialog.findViewById(R.id.textTitle);
        textTitle.setText(content);

        // サムネイル画像
        if (thumbnail.length() > 0) {
        	// An empty thumbnail URL hides the image view entirely. Otherwise the image loads
        	// asynchronously into the view, with the on-fail image and disk caching set above.
        	imageLoader.displayImage(thumbnail, (ImageView)dialog.findViewById(R.id.thumbnail), options_thumbnail);
            dialog.findViewById(R.id.thumbnail).setVisibility(View.VISIBLE);
        } else {
        	dialog.findViewById(R.id.thumbnail).setVisibility(View.GONE);
        }

        // 通知配信日
        String displayDate = publishdate.substring(0,4)+"年"+publishdate.substring(5,7)+"月"+publishdate.substring(8,10)+"日"+publishdate.substring(10,16);
        // displayDate expects publishdate in a yyyy-MM-dd hh:mm layout with at least 16
        // characters. Characters 0-4, 5-7 and 8-10 become the year, month and day, each followed
        // by the characters 年, 月 and 日. Characters 10-16 are appended unchanged, which carries
        // over the separator and the time: "YYYY-MM-DD hh:mm" becomes "YYYY年MM月DD日 hh:mm".
        TextView startDate = (TextView)dialog.findViewById(R.id.startDate);
        startDate.setText(getString(R.string.label_dialog_start_date,displayDate));

        // 決定ボタン
        dialog.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),MainActivity.class);
				// The notification type is used as the name of a boolean extra set to true, rather
				// than as the value of a fixed key.
				intent.putExtra(type, true);
				intent.putExtra("id", id);
				intent.putExtra("freePageId", freePageId);
				startActivity(intent);
				dismiss();
				// Finishing the host activity after dismissing means the dialog does not leave an
				// empty activity behind.
				getActivity().finish();
			}
		});

        // 閉じるボタン
        dialog.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ダイアログを閉じる
				dismiss();
				getActivity().finish();
			}
		});
        
        return dialog;
    }
}
