/*
 * Drives a ViewPager2 of menu pages and swaps the main content area when a menu entry is chosen.
 * The constructor reads the menu rows and an optional menu sound setting from the database, then
 * prepares the sound and animation. Titles are split into pages of six, and each page is a
 * TabFragment given the full title list and its page number. setSelectedTabIndex maps the chosen
 * row's url keyword to a fragment that replaces R.id.mainLayout, persists the choice under
 * selectedMainIndex and starts menuAnim, whose listener plays the sound and trims mainLayout.
 * pageGeneration ties item ids to notifyDataSetChanged calls so that stale pages are rebuilt.
 */
package jp.co.valvavio;

import android.app.AlertDialog;
import android.content.Context;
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
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;

import jp.co.valvavio.alarm.AlarmFragment;
import jp.co.valvavio.camera.CameraFrameFragment;
import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_setting;
import jp.co.valvavio.db.D_tab_menu;
import jp.co.valvavio.shushikanri.ShushiKanriActivity;
import jp.co.valvavio.tab3d.HomeFragment;

public class TabFragmentAdapter extends FragmentStateAdapter {
    /**
     * The hosting activity, cast back to FragmentActivity for every fragment transaction and view
     * lookup.
     */
    @NonNull
    private final Context mContext;
    /**
     * The pager these pages fill; only the slide entries move it.
     */
    @NonNull
    private final ViewPager2 mViewPager;

    /**
     * Titles of the tab_menu rows in sort order; its length fixes the page count, and every
     * TabFragment gets the whole array.
     */
    private String[] pageTitle;
    /**
     * Passed unchanged to each TabFragment through its arguments.
     */
    private int tabHeight;

    /**
     * Index into d_tab_menu of the entry whose content is shown; it is -1 until the first
     * selection, so any first choice passes the same-index check.
     */
    private int selectedTabIndex = -1;
    /**
     * Page index of the latest createFragment call, read by the constructor's replacement
     * TabFragment.
     */
    private int position = 0;

    /**
     * Passed to each new HomeFragment; changing it affects only HomeFragments created afterwards.
     */
    private boolean wideInformation = true;

    /**
     * After each content switch, the view with id fragmentOutline inside the fragment just shown.
     */
    private View fragmetOutline = null;

    /**
     * Loaded from R.anim.menu_general and started on mainLayout after each switch that replaces
     * content.
     */
    private Animation menuAnim;
    /**
     * Id of the loaded menu sound, or -1 when no sound file was found, which mutes playback.
     */
    private int soundId;
    private SoundPool sound;
    // home fragment
    private HomeFragment homeFragment;
    // news fragment
    private NewsFragment newsFragment;
    /**
     * Kept across switches so that an instance still added to the manager is reused instead of
     * recreated.
     */
    private NearbySearchFragment nearbySearchFragment;

    /**
     * Default preferences, holding selectedMainIndex plus the qrCodeReaderResult and snapFile
     * values that are cleared on a tab change.
     */
    private SharedPreferences sp;
    /**
     * Menu rows with id above 0 in sort order; each row's url keyword picks the content type in
     * setSelectedTabIndex, so every url must be non-null.
     */
    private D_tab_menu[] d_tab_menu;
    /**
     * Rows of setting titled sound_menu with a non-empty value; only the first value is used, as a
     * file name in the cache directory.
     */
    private D_setting[] d_setting;
    /** Raised by every notifyDataSetChanged: the pages then get new item ids and are built again. */
    private long pageGeneration = 0;


