/*
 * Shows the user's favourite areas and favourite branches as two lists on one screen, each
 * switchable between a normal list and a checkbox picker. Every list rebuild and every click
 * re-reads or writes the local SQLite tables favorite_area and favorite_branch through a
 * short-lived connection from DBHelper, while the full area and branch lists are read once in
 * createView. The normal lists let the user toggle notifications, delete entries and open a
 * branch's flyer, web page or details. The pickers add or remove favourites by checkbox, and
 * picking an area also adds that area's missing branches. Changes to favourite areas stamp the
 * time into shared preferences, and onPause asks the host activity to send the favourites.
 */
package jp.co.valvavio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_area;
import jp.co.valvavio.db.D_branch;
import jp.co.valvavio.db.D_favorite;
import jp.co.valvavio.db.D_flyer;
import jp.co.valvavio.tab3d.MainActivity;
import jp.co.valvavio.util.OriginalUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.math.NumberUtils;

public class MyPageFragment extends Fragment implements OnClickListener {
	/**
	 * Holds this fragment so the anonymous click handlers can pass it to
	 * startActivityFromFragment.
	 */
	private Fragment fragment;

	private View view = null;
	private Context context;
	private DBHelper db;
	private DisplayMetrics dispMetrics;
	private SharedPreferences sp;
	/**
	 * True while the area list shows the picker rather than the normal list; onClick reads it to
	 * decide which way to switch.
	 */
	private boolean areaShown = false;
	private boolean branchShown = false;
	private TextView btnShowArea;
	private TextView btnShowBranch;
	private LinearLayout favoriteAreaLayout;
	private LinearLayout favoriteBranchLayout;
	/**
	 * Read once in createView and never reloaded, so both pickers index these arrays by position
	 * for the life of the view.
	 */
	private D_area[] d_area;
	private D_branch[] d_branch;
	/**
	 * Reloaded by each list build and by several click handlers; normal-list handlers index it
	 * with the row position stored in their tag, so it must match the rows on screen.
	 */
	private D_favorite[] d_favorite_area;
	private D_favorite[] d_favorite_branch;
	/**
	 * Parallel to d_area by index; written by both pickers, so its meaning depends on which picker
	 * built it last.
	 */
	private boolean[] areaSelected;
	private boolean[] branchSelected;
	private ImageView[] btnSelectArea;		// 各エリアの□
	private ImageView[] btnSelectBranch;		// 各地区（エリアでない地区）の□
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false leaves attaching to the fragment manager; the view is kept because every
		// later lookup goes through it.
		view = inflater.inflate(R.layout.fragment_mypage, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		fragment = this;
		
		context = getActivity();
		// Each database use below opens its own connection from this helper and closes it right
		// after.
		db = new DBHelper(context);
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Must run after view is set in onCreateView, since every lookup in createView goes
		// through it.
		createView();
	}
	
