/*
 * Shows the camera screen: it reads the swipe sound setting and the frames in sort order from the
 * database, pages through the frames in a ViewPager2 with one position dot per frame, and opens
 * SnapActivity to take a photo once camera and storage permissions are granted. The camera result
 * stores the photo path as the "snapFile" preference. That preference is read when the view is
 * built and decides whether the frame area or the tap hint is shown. The page callback, the dots
 * and the swipe sound share currentPosition and soundId through updatePosition. The SoundPool is
 * made in onViewCreated and released in onDestroyView.
 */
package jp.co.valvavio.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;

import jp.co.valvavio.R;
import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_camera;
import jp.co.valvavio.db.D_setting;
import jp.co.valvavio.tab3d.MainActivity;

/**
 * カメラ画面
 */
public class CameraFrameFragment extends Fragment{

    /**
     * Frame rows in sort order; pager page i and dot i both stand for d_camera[i].
     */
    private D_camera[] d_camera;//フレーム
    private SharedPreferences sp;
    private FrameSelectFragmentAdapter frameSelectAdapter;
    private ViewPager2 framePager;
    private LinearLayout cameraFramePosition;
    /**
     * Index of the page on screen; updatePosition paints the dot at this index red. It starts at
     * 0, matching the pager's first page.
     */
    private int currentPosition = 0;
    private final int ID_FRAME_DOT_DEFAULT = R.drawable.dot_lightgray;
    private final int ID_FRAME_DOT_CURRENT = R.drawable.dot_red;
    private SoundPool sound;
    /**
     * Sound id from SoundPool.load, or -1 when no swipe sound file is available; updatePosition
     * plays nothing for -1.
     */
    private int soundId;
    /**
     * Rows of the setting titled sound_swipe with a non-empty value; only the first row's value is
     * used, as a file name under the cache directory.
     */
    private D_setting[] d_setting;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cameraframe, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The preferences are fetched only inside this branch, and the snapFile check below reads
        // sp, so the fragment expects arguments to be set.
        if (getArguments() != null) {
            String url = getArguments().getString("url");
            sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        //データベースを開く
        DBHelper dbHelper = new DBHelper(getActivity());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Both reads share one transaction that is ended without being marked successful, which
        // rolls it back; as only selects run, no data is lost.
        db.beginTransaction();

        //レコードを取得
        d_setting = new D_setting().getFromDb(db, "select * from setting where `title`='sound_swipe' and length(`value`)>0");
        //レコードを取得
        d_camera = new D_camera().getFromDb(db, "select * from camera order by `sort`");

        db.endTransaction();
        db.close();

        // A non-empty snapFile means a photo from SnapActivity was saved earlier. This check runs
        // only while the view is built, so a photo taken now shows the frame area the next time
        // the view is created.
        if (sp.getString("snapFile", "").length() > 0){
            //タップ出来るようにする
            ((RelativeLayout)view.findViewById(R.id.cameraFrame)).setVisibility(View.VISIBLE);
            //タップコメントを非表示
            ((TextView)view.findViewById(R.id.commentCameraSnap)).setVisibility(View.GONE);
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.comment_cameraframe_select)
                    .setInverseBackgroundForced(true)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}})
                    .show();
        }else{
            //タップ出来ないようにする
            ((RelativeLayout)view.findViewById(R.id.cameraFrame)).setVisibility(View.GONE);
            //タップコメントを表示
            ((TextView)view.findViewById(R.id.commentCameraSnap)).setVisibility(View.VISIBLE);
        }

        // The adapter gets the same array as the dots, so pager positions and dot indexes line up.
        frameSelectAdapter = new FrameSelectFragmentAdapter(getActivity(), d_camera);
        framePager = view.findViewById(R.id.viewPagerFrame);
        framePager.setAdapter(frameSelectAdapter);
        framePager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                //現在表示ページを記憶
                currentPosition = position;
                // Passing true plays the swipe sound, when one is loaded, on a page change; the
                // call made right after the dots are first added passes false.
                updatePosition(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
        //サウンド設定
        sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // The sound loads only when a sound_swipe row exists and its file is in the cache
        // directory; otherwise soundId is -1 and swipes stay silent.
        if (d_setting.length>0 && new File(getActivity().getCacheDir(), d_setting[0].getValue()).exists()){
            soundId = sound.load(new File(getActivity().getCacheDir(), d_setting[0].getValue()).getAbsolutePath(), 0);
        }else{
            soundId = -1;
        }

        //ポジション
        cameraFramePosition = view.findViewById(R.id.cameraFramePosition);
        //現在データ分ドットを追加
        for (int i=0; i<d_camera.length; i++){
            //ドット
            getLayoutInflater().inflate(R.layout.fragment_cameraframe_position, cameraFramePosition);
        }
        //現在データに色を
        updatePosition(false);

        // The host activity is cast to MainActivity, so this fragment must be hosted there.
        Button btnGallery = view.findViewById(R.id.btnGallery);
        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).callGalleryActivity();
            }
        });

        Button btnCamera = view.findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both CAMERA and WRITE_EXTERNAL_STORAGE must already be granted to open the
                // camera directly; missing either one goes to the request path.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    //カメラ起動
                    Intent intent = new Intent(getActivity(), SnapActivity.class);
                    // The photo path comes back through cameraActivityResultLauncher, which stores
                    // it.
                    cameraActivityResultLauncher.launch(intent);
                } else {
                    // When a rationale is due, the explanation dialog appears first and its OK
                    // button makes the request.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                            shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getActivity().getString(R.string.dialog_message_permission))
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissionLauncher.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}))
                                .create()
                                .show();
                    }else{
                        // Without a rationale the system request is made at once; its outcome
                        // arrives in requestPermissionLauncher.
                        requestPermissionLauncher.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    }
                }
            }
        });
    }

    /**
     * Registered in a field initializer, so registration happens when the fragment is constructed,
     * before it is created, as registerForActivityResult requires. On RESULT_OK it reads the
     * "file" extra and saves it as snapFile; any other result code changes nothing.
     */
    private final ActivityResultLauncher<Intent> cameraActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode()==Activity.RESULT_OK){
                    Bundle extras = result.getData().getExtras();
                    if (extras != null) {
                        String file = extras.getString("file");
                        // An empty path or a file that does not exist leaves the previous snapFile
                        // in place. commit writes the preference synchronously before returning.
                        if (file.length() != 0 && new File(file).exists()) {
                            Log.d("CameraFrameFragment", file + " " + new File(file).exists());
                            //カメラ情報を保存
                            sp.edit().putString("snapFile", file).commit();
                        }
                    }
                }
            }
    );

    /**
     * When both permissions are granted the camera opens at once; on a denial the same
     * explanation dialog appears.
     */
    private final ActivityResultLauncher<String[]> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), results -> {
        // One refused permission out of the two is enough to show the dialog instead of the
        // camera.
        if (!results.containsValue(false)){
            //カメラ起動
            Intent intent = new Intent(getActivity(), SnapActivity.class);
            cameraActivityResultLauncher.launch(intent);
        }else{
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.dialog_message_permission))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    });

    @Override
    public void onDestroyView() {
        // The pool is made with each view, so it is released with it.
        sound.release();
        super.onDestroyView();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }


    /**
     * Optionally plays the swipe sound, then repaints every dot: the one at currentPosition red,
     * all others light gray. For example, with three frames and currentPosition 1 the dots read
     * gray, red, gray. The play call uses full left and right volume, priority 0, no loop and
     * normal rate.
     */
    private void updatePosition(boolean isPlaySound){
        if (isPlaySound && soundId !=-1)
            sound.play(soundId, 1, 1, 0, 0, 1);

        // The dot count equals d_camera.length, since one dot layout was inflated per frame; each
        // child is expected to be an ImageView.
        for (int i=0; i<cameraFramePosition.getChildCount(); i++){
            ImageView imageView = (ImageView)cameraFramePosition.getChildAt(i);
            if (i==currentPosition){
                //現在表示ページが赤ドット
                imageView.setImageResource(ID_FRAME_DOT_CURRENT);
            }else{
                //それ以外は淡色ドット
                imageView.setImageResource(ID_FRAME_DOT_DEFAULT);
            }
        }
    }

}
