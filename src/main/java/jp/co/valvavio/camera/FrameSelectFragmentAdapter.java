/*
 * Feeds the frame pager one FrameSelectFragment per D_camera entry, passing the entry under the
 * "d_camera" argument key that FrameSelectFragment reads; the page count is the array length.
 */
package jp.co.valvavio.camera;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import jp.co.valvavio.db.D_camera;

public class FrameSelectFragmentAdapter extends FragmentStateAdapter {

    private D_camera[] d_camera;//フレーム

    public FrameSelectFragmentAdapter(@NonNull FragmentActivity fragmentActivity, D_camera[] d_camera) {
        super(fragmentActivity);
        this.d_camera = d_camera;
     }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // フラグメント生成
        Fragment fragment = new FrameSelectFragment();

        // 引数設定
        Bundle bundle = new Bundle();
        // The position indexes the array directly, so it runs from 0 to getItemCount() - 1.
        bundle.putSerializable("d_camera", d_camera[position]);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getItemCount() {
        return d_camera.length;
    }

}
