/*
 * One page of the frame pager: it downloads the frame image named by its D_camera argument and
 * scales it to the container height. When tapped, it draws the stored snap photo under the frame,
 * writes the result over the snap file as JPEG and adds a copy to MediaStore. The ImageView is
 * built in a one-shot global layout listener, because the container height is known only after
 * layout. bmpImage, set by the loader callback, is shared by the tap handler and goseiSnap; until
 * it is set a tap only highlights. Compositing subsamples the photo to about screen width, fits
 * and centres it inside the frame keeping its aspect ratio, then draws the frame on top.
 */
package jp.co.valvavio.camera;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.valvavio.R;
import jp.co.valvavio.db.D_camera;
import jp.co.valvavio.util.OriginalUtil;

public class FrameSelectFragment extends Fragment {

    private SharedPreferences sp;
    private D_camera d_camera;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * Frame bitmap delivered by the image loader; its size sets the size of the composite.
     */
    private Bitmap bmpImage = null;
    private String baseUrl;
    /**
     * Filled in onViewCreated; goseiSnap reads widthPixels from it to choose the subsample factor.
     */
    private DisplayMetrics dispMetrics;
    private RelativeLayout cameraFrameLayout;
    private ImageView imageView;
    private Bitmap cameraBmp = null;
    /**
     * Composite target, sized like the frame; freed after it is written to the file.
     */
    private Bitmap offBitmap = null;
    private Bitmap overlayBmp = null;

    /**
     * Guard that lets the layout listener build the ImageView just once.
     */
    private boolean firstDraw = true;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cameraframe_select, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageLoader = ImageLoader.getInstance();

        // Frames are cached on disk and decoded as ARGB_8888, which keeps an alpha channel, so
        // transparent parts of a frame let the photo show through when the frame is drawn on top.
        // A failed load shows the noimage resource instead.
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .showImageOnFail(R.raw.noimage)
                .build();

        // The image URL is this base plus D_camera.getImage(), joined with no separator.
        baseUrl = getResources().getString(R.string.url_getdata_base);
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //カメラを取り出す
        d_camera = (D_camera)getArguments().getSerializable("d_camera");

        //画面サイズを取得
        Display disp = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        //端末の画面サイズ
        Point dispSize = new Point();
        OriginalUtil.overrideGetSize(disp, dispSize);
        int dispSizeW;
        int dispSizeH;
        if (dispSize.x < dispSize.y){
            dispSizeW = dispSize.x;
        }else{
            dispSizeH = dispSize.y;
        }

        // widthPixels from these metrics is read later in goseiSnap.
        dispMetrics = new DisplayMetrics();
        disp.getMetrics(dispMetrics);
        int densityDpi = dispMetrics.densityDpi;