	private void createView(){
		Display disp;
		Point size;
		int dispWidth = 320;
		int dispHeight = 510;
	
		// ディスプレイサイズを取得
		disp = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		size = new Point();
		OriginalUtil.overrideGetSize(disp, size);
		// Puts the shorter side in dispWidth and the longer in dispHeight whatever the rotation;
		// 1080x1920 and 1920x1080 both give width 1080 and height 1920.
		if(size.x < size.y){
			dispWidth = size.x;
		}
		else{
			dispWidth = size.y;
		}
		if(size.x < size.y){
			dispHeight = size.y;
		}
		else{
			dispHeight = size.x;
		}
		
		// Kept in a field because showBranchSelect scales the header padding by its density.
		dispMetrics = new DisplayMetrics();
		disp.getMetrics(dispMetrics);
		int dpi = dispMetrics.densityDpi;
		
		SQLiteDatabase db_ = null;
		db_ = db.getWritableDatabase();			
		// Read-only transaction: it ends without setTransactionSuccessful, which only rolls back,
		// and nothing was written.
		db_.beginTransaction();
		d_area = new D_area().getFromDb(db_, "select * from `area` order by `sort`");
		d_branch = new D_branch().getFromDb(db_, "select * from `branch` order by `area`,`id`");
		db_.endTransaction();
		db_.close();
		db_ = null;
		
		// Sized once to the full lists so a checkbox can be found later by the same index as its
		// area or branch.
		btnSelectArea = new ImageView[d_area.length];
		btnSelectBranch = new ImageView[d_branch.length];
		
		//-----------------------------------------------------------------------------------------------------
		// エリアお気に入り
		//-----------------------------------------------------------------------------------------------------
		// エリアお気に入り表示レイアウト取得
		favoriteAreaLayout = (LinearLayout)view.findViewById(R.id.favoriteAreaListLayout);
		
		// エリアお気に入りの追加ボタン
		btnShowArea = (TextView)view.findViewById(R.id.mypage_btn_show_area);
		btnShowArea.setOnClickListener(this);
		btnShowArea.setText(getActivity().getResources().getString(R.string.btn_add));
		
		// 既存登録エリアをお気に入りに表示
		showFavoriteArea();
		// Starts in normal mode; the first click on the add button switches to the picker.
		areaShown = false;
		
		//-----------------------------------------------------------------------------------------------------
		// 地区お気に入り
		//-----------------------------------------------------------------------------------------------------
		// 地区お気に入り表示レイアウト取得
		favoriteBranchLayout = (LinearLayout)view.findViewById(R.id.favoriteBranchListLayout);
		
		// 地区お気に入りの追加ボタン
		btnShowBranch = (TextView)view.findViewById(R.id.mypage_btn_show_branch);
		btnShowBranch.setOnClickListener(this);
		btnShowBranch.setText(getActivity().getResources().getString(R.string.btn_add));
		
		// 既存登録地区をお気に入りに表示
		showFavoriteBranch();
		
		//-----------------------------------------------------------------------------------------------------
		// app version and Android ID
		//-----------------------------------------------------------------------------------------------------
		PackageManager packageManager = getActivity().getPackageManager();
		// Left empty when the package lookup fails, so the label then ends in a bare " v".
		String verstr = "";
		try{
			PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
			verstr = packageInfo.versionName;
		}catch(PackageManager.NameNotFoundException e){
			verstr = "";
		}
		TextView androidid = (TextView)view.findViewById(R.id.androidid);
		// The label is the resource prefix, then the device ANDROID_ID, then " v" and the
		// versionName.
		androidid.setText(getActivity().getString(R.string.etc_android_id) + Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID) + " v" + verstr);
	}

	// エリアお気に入りを表示
	private void showFavoriteArea(){
		RelativeLayout titleLayout;
		// The header row is hidden while the picker is shown, so it is shown again on each return
		// to the normal list.
		titleLayout = (RelativeLayout)view.findViewById(R.id.areaFavoriteLabel);
		titleLayout.setVisibility(View.VISIBLE);
		
		SQLiteDatabase db_ = null;
		db_ = db.getWritableDatabase();			
		db_.beginTransaction();
		// The literal third column keeps five columns in the same order as the branch query, whose
		// third column is outer_url, so D_favorite can read both.
		d_favorite_area = new D_favorite().getFromDb(db_, "select `favorite_area`.`id`, `area`.`name`, '', `favorite_area`.`notify`, `favorite_area`.`sort` from `favorite_area` inner join `area` on `favorite_area`.`id` = `area`.`id` order by `favorite_area`.`sort`");
		db_.endTransaction();
		db_.close();
		db_ = null;
		// Each pass inflates one include_favorite row into the list and then looks up its views
		// from the root.
		for(int i = 0; i < d_favorite_area.length; i ++){
			// 1個1個テキストが追加されていくように追加
			getLayoutInflater().inflate(R.layout.include_favorite, favoriteAreaLayout);
			
			// 名前
			TextView tv = (TextView)view.findViewById(R.id.favorite_text);
			// findViewById returns the first match in the tree, and earlier rows have had their
			// ids set to 0, so this finds the row just inflated.
			tv.setText(d_favorite_area[i].getName());
			// Clearing the id is what lets the next pass find its own row; without it every lookup
			// would hit the first row.
			tv.setId(0);
			
			// トグル
			ToggleButton tb = (ToggleButton)view.findViewById(R.id.favorite_toggle);
			// Set before the listener is attached, so restoring the stored value does not trigger
			// a database write.
			tb.setChecked(d_favorite_area[i].getNotify()==1);
			tb.setId(0);
			// The row index is kept as a string tag and parsed back on click; NumberUtils.toInt
			// gives 0 if the tag cannot be parsed.
			tb.setTag("" + i);
			tb.setOnCheckedChangeListener( new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton tb, boolean isChecked) {
					int index = NumberUtils.toInt((String) tb.getTag());
					d_favorite_area[index].setNotify(isChecked?1:0);
					SQLiteDatabase db_ = null;
					db_ = db.getWritableDatabase();			
					db_.beginTransaction();
					// Updates the stored notify flag to match the toggle, 1 for on and 0 for off,
					// keyed by the favourite's id.
					db_.execSQL("update `favorite_area` set notify=" + (isChecked?1:0) + " where `id`=" + d_favorite_area[index].getId());
					// Without this call endTransaction rolls the update back.
					db_.setTransactionSuccessful();
					db_.endTransaction();
					db_.close();
					db_ = null;
					
					// お気に入りエリアの更新時刻を保存
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String currentTime = sdf.format(new Date()); 
					// commit writes the preference synchronously, so the time is stored before the
					// handler returns.
					sp.edit().putString("registeredFavoriteAreaTime", currentTime).commit();
				}
			});
			
			// 削除ボタン
 			ImageView iv = (ImageView)view.findViewById(R.id.favorite_btn_delete);
			// Cleared for the same reason as the name and toggle ids.
			iv.setId(0);
			// With only one favourite the delete button is hidden, so this button cannot empty the
			// list.
			if(d_favorite_area.length <= 1){
				iv.setVisibility(View.INVISIBLE);
			}
			else{
				iv.setTag("" + i);
				iv.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						int index = NumberUtils.toInt((String) v.getTag());
						SQLiteDatabase db_ = null;
						db_ = db.getWritableDatabase();			
						db_.beginTransaction();
						db_.execSQL("delete from `favorite_area` where `id`=" + d_favorite_area[index].getId());
						db_.setTransactionSuccessful();
						db_.endTransaction();
						db_.close();
						db_ = null;
						// All rows are dropped and rebuilt because the tags hold positions that
						// shift once a row is gone.
						favoriteAreaLayout.removeAllViewsInLayout();
						showFavoriteArea();	// もう1回呼んで表示しなおし

						// お気に入りエリアの更新時刻を保存
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String currentTime = sdf.format(new Date()); 
						sp.edit().putString("registeredFavoriteAreaTime", currentTime).commit();

					}
				});
			}
		}
	}
	
	// エリアお気に入りを選択
	private void showAreaSelect(){
		RelativeLayout titleLayout;
		titleLayout = (RelativeLayout)view.findViewById(R.id.areaFavoriteLabel);
		// Hides the list header while the picker is shown; showFavoriteArea shows it again.
		titleLayout.setVisibility(View.GONE);
		
		// Starts all false; the loop below sets each entry from the stored favourites.
		areaSelected = new boolean[d_area.length];

		SQLiteDatabase db_ = null;
		db_ = db.getWritableDatabase();			
		db_.beginTransaction();
		// Reads the favourite rows directly, without the join, since only their ids are compared
		// here.
		d_favorite_area = new D_favorite().getFromDb(db_, "select * from `favorite_area` order by `sort`");
		db_.endTransaction();
		db_.close();
		db_ = null;
		
		// p, p1 and p2 are built once and passed to every row; p1 pins the checkbox right and p2
		// pins the name left.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.topMargin = 10;
		
		RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p1.leftMargin = 20;
		p1.rightMargin = 10;
		p1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		p1.addRule(RelativeLayout.CENTER_VERTICAL);
		
		RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p2.rightMargin = 10;
		p2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p2.addRule(RelativeLayout.CENTER_VERTICAL);
		
		// One row per area, checked when the area's id already appears in favorite_area.
		for(int i = 0; i < d_area.length; i ++){
			// 既存のお気に入りに含まれているかを調べる
			boolean favorite = false;
			for(int j = 0; j < d_favorite_area.length; j ++){
				if(d_favorite_area[j].getId() == d_area[i].getId()){
					favorite = true;
					break;
				}
			}
			
			// チェックを付ける
			int checkID = i * 100;
			
			// The checkbox gets id i*100 so the name can be placed left of it with LEFT_OF.
			btnSelectArea[i] = new ImageView(getActivity());
			btnSelectArea[i].setImageResource(favorite?R.drawable.checkbox_on_background:R.drawable.checkbox_off_background);
			btnSelectArea[i].setId(checkID);
			RelativeLayout rl = new RelativeLayout(getActivity());
			rl.addView(btnSelectArea[i], p1);
			
			// エリア名
			TextView text = new TextView(getActivity());
			text.setText(d_area[i].getName());
			text.setTextColor(getActivity().getResources().getColor(R.color.text_news_content));
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// Ties the name to this row's checkbox id; p2 is shared, so this rule is replaced on
			// each pass.
			p2.addRule(RelativeLayout.LEFT_OF, checkID);
			rl.addView(text, p2);
	    	favoriteAreaLayout.addView(rl, p);
	    	
			// Records the starting state that the click handler flips.
			areaSelected[i] = favorite;

			// イベントを登録
			btnSelectArea[i].setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Finds the clicked checkbox by identity in btnSelectArea to recover the area
					// index.
					int index = -1;
					for(int i = 0; i < d_area.length; i ++){
						if(v == btnSelectArea[i]){
							index = i;
							break;
						}
					}
					// The in-memory flag is flipped first and decides below whether to insert or
					// delete.
					areaSelected[index] = !areaSelected[index];
					
					btnSelectArea[index].setImageResource(areaSelected[index]?R.drawable.checkbox_on_background:R.drawable.checkbox_off_background);

					SQLiteDatabase db_ = null;
					db_ = db.getWritableDatabase();			
					db_.beginTransaction();
					// 既存のお気に入りを全部取得
					d_favorite_area = new D_favorite().getFromDb(db_, "select * from `favorite_area` order by `sort`");
					
					// Becomes true only when at least one branch is added, which is the case that
					// needs the branch list redrawn.
					boolean first = false;
					// replace stores the area with notify 1 and the area's own sort, overwriting
					// any row with the same id.
					if(areaSelected[index]){
						// DB登録
						db_.execSQL("replace into `favorite_area` values(" + d_area[index].getId() + ",'" + StringEscapeUtils.escapeSql(d_area[index].getName()) + "','',1," + d_area[index].getSort() + ")");
						
						// エリア内の未登録の地区を地区お気に入りに登録
						D_favorite[] d_favorite_branch = new D_favorite().getFromDb(db_, "select * from `favorite_branch` order by `id`");
						// Only branches of the chosen area are considered; each one already in
						// favorite_branch is left unchanged.
						int sort = 0;
						for(int i = 0; i < d_branch.length; i ++){
							if(d_branch[i].getArea() != d_area[index].getId()){
								continue;
							}
							boolean favorite = false;
							for(int j = 0; j < d_favorite_branch.length; j ++){
								if(d_branch[i].getId() == d_favorite_branch[j].getId()){
									favorite = true;
								}
								// sort ends up one above the largest stored sort, and each later
								// new branch goes one higher. Example: stored sorts 0, 3, 5 give
								// new rows 6, 7, 8. The local d_favorite_branch is read once, so
								// rows added here are not in it.
								if(sort <= d_favorite_branch[j].getSort()){
									sort = d_favorite_branch[j].getSort() + 1;
								}
							}
							// 未登録の場合は、登録
							if(!favorite){
								// Marks that the branch list on screen is now out of date.
								first = true;
								db_.execSQL("replace into `favorite_branch` values(" + d_branch[i].getId() + ",'" + StringEscapeUtils.escapeSql(d_branch[i].getName()) + "','" + StringEscapeUtils.escapeSql(d_branch[i].getOuterUrl()) + "',1," + (sort) + ")");
								sort ++;
							}
						}
					} else {
						// Removing an area deletes only its favorite_area row; branches added when
						// it was chosen stay in favorite_branch.
						db_.execSQL("delete from `favorite_area` where `id`=" + d_area[index].getId());
					}
					// Area change and any added branches commit together or not at all.
					db_.setTransactionSuccessful();
					db_.endTransaction();
					db_.close();
					db_ = null;

					// お気に入りエリアの更新時刻を保存
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String currentTime = sdf.format(new Date()); 
					sp.edit().putString("registeredFavoriteAreaTime", currentTime).commit();

					// showBranchListNormal also resets the branch list to normal mode and its
					// button text, even if the branch picker was open.
					if(first){
						// 地区お気に入りも再表示
						showBranchListNormal();
					}
				}
			});
		}
	}	
	
	// 地区お気に入りを表示
	private void showFavoriteBranch(){
		// Builds the normal branch list with the same row-by-row inflate and id-clearing steps as
		// the area list.
		SQLiteDatabase db_ = null;
		db_ = db.getWritableDatabase();			
		db_.beginTransaction();
		// Sorted by id, unlike the area list which is sorted by its sort column.
		d_favorite_branch = new D_favorite().getFromDb(db_, "select `favorite_branch`.`id`, `branch`.`name`, `branch`.`outer_url`, `favorite_branch`.`notify`, `favorite_branch`.`sort` from `favorite_branch` inner join `branch` on `favorite_branch`.`id` = `branch`.`id` order by `favorite_branch`.`id`");
		db_.endTransaction();
		db_.close();
		db_ = null;
		for(int i = 0; i < d_favorite_branch.length; i ++){
			// 1個1個テキストが追加されていくように追加
			getLayoutInflater().inflate(R.layout.include_favorite, favoriteBranchLayout);
			
			// 名前
			TextView tv = (TextView)view.findViewById(R.id.favorite_text);
			// The name is wrapped in u tags and parsed as HTML so it shows underlined as a link.
			tv.setText(Html.fromHtml("<u>" + d_favorite_branch[i].getName() + "</u>"));
			tv.setId(0);
			tv.setTag("" + i);
			tv.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Index recovered from the tag, as in the area list.
					int index = NumberUtils.toInt((String) v.getTag());

					// チラシがあればチラシ、なければURLか地区の詳細を表示
					
					//クリック履歴
					SQLiteDatabase db_ = null;
					db_ = db.getWritableDatabase();
					db_.beginTransaction();
					// Logs the click with the current local time before deciding what to open.
					db_.execSQL("insert into `branch_log` values(" + d_favorite_branch[index].getId() + ",datetime('now','localtime'))");
					db_.setTransactionSuccessful();
					db_.endTransaction();
					db_.close();
					db_ = null;

					// チラシ読み込み
					D_flyer[] d_flyer = null;
					db_ = db.getWritableDatabase();			
					db_.beginTransaction();
					// Flyers are looked up by the favourite's id in the branch column.
					d_flyer = new D_flyer().getFromDb(db_, "select * from flyer where branch=" + d_favorite_branch[index].getId() + ";");
					db_.endTransaction();
					db_.close();
					db_ = null;
							
					// チラシがない場合
					if(d_flyer == null || d_flyer.length == 0 || (d_flyer[0].getId() <= 0 && d_flyer[0].getImage().length() == 0)){
						// A non-empty URL wins and opens in WebActivity; otherwise the branch
						// details are read from the branch table.
						if(d_favorite_branch[index].getUrl().length() > 0){
							Intent intent = new Intent(getActivity(), WebActivity.class);
							intent.putExtra("url", d_favorite_branch[index].getUrl());
							startActivity(intent);
						} else {
							db_ = db.getWritableDatabase();
							db_.beginTransaction();
							D_branch[] d_branch = new D_branch().getFromDb(db_, "select * from `branch` where `id`=" + d_favorite_branch[index].getId());
							db_.endTransaction();
							db_.close();
							db_ = null;
							
							Intent intent = new Intent(getActivity(), ContentActivity.class);
							intent.putExtra("title", d_branch[0].getName());
							intent.putExtra("image", d_branch[0].getImage());
							// Details are sent as one HTML string: place, a line break, phone, two
							// line breaks, then the text.
							intent.putExtra("content", d_branch[0].getPlace() + "<br>" +
														d_branch[0].getPhone() + "<br><br>" +
														d_branch[0].getText());
							startActivity(intent);
						}
					} else {
						// チラシを表示
						Intent intent = new Intent(getActivity(), ChirashiActivity.class);
						intent.putExtra("image", d_flyer[0].getImage());
						intent.putExtra("url", d_favorite_branch[index].getUrl());
						intent.putExtra("branchId", d_favorite_branch[index].getId());
						// Starting through the activity with this fragment and request code 0
						// sends any result back to this fragment.
						getActivity().startActivityFromFragment(fragment, intent, 0);
					}
				}
			});
			
			// トグル
			ToggleButton tb = (ToggleButton)view.findViewById(R.id.favorite_toggle);
			// Set before the listener, as in the area list, so the stored state is not written
			// back on build.
			tb.setChecked(d_favorite_branch[i].getNotify()==1);
			tb.setId(0);
			tb.setTag("" + i);
			tb.setOnCheckedChangeListener( new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton tb, boolean isChecked) {
					int index = NumberUtils.toInt((String) tb.getTag());
					d_favorite_branch[index].setNotify(isChecked?1:0);
					SQLiteDatabase db_ = null;
					db_ = db.getWritableDatabase();			
					db_.beginTransaction();
					// Updates notify for the branch favourite keyed by its id.
					db_.execSQL("update `favorite_branch` set notify=" + (isChecked?1:0) + " where `id`=" + d_favorite_branch[index].getId());
					db_.setTransactionSuccessful();
					db_.endTransaction();
					db_.close();
					db_ = null;
				}
			});
			
			// 削除ボタン
 			ImageView iv = (ImageView)view.findViewById(R.id.favorite_btn_delete);
			iv.setId(0);
			// As in the area list, the last favourite cannot be deleted from here.
			if(d_favorite_branch.length <= 1){
				iv.setVisibility(View.INVISIBLE);
			}
			else{
				iv.setTag("" + i);
				iv.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						int index = NumberUtils.toInt((String) v.getTag());
						SQLiteDatabase db_ = null;
						db_ = db.getWritableDatabase();			
						db_.beginTransaction();
						db_.execSQL("delete from `favorite_branch` where `id`=" + d_favorite_branch[index].getId());
						db_.setTransactionSuccessful();
						db_.endTransaction();
						db_.close();
						db_ = null;
						// Rebuilt from the database so the tags match the new positions.
						favoriteBranchLayout.removeAllViewsInLayout();
						showFavoriteBranch();	// もう1回呼んで表示しなおし
					}
				});
			}
		}
	}
	
	// 地区お気に入りの選択
	private void showBranchSelect(){
		RelativeLayout titleLayout;
		titleLayout = (RelativeLayout)view.findViewById(R.id.branchFavoriteLabel);
		// Hides the branch list header while the picker is shown.
		titleLayout.setVisibility(View.GONE);
		
		// Both arrays are rebuilt here, so the area picker's areaSelected is replaced while this
		// picker is open.
		areaSelected = new boolean[d_area.length];
		branchSelected = new boolean[d_branch.length];

		SQLiteDatabase db_ = null;
		db_ = db.getWritableDatabase();			
		db_.beginTransaction();
		// Favourite rows are read directly, without the join, because only ids and sort are used.
		d_favorite_branch = new D_favorite().getFromDb(db_, "select * from `favorite_branch` order by `id`");
		db_.endTransaction();
		db_.close();
		db_ = null;
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.topMargin = 10;
		
		RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p1.leftMargin = 20;
		p1.rightMargin = 10;
		p1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		p1.addRule(RelativeLayout.CENTER_VERTICAL);
		
		// The name spans the row width and relies on right padding to leave room for the checkbox.
		RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p2.rightMargin = 10;
		p2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p2.addRule(RelativeLayout.CENTER_VERTICAL);
		
		// Each area gets a header row with a select-all checkbox, followed by a row per branch in
		// that area.
		for(int i = 0; i < d_area.length; i ++){
			// The area picker's checkbox for this index is dropped before a new one is created
			// here.
			btnSelectArea[i] = null;
			
			// エリア内の地区が全部ブランチお気に入りに入っているかチェック
			boolean favorite = true;
			// The header starts checked only if every branch of the area is a favourite; an area
			// with no branches stays checked.
			for(int j = 0; j < d_branch.length; j ++){
				if(d_branch[j].getArea() != d_area[i].getId()){
					continue;
				}
				boolean favo = false;
				for(int k = 0; k < d_favorite_branch.length; k ++){
					if(d_favorite_branch[k].getId() == d_branch[j].getId()){
						favo = true;
						break;
					}
				}
				if(!favo){
					favorite = false;
					break;
				}
			}
			areaSelected[i] = favorite;

			// チェックを付ける
			int checkID = i * 100;

			//最初がエリア地名、その下に地区
			btnSelectArea[i] = new ImageView(getActivity());
			btnSelectArea[i].setImageResource(favorite?R.drawable.checkbox_on_background:R.drawable.checkbox_off_background);
			btnSelectArea[i].setId(checkID);
			RelativeLayout rl = new RelativeLayout(getActivity());
			rl.addView(btnSelectArea[i], p1);
			
			// エリア名
			TextView text = new TextView(getActivity());
			text.setText(d_area[i].getName() + getActivity().getResources().getString(R.string.etc_selectAllInArea));
			text.setTextColor(getActivity().getResources().getColor(R.color.text_block_header));
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// Right padding of 30dp converted to pixels, for example 60 px at density 2.0, keeps
			// the single-line text clear of the checkbox.
			text.setPadding(0, 0, (int)(30 * dispMetrics.density), 0);
			text.setSingleLine(true);
			
			rl.addView(text, p2);
			rl.setBackgroundColor(getActivity().getResources().getColor(R.color.background_block_header_solid));
			favoriteBranchLayout.addView(rl, p);

			// イベントを登録
			btnSelectArea[i].setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Finds the clicked header by identity to recover the area index.
					int index = -1;
					for(int i = 0; i < d_area.length; i ++){
						if(v == btnSelectArea[i]){
							index = i;
							break;
						}
					}
					// The new state decides whether the area's branches are all added or all
					// removed.
					areaSelected[index] = !areaSelected[index];
					btnSelectArea[index].setImageResource(areaSelected[index]?R.drawable.checkbox_on_background:R.drawable.checkbox_off_background);
					
					SQLiteDatabase db_ = null;
					db_ = db.getWritableDatabase();			
					db_.beginTransaction();
					// 既存のお気に入りを全部取得
					d_favorite_branch = new D_favorite().getFromDb(db_, "select * from `favorite_branch` order by `id`");
					
					// As in the area list, new rows start one above the largest stored sort.
					// Example: stored sorts 2 and 4 give the first added branch 5 and the next 6.
					int sort = 0;
					// Computed once before the loop so each added branch gets the next number.
					for(int i = 0; i < d_favorite_branch.length; i ++){
						if(sort <= d_favorite_branch[i].getSort()){
							sort = d_favorite_branch[i].getSort() + 1;
						}
					}
					
					// Only branches of the clicked area are changed; branches already in the
					// wanted state are skipped.
					for(int i = 0; i < d_branch.length; i ++){
						if(d_branch[i].getArea() != d_area[index].getId()){
							continue;
						}
						if(areaSelected[index]){	// エリアが未登録の場合は登録
							if(!branchSelected[i]){
								branchSelected[i] = true;
								// Only branches with a checkbox are changed; this loop also builds
								// checkboxes for all of the area's branches.
								if(btnSelectBranch != null && btnSelectBranch[i] != null){
									// 画面に表示されていた場合、
									btnSelectBranch[i].setImageResource(R.drawable.checkbox_on_background);
									// DB登録
									db_.execSQL("replace into `favorite_branch` values(" + d_branch[i].getId() + ",'" + StringEscapeUtils.escapeSql(d_branch[i].getName()) + "','" + StringEscapeUtils.escapeSql(d_branch[i].getOuterUrl()) + "',1," + (sort) + ")");
									sort ++;
								}
							}
						} else {	// エリアが登録済の場合は除外
							// Removing the area clears only branches that were checked, keeping
							// branchSelected and the table in step.
							if(branchSelected[i]){
								branchSelected[i] = false;
								if(btnSelectBranch != null && btnSelectBranch[i] != null){
									// 画面に表示されていた場合、
									btnSelectBranch[i].setImageResource(R.drawable.checkbox_off_background);
									// DB登録解除
									db_.execSQL("delete from `favorite_branch` where `id`=" + d_branch[i].getId());
								}
							}
						}
					}
					
					// All inserts and deletes for the area commit as one transaction.
					db_.setTransactionSuccessful();
					db_.endTransaction();
					db_.close();
					db_ = null;
				}
			});
			
			// 地区名の表示
			for(int j = 0; j < d_branch.length; j ++){
				// Branch rows follow their area header, one per branch with that area id.
				if(d_branch[j].getArea() != d_area[i].getId()){
					continue;
				}
				
				// 既存のお気に入りに含まれているかを調べる
				boolean favo = false;
				// A branch starts checked when its id is already in favorite_branch.
				for(int k = 0; k < d_favorite_branch.length; k ++){
					if(d_favorite_branch[k].getId() == d_branch[j].getId()){
						favo = true;
						break;
					}
				}
					
				// チェックを付ける
				checkID = i * 100 + j;

				// Stored by the branch's index in d_branch so the header handler can reach it by
				// the same index.
				btnSelectBranch[j] = new ImageView(getActivity());
				btnSelectBranch[j].setImageResource(favo?R.drawable.checkbox_on_background:R.drawable.checkbox_off_background);
				btnSelectBranch[j].setId(checkID);
				rl = new RelativeLayout(getActivity());
				rl.addView(btnSelectBranch[j], p1);
			
				// ブランチ名
				text = new TextView(getActivity());
				text.setText(getActivity().getResources().getString(R.string.etc_dot) + d_branch[j].getName());
				text.setTextColor(getActivity().getResources().getColor(R.color.text_news_content));
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				rl.addView(text, p2);
				favoriteBranchLayout.addView(rl, p);
		    	
				// Records the starting state that both the branch and header handlers flip.
				branchSelected[j] = favo;

				// イベントを登録
				btnSelectBranch[j].setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// Finds the clicked branch checkbox by identity to recover its index in
						// d_branch.
						int index = -1;
						for(int i = 0; i < d_branch.length; i ++){
							if(v == btnSelectBranch[i]){
								index = i;
								break;
							}
						}
						branchSelected[index] = !branchSelected[index];
						btnSelectBranch[index].setImageResource(branchSelected[index]?R.drawable.checkbox_on_background:R.drawable.checkbox_off_background);
						SQLiteDatabase db_ = null;
						db_ = db.getWritableDatabase();			
						db_.beginTransaction();
						// 既存のお気に入りを全部取得
						d_favorite_branch = new D_favorite().getFromDb(db_, "select * from `favorite_branch` order by `id`");
						// Unchecking a branch deletes it and always unchecks its area header,
						// since the area is no longer complete.
						if(!branchSelected[index]){
							db_.execSQL("delete from `favorite_branch` where `id`=" + d_branch[index].getId());
							// エリアの選択チェックを外す
							for(int i = 0; i < d_area.length; i ++){
								if(d_area[i].getId() == d_branch[index].getArea()){
									areaSelected[i] = false;
									btnSelectArea[i].setImageResource(R.drawable.checkbox_off_background);
									break;
								}
							}
						} else {
							// New rows get sort equal to the favourite count plus one, so with 3
							// stored favourites the new row gets 4.
							db_.execSQL("insert into `favorite_branch` values(" + d_branch[index].getId() + ",'" + StringEscapeUtils.escapeSql(d_branch[index].getName()) + "','" + StringEscapeUtils.escapeSql(d_branch[index].getOuterUrl()) + "',1," + (d_favorite_branch.length + 1) + ")");
							
							// エリアの選択チェックを付ける
							// エリア内の地区が全部ブランチお気に入りに入っているかチェック
							boolean favorite = true;
							// Checks whether the area is now complete, using the snapshot read
							// before this insert.
							for(int j = 0; j < d_branch.length; j ++){
								if(d_branch[j].getArea() != d_branch[index].getArea()){
									continue;
								}
								boolean favo = false;
								for(int k = 0; k < d_favorite_branch.length; k ++){
									// The clicked branch counts as a favourite because the
									// snapshot was taken before it was inserted.
									if(d_favorite_branch[k].getId() == d_branch[j].getId() || d_branch[j].getId() == d_branch[index].getId()){
										favo = true;
										break;
									}
								}
								if(!favo){
									favorite = false;
									break;
								}
							}
							
							// Only when every branch of the area is a favourite is the header
							// checked.
							if(favorite){
								for(int i = 0; i < d_area.length; i ++){
									if(d_area[i].getId() == d_branch[index].getArea()){
										areaSelected[i] = true;
										btnSelectArea[i].setImageResource(R.drawable.checkbox_on_background);
										break;
									}
								}
							}
						}
						db_.setTransactionSuccessful();
						db_.endTransaction();
						db_.close();
						db_ = null;
					}
				});
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Each add button switches its list between picker and normal mode; opening one picker
		// returns the other list to normal, so both pickers never share btnSelectArea and
		// areaSelected at once.
		if(view == btnShowArea){	// エリアの「追加」
			if(areaShown){	//見てるとき
				showAreaListNormal();
			}
			else{	//見てないとき
				showAreaListSelect();
				if(branchShown){
					showBranchListNormal();
				}
			}
		} else if(view == btnShowBranch){	// 地区の「追加」
			if(branchShown){	//見てるとき
				showBranchListNormal();
			}
			else{	//見てないとき
				showBranchListSelect();
				if(areaShown){
					showAreaListNormal();
				}
			}
		}
		
	}
	
	//お気に入りエリアを通常表示
	private void showAreaListNormal(){
		// Clears the list before rebuilding, since showFavoriteArea only appends rows.
		favoriteAreaLayout.removeAllViews();
		showFavoriteArea();
		btnShowArea.setText(getActivity().getResources().getString(R.string.btn_add));
		areaShown = false;
	}
	
	
	// エリアお気に入りを一時表示状態に
	private void showAreaListSelect(){
		// Clears the normal rows before showAreaSelect appends the picker rows.
		favoriteAreaLayout.removeAllViews();
		showAreaSelect();
		btnShowArea.setText(getActivity().getResources().getString(R.string.btn_close));
		areaShown = true;
	}
	
	
	// 地区お気に入りを表示状態に
	private void showBranchListNormal(){
		// Clears and rebuilds the branch list from the database, then restores the add label and
		// normal mode.
		favoriteBranchLayout.removeAllViews();
		showFavoriteBranch();
		btnShowBranch.setText(getActivity().getResources().getString(R.string.btn_add));
		branchShown = false;
	}
	
	
	// 地区お気に入りを選択表示状態に
	private void showBranchListSelect(){
		// Clears the normal rows before showBranchSelect appends the picker rows.
		favoriteBranchLayout.removeAllViews();
		showBranchSelect();
		btnShowBranch.setText(getActivity().getResources().getString(R.string.btn_close));
		branchShown = true;
	}
	
	/**
	 * Runs on every pause, before super.onPause; the host must be MainActivity, or the cast throws
	 * ClassCastException.
	 */
	@Override
	public void onPause() {
		((MainActivity)getActivity()).sendFavorite();
		super.onPause();
	}
}