    /**
     * Order matters here: pageTitle must be filled before getItemCount is used in the loop, and
     * the sound must be loaded before menuAnim's listener can play it.
     */
    public TabFragmentAdapter(FragmentActivity fragmentActivity, ViewPager2 viewPager, int tabHeight) {
        super(fragmentActivity);

        mContext = fragmentActivity;
        mViewPager = viewPager;
        this.tabHeight = tabHeight;

        sp = PreferenceManager.getDefaultSharedPreferences(mContext);

        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Both reads run inside one transaction; nothing is written, and the database is closed
        // once the arrays are built.
        db.beginTransaction();
        d_setting = new D_setting().getFromDb(db, "select * from setting where `title`='sound_menu' and length(`value`)>0");
        d_tab_menu = new D_tab_menu().getFromDb(db, "select * from tab_menu where `id`>0 order by `sort`");
        pageTitle = new String[d_tab_menu.length];
        for(int i=0;i<d_tab_menu.length;i++)
            pageTitle[i] = d_tab_menu[i].getTitle();
        db.endTransaction();
        db.close();


        // createFragment is called here only for its side effect on position. When a TabFragment
        // already sits in viewPagerTab and that view exists, it is replaced by a fresh one
        // carrying the current position, so the last page index wins. Example: 14 titles give 3
        // pages, the loop runs for 0, 1 and 2, and the final replacement carries position 2.
        for(int i=0;i<getItemCount();i++) {
            Fragment f = createFragment(i);
            Log.d("TabFragmentAdapter", "+++++++++++++++++++++++++++++++++ n=" + i + " selectedTabIndex=" + selectedTabIndex);
            if (f!=null && f instanceof TabFragment) {
                FragmentManager fragmentManager = ((FragmentActivity)mContext).getSupportFragmentManager();
                if(fragmentManager.findFragmentById(R.id.viewPagerTab)!=null && ((FragmentActivity)mContext).findViewById(R.id.viewPagerTab)!=null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    TabFragment tabFragment = new TabFragment();
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("pageTitle", pageTitle);
                    bundle.putInt("tabHeight", tabHeight);
                    bundle.putInt("position", position);
                    tabFragment.setArguments(bundle);
                    transaction.replace(R.id.viewPagerTab, tabFragment);
                    // commitAllowingStateLoss lets this run even after the activity has saved its
                    // state, but the change can then be lost if that state is restored.
                    transaction.commitAllowingStateLoss();
                }
            }
        }


        // Every notifyDataSetChanged reaches onChanged and moves all pages into a new id range, as
        // set out at pageGeneration.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                pageGeneration++;
            }
        });

        //　設定音の設定
        sound = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
        // The sound is loaded only when the first sound_menu value names a file that exists in the
        // cache directory; otherwise soundId stays -1 and the animation runs silently. With one
        // stream in the pool, at most one sound plays at a time.
        if(d_setting.length>0 && new File(mContext.getCacheDir(), d_setting[0].getValue()).exists()) soundId = sound.load(new File(mContext.getCacheDir(), d_setting[0].getValue()).getAbsolutePath(), 0);
        else soundId = -1;
        // アニメーション


        menuAnim = AnimationUtils.loadAnimation(mContext, R.anim.menu_general);
        menuAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Volume 1 on both channels, no loop and rate 1: the sound plays once at normal
                // speed each time a switch animation starts.
                if(soundId!=-1) sound.play(soundId, 1, 1, 0, 0, 1);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout mainLayout = ((RelativeLayout) ((FragmentActivity)mContext).findViewById(R.id.mainLayout));
                // When the animation ends, the child at index 0 (the first one added) is removed,
                // but only if mainLayout holds more than one child, so the last-added child is
                // kept.
                if(mainLayout.getChildCount()>1) mainLayout.removeViewAt(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Log.d("TabFragmentAdapter", ">>>>>>>>>>>>> position="+position+" selectedTabIndex="+selectedTabIndex);
        // Records the requested page; the constructor loop reads this value.
        this.position = position;
        // Every page is a new TabFragment holding the full title list and its page number; the
        // result is never null.
        Fragment fragment = new TabFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray("pageTitle", pageTitle);
        bundle.putInt("tabHeight", tabHeight);
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getItemCount() {
        // Pages of six titles, rounded up: 12 titles give 2 pages, 13 give 3 and 0 give 0.
        return pageTitle.length/6 + (pageTitle.length%6==0 ? 0 : 1);
    }

    @Override
    public long getItemId(int position) {
        // Example: generation 2 and page 3 give id 203. The encoding stays unique only while the
        // page count is below 100.
        return pageGeneration * 100 + position;
    }

    @Override
    public boolean containsItem(long itemId) {
        // Decodes getItemId. Id 203 is kept only while pageGeneration is 2 and page 3 is below the
        // page count; after the next change the generation is 3, the check fails, and ViewPager2
        // drops the old fragment.
        return itemId / 100 == pageGeneration && itemId % 100 < getItemCount();
    }

    public int getSelectedTabIndex() {
        return selectedTabIndex;
    }

    public void setSelectedTabIndex(int newIndex) {
        // Switches without a news page index; -1 reaches the NEWS branch as its index argument.
        setSelectedTabIndex(newIndex, -1);
    }
    /**
     * newIndex must be a valid index into d_tab_menu. Each branch that shows content adds a
     * back-stack replace of mainLayout tagged with the index as text. It then runs
     * executePendingTransactions so the new fragment's view exists before fragmentOutline is
     * looked up, and falls through to the animation. Branches that return early skip the
     * animation.
     */
    public void setSelectedTabIndex(int newIndex, int pageIndex) {
        int beforeIndex = selectedTabIndex;
        // The check compares against the stored index, not the field, so the QR result and
        // snapshot file are cleared whenever the persisted tab changes.
        if(sp.getInt("selectedMainIndex", 0)!=newIndex) {
            // 違うタブを選択した場合、QR読み取り結果を削除する
            sp.edit().putString("qrCodeReaderResult", "").commit();
            sp.edit().putString("snapFile", "").commit();
        }
        // The index is persisted before the same-index check, so reselecting the shown tab still
        // rewrites it.
        sp.edit().putInt("selectedMainIndex", newIndex).commit();
        // Selecting the shown entry again does nothing more, so the same content is not stacked
        // twice.
        if(selectedTabIndex==newIndex)
            return;
        selectedTabIndex = newIndex;
        FragmentManager fm = ((FragmentActivity)mContext).getSupportFragmentManager();
        Bundle bundle = new Bundle();

        // For HOME, the url HOME and the current wideInformation flag are passed, and the fragment
        // is kept in homeFragment.
        if(d_tab_menu[selectedTabIndex].getUrl().equals("HOME")) {
            bundle.putString("url", "HOME");
            bundle.putBoolean("wideInformation", wideInformation);
            homeFragment = new HomeFragment();
            homeFragment.setArguments(bundle);
            ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.mainLayout, homeFragment, ""+selectedTabIndex).commit();
            fm.executePendingTransactions();
            fragmetOutline = homeFragment.getView().findViewById(R.id.fragmentOutline);
        } else if(d_tab_menu[selectedTabIndex].getUrl().equals("NEWS")) {
            // news fragment
            bundle.putInt("index", pageIndex);
            // The instance is kept so that updateIfNewsSelected can refresh its list; index is
            // pageIndex, which is -1 from the one-argument overload.
            newsFragment = new NewsFragment();
            newsFragment.setArguments(bundle);
            ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.mainLayout, newsFragment, ""+selectedTabIndex).commit();
            fm.executePendingTransactions();
            fragmetOutline = newsFragment.getView().findViewById(R.id.fragmentOutline);
        } else if(d_tab_menu[selectedTabIndex].getUrl().equals("SEARCH_BRANCH")) {
            // search branch fragment
            SearchBranchFragment fragment = new SearchBranchFragment();
            fragment.setArguments(bundle);
            ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.mainLayout, fragment, ""+selectedTabIndex).commit();
            fm.executePendingTransactions();
            fragmetOutline = fragment.getView().findViewById(R.id.fragmentOutline);
        } else if(d_tab_menu[selectedTabIndex].getUrl().equals("SEARCH_MACHINE")) {
            // search machine fragment
            SearchMachineFragment fragment = new SearchMachineFragment();
            fragment.setArguments(bundle);
            ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.mainLayout, fragment, ""+selectedTabIndex).commit();
            fm.executePendingTransactions();
            fragmetOutline = fragment.getView().findViewById(R.id.fragmentOutline);
        } else if(d_tab_menu[selectedTabIndex].getUrl().equals("NEAR_BY")) {
            Log.d("=====", "NearbySearchFragment is not null and not detached==================");
            // A new NearbySearchFragment is made only when none exists or the kept one is no
            // longer added; this branch passes no arguments.
            if(nearbySearchFragment==null || !nearbySearchFragment.isAdded())
                nearbySearchFragment = new NearbySearchFragment();
            ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.mainLayout, nearbySearchFragment, ""+selectedTabIndex).commit();
            fm.executePendingTransactions();
            fragmetOutline = nearbySearchFragment.getView().findViewById(R.id.fragmentOutline);
        } else if(d_tab_menu[selectedTabIndex].getUrl().equals("MY_PAGE")) {
            // my page fragment
            MyPageFragment fragment = new MyPageFragment();
            fragment.setArguments(bundle);
            ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.mainLayout, fragment, ""+selectedTabIndex).commit();
            fm.executePendingTransactions();
            fragmetOutline = fragment.getView().findViewById(R.id.fragmentOutline);
        } else if(d_tab_menu[selectedTabIndex].getUrl().equals("CAMERA")) {
            // camera
            boolean cameraUsed = true;
            // By this point, selectedTabIndex and the stored index already hold newIndex; the
            // dialog path puts both back to the tab still shown.
            if(!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                cameraUsed = false;
            }
            // Without a camera, only the dialog appears; nothing is replaced and the animation
            // does not run.
            if(!cameraUsed) {
                new AlertDialog.Builder(mContext)
                        .setMessage(R.string.dialog_message_not_used)
                        .setInverseBackgroundForced(true)
                        .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                selectedTabIndex = beforeIndex;
                sp.edit().putInt("selectedMainIndex", beforeIndex).commit();
                return;
            }

            CameraFrameFragment fragment = new CameraFrameFragment();
            fragment.setArguments(bundle);
            ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.mainLayout, fragment, ""+selectedTabIndex).commit();
            fm.executePendingTransactions();
            fragmetOutline = fragment.getView().findViewById(R.id.fragmentOutline);
        } else if(d_tab_menu[selectedTabIndex].getUrl().equals("ALARM")) {
            // alarm
            AlarmFragment fragment = new AlarmFragment();
            fragment.setArguments(bundle);
            ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.mainLayout, fragment, ""+selectedTabIndex).commit();
            fm.executePendingTransactions();
            fragmetOutline = fragment.getView().findViewById(R.id.fragmentOutline);
        }else if(d_tab_menu[selectedTabIndex].getUrl().equals("MENU_SLIDE_LEFT")) {
            // メニュースライド
            // 前のページへ移動
            selectedTabIndex = beforeIndex;
            // The slide entries only move the pager, so the shown content and its index stay as
            // they were. Left stops at page 0.
            sp.edit().putInt("selectedMainIndex", beforeIndex).commit();
            if(mViewPager.getCurrentItem()>0)
                mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1);
            return;
        }else if(d_tab_menu[selectedTabIndex].getUrl().equals("MENU_SLIDE_RIGHT")) {
            // メニュースライド
            // 次のページへ移動
            selectedTabIndex = beforeIndex;
            sp.edit().putInt("selectedMainIndex", beforeIndex).commit();
            // Moves right while the next page is at most d_tab_menu.length/6. With 14 entries (3
            // pages), page 1 goes to 2, and page 2 stays because 3 is above 2.
            if(mViewPager.getCurrentItem()+1<=d_tab_menu.length/6)
                mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1);
            return;
        } else if(d_tab_menu[selectedTabIndex].getUrl().equals("QR_READER")) {
            // QR reader
            if(!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || !mContext.getPackageManager().hasSystemFeature("android.hardware.camera.autofocus")) {
                // QR reading needs both a camera and autofocus; without either, the dialog appears
                // and the previous tab is restored, as in the camera branch.
                new AlertDialog.Builder(mContext)
                        .setMessage(R.string.dialog_message_not_used)
                        .setInverseBackgroundForced(true)
                        .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                selectedTabIndex = beforeIndex;
                sp.edit().putInt("selectedMainIndex", beforeIndex).commit();
                return;
            }
            QRCodeFragment fragment = new QRCodeFragment();
            fragment.setArguments(bundle);
            ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.mainLayout, fragment, ""+selectedTabIndex).commit();
            fm.executePendingTransactions();
            fragmetOutline = fragment.getView().findViewById(R.id.fragmentOutline);
        } else if(d_tab_menu[selectedTabIndex].getUrl().equals("GPS_PUSH")) {
            // This entry always shows the dialog and returns without switching content, so the
            // tab still shown stays selected.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_message_not_used)
                    .setInverseBackgroundForced(true)
                    .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            selectedTabIndex = beforeIndex;
            sp.edit().putInt("selectedMainIndex", beforeIndex).commit();
            return;
        } else if(d_tab_menu[selectedTabIndex].getUrl().equals("STUFF_VOTE")) {
            // スタッフの推しメン
            bundle.putString("url", mContext.getResources().getString(R.string.url_stuff_vote)+"?db="+mContext.getResources().getString(R.string.app_id));
            // The page url is a resource url with the app id appended as the db query parameter;
            // NICONANA builds its url the same way.
            WebFragment fragment = new WebFragment();
            fragment.setArguments(bundle);
            ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.mainLayout, fragment, ""+selectedTabIndex).commit();
            fm.executePendingTransactions();
            fragmetOutline = fragment.getView().findViewById(R.id.fragmentOutline);
        } else if(d_tab_menu[selectedTabIndex].getUrl().equals("NICONANA")) {
            // 生放送
            bundle.putString("url", mContext.getResources().getString(R.string.url_niconana)+"?db="+mContext.getResources().getString(R.string.app_id));
            WebFragment fragment = new WebFragment();
            fragment.setArguments(bundle);
            ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.mainLayout, fragment, ""+selectedTabIndex).commit();
            fm.executePendingTransactions();
            fragmetOutline = fragment.getView().findViewById(R.id.fragmentOutline);
        } else if(d_tab_menu[selectedTabIndex].getUrl().equals("BALANCE_TABLE")) {
            // 収支管理
            int n=0;
            // Stores the index of the first HOME row, so the persisted selection points at home
            // while ShushiKanriActivity is in front; with no HOME row it stays newIndex. The field
            // keeps the BALANCE_TABLE index, and no fragment is replaced.
            for(n=0;n<d_tab_menu.length;n++) {
                if(d_tab_menu[n].getUrl().equals("HOME")) {
                    sp.edit().putInt("selectedMainIndex", n).commit();
                    break;
                }
            }
            Intent intent = new Intent(mContext, ShushiKanriActivity.class);
            mContext.startActivity(intent);
            return;
        } else if(d_tab_menu[selectedTabIndex].getUrl().equals("BOOKMARK")) {
            // マイライン
            BookmarkFragment fragment = new BookmarkFragment();
            fragment.setArguments(bundle);
            ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.mainLayout, fragment, ""+selectedTabIndex).commit();
            fm.executePendingTransactions();
            fragmetOutline = fragment.getView().findViewById(R.id.fragmentOutline);
        } else if(d_tab_menu[selectedTabIndex].getUrl().length()>0) {
            // WEBViewを表示する
            bundle.putString("url", d_tab_menu[selectedTabIndex].getUrl());
            // Any other non-empty url is loaded as a web address in a WebFragment.
            WebFragment fragment = new WebFragment();
            fragment.setArguments(bundle);
            ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.mainLayout, fragment, ""+selectedTabIndex).commit();
            fm.executePendingTransactions();
            fragmetOutline = fragment.getView().findViewById(R.id.fragmentOutline);
        } else {

            //　コンテンツを表示する
            bundle.putString("title", d_tab_menu[selectedTabIndex].getTitle());
            // Rows with an empty url show their own title, image and text in a ContentFragment.
            bundle.putString("image", d_tab_menu[selectedTabIndex].getImage());
            bundle.putString("content", d_tab_menu[selectedTabIndex].getText());
            ContentFragment fragment = new ContentFragment();
            fragment.setArguments(bundle);
            ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.mainLayout, fragment, ""+selectedTabIndex).commit();
            fm.executePendingTransactions();
            fragmetOutline = fragment.getView().findViewById(R.id.fragmentOutline);
        }

        // アニメーション
        ((FragmentActivity)mContext).findViewById(R.id.mainLayout).startAnimation(menuAnim);
    }

    public void setWideInformation(boolean wideInformation) {
        // Read only when a HOME entry is next selected; a HomeFragment already shown keeps the
        // value it was created with.
        this.wideInformation = wideInformation;
    }

    public void updateIfNewsSelected() {
        // selectedTabIndex starts at -1, so this needs an earlier selection or the array lookup
        // throws. Only a selected NEWS entry with a kept NewsFragment gets its list refreshed.
        if(d_tab_menu[selectedTabIndex].getUrl().equals("NEWS") && newsFragment!=null)
            newsFragment.showList();
    }
}