        cameraFrameLayout = view.findViewById(R.id.cameraFrameLayout);
        firstDraw = true;
        // A global layout listener fires on every layout pass; firstDraw makes the body run once,
        // after the container first has a measured height.
        cameraFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!firstDraw) {
                            return;
                        }
                        firstDraw = false; //コレ以降onGlobalLayoutを処理しない
                        //レイアウトサイズを取得
                        int frameLayoutHeight = cameraFrameLayout.getHeight();

                        imageView = new ImageView(getActivity());
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                        // When the frame arrives, its view is resized to the container height with
                        // the width scaled by the bitmap's aspect ratio. For example, height 1000
                        // and a 600 x 800 frame give a width of 1000*600/800 = 750.
                        imageLoader.displayImage(baseUrl+d_camera.getImage(), imageView, options, new SimpleImageLoadingListener(){
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                bmpImage = loadedImage;
                                //縮尺を合わせる
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(frameLayoutHeight*bmpImage.getWidth()/bmpImage.getHeight(), frameLayoutHeight);
                                lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                                imageView.setLayoutParams(lp);


                            }
                        });
                        // Added at once with wrap-content size; the loader callback later replaces
                        // these params with the scaled ones.
                        cameraFrameLayout.addView(imageView, layoutParams);

                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //選択をハイライトさせる
                                imageView.setColorFilter(0x330099FF, PorterDuff.Mode.SCREEN);

                                //合成してギャラリーに保存
                                String snapFile = sp.getString("snapFile", "");
                                // Without a stored snap, or before the frame image has loaded (or
                                // when it failed to load), a tap only highlights the frame.
                                if (snapFile.length() != 0 && bmpImage != null) {
                                    goseiSnap(snapFile);
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Adds a placeholder boolean whenever the saved bundle would otherwise be empty, so the state
     * handed back is never empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState.isEmpty()) {
            outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
        }
    }

    /**
     * Composites the photo at cameraPicLGFile under bmpImage and replaces that file with the
     * result, so the snapFile path then holds the framed picture. bmpImage must be non-null, as
     * the tap handler checks before calling.
     */
    private void goseiSnap(String cameraPicLGFile){
        //ファイルサイズを取得
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the photo's dimensions without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cameraPicLGFile, options);
        int inWidth = options.outWidth;
        int inHeight = options.outHeight;
        Log.d("FrameSelectFragment", "&&&&&&&&&&&&&&&&&&&&&&&&original " + inWidth + "," + inHeight );
        int w = dispMetrics.widthPixels;
        int h = dispMetrics.heightPixels;
        // Integer division gives the subsample factor; for a 4000-pixel-wide photo on a
        // 1080-pixel-wide screen it is 3. A photo narrower than the screen gives 0, which the
        // decoder treats like 1, so it decodes at full size.
        options.inSampleSize = inWidth/w;

        // A second bounds-only pass, with the sample size set, reports the subsampled width and
        // height used for fitting below.
        BitmapFactory.decodeFile(cameraPicLGFile, options);
        int inWidthR = options.outWidth;
        int inHeightR = options.outHeight;
        Log.d("FrameSelectFragment", "&&&&&&&&&&&&&&&&&&&&&&&&resized " + inWidthR + "," + inHeightR );
        Log.d("FrameSelectFragment", "&&&&&&&&&&&&&&&&&&&&&&&&bmpImage " + bmpImage.getWidth() + "," + bmpImage.getHeight() );

        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;

        // The canvas has the frame's size, so the saved JPEG has the frame's dimensions, and the
        // white fill shows wherever the photo does not reach.
        offBitmap = Bitmap.createBitmap(bmpImage.getWidth(), bmpImage.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(offBitmap);

        // 背景色
        canvas.drawColor(Color.WHITE);
        canvas.save();

        options.inJustDecodeBounds = false;
        // Now the pixels are decoded at the subsampled size.
        cameraBmp = BitmapFactory.decodeFile(cameraPicLGFile, options);

        // endX and endY hold the drawn width and height, not end coordinates. The photo is first
        // fitted to the frame width: a 750 x 1000 frame and a 2000 x 1500 photo give 750 x 562.
        endX = bmpImage.getWidth();
        endY = (int)(1.0*inHeightR*bmpImage.getWidth()/inWidthR);
        Log.d("FrameSelectFragment", "&&&&&&&&&&&&&&&&&&&&&&&&cameraBmp " + "0,0," + endX + "," + endY );

        // If the width fit is too tall, fit to the height instead: a 1000 x 2000 photo in a 750 x
        // 1000 frame first gives a height of 1500, so it becomes 500 x 1000.
        if (endY > bmpImage.getHeight()){
            endY = bmpImage.getHeight();
            endX = (int)(1.0*inWidthR*bmpImage.getHeight()/inHeightR);
        }
        // Leftover space is split evenly to centre the photo: 750 x 562 in 750 x 1000 starts at y
        // = 219, and 500 x 1000 starts at x = 125.
        if (bmpImage.getWidth() > endX){
            startX = (bmpImage.getWidth()- endX)/2;
        }
        if (bmpImage.getHeight() > endY){
            startY = (bmpImage.getHeight()-endY)/2;
        }
        Log.d("FrameSelectFragment", "&&&&&&&&&&&&&&&&&&&&&&&&cameraBmp " + startX + "," + startY + "," + endX + "," + endY );

        //リサイズして元画像を書き込む
        canvas.drawBitmap(cameraBmp, new Rect(0,0,inWidthR,inHeightR), new Rect(startX,startY,endX+startX,endY+startY), null);
        canvas.restore();
        // The decoded photo is freed as soon as it has been drawn, before the frame goes on top.
        if (cameraBmp !=null && !cameraBmp.isRecycled()) {
            cameraBmp.recycle();
            cameraBmp = null;
        }

        //フレームを書き込み
        canvas.drawBitmap(bmpImage, 0, 0, null);

        // The composite overwrites the snap file as JPEG at quality 90; if opening or writing
        // fails, the method returns before the MediaStore step and the toast.
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(cameraPicLGFile);
            offBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.close();
        } catch (FileNotFoundException e) {
            Log.e("GoseiSnap", e.getMessage());
            // Nothing was written, so nothing is registered or reported as saved.
            return;
        } catch (IOException e) {
            Log.e("GoseiSnap", e.getMessage());
            return;
        }
        if (offBitmap !=null && !offBitmap.isRecycled()) {
            offBitmap.recycle();
            offBitmap = null;
        }

        //ギャラリーに登録
        //MediaStore にファイルの情報を登録・更新。↑↑で作成したファイルを特定させる。
        Uri contentUri = Uri.fromFile(new File(cameraPicLGFile));
        ContentValues contentValues = new ContentValues();
        // Title and display name are both the snap file's name.
        contentValues.put("title", contentUri.getLastPathSegment());
        contentValues.put("_display_name", contentUri.getLastPathSegment() );
        // 　↓mime_type
        contentValues.put("mime_type", "image/jpeg");
        // Each call inserts a new MediaStore row, and the JPEG is copied into it.
        // ↓日付関連
        contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        contentValues.put(MediaStore.Images.ImageColumns.ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Uri stored = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        // A failure while copying is only logged, and the saved toast still shows.
        try (InputStream in = new FileInputStream(cameraPicLGFile); OutputStream out = getActivity().getContentResolver().openOutputStream(stored)) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            Log.e("GoseiSnap", e.getMessage());
        }

        //回転情報を取得
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(cameraPicLGFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int orientation = exifInterface.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);

        //メッセージ
        Toast.makeText(getActivity(), getResources().getString(R.string.comment_camera_saved), Toast.LENGTH_LONG).show();
    }
}
