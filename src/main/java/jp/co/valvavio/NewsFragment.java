/*
 * Lists news rows from the local SQLite database whose end date is still in the future, newest
 * start date first, inflating one include_news item per row into newsLayout. Each item shows the
 * start date, an underlined title, a "new" mark and HTML content that starts hidden. The mark
 * appears only when the row's is_new flag is 1 and the start date is within the newsMark
 * resource's number of days. Tapping an item opens WebActivity with its free-page URL if it has
 * one, and otherwise toggles the content and background colour. The first tap on a new item clears
 * the flag, writes a news_log row and refreshes the host MainActivity's tabs.
 */
package jp.co.valvavio;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_news;
import jp.co.valvavio.tab3d.MainActivity;

import org.apache.commons.lang.math.NumberUtils;

public class NewsFragment extends Fragment {
	private View view = null;
	/**
	 * Rows from the last query. Child i of newsLayout, its tag "news_item_i" and detailView[i] all
	 * refer to d_news[i], so the click listener can find the row from the tag alone.
	 */
	private D_news[] d_news;
	private LinearLayout newsLayout;
	/**
	 * Open or closed state of each item's content, with the same length as d_news; it is rebuilt
	 * all false each time showList runs.
	 */
	private boolean[] detailView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because showList looks up the noNews view through it rather than through
		// the onViewCreated parameter.
		view = inflater.inflate(R.layout.fragment_news,container,false);
		return view;
	}

	@Override
	public void onViewCreated(View view,Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);
		
		// LinearLayout オブジェクト取得
		newsLayout = view.findViewById(R.id.newsLayout);
		
		// リスト表示
		showList();
	}
	
	/**
	 * DBからニュースデータを取得
	 */
	private void getFromDb() {
		// DBヘルパー生成
		DBHelper helper = new DBHelper(getActivity());
		
		// DB接続＆トランザクション開始
		SQLiteDatabase db = helper.getWritableDatabase();
		// The transaction is never marked successful, so endTransaction rolls it back; only a
		// select runs inside it, so nothing is lost.
		db.beginTransaction();		
		
		// データ抽出
		D_news[] k_d_news = new D_news().getFromDb(db,"select * from news where datetime(`enddate`)>datetime('now','localtime') order by `startdate` desc");

		// トランザクション終了＆クローズ
		db.endTransaction();
		db.close();
		
		// Assigned only after the database is closed, so d_news always holds a fully read result.
		d_news = k_d_news;
	}
	
	/**
	 * ニュースリストを表示
	 */
	public void showList() {
		// ニュースリストをクリア
		newsLayout.removeAllViewsInLayout();
		
		// DBからニュースデータを取得
		getFromDb();
		
		// 表示件数0件の場合
		if (d_news.length == 0) {
			// お知らせはありません。表示
			((TextView)view.findViewById(R.id.noNews)).setVisibility(View.VISIBLE);
		//お知らせありの場合
		} else {
			// お知らせはありません。を非表示
			((TextView)view.findViewById(R.id.noNews)).setVisibility(View.GONE);
			
			// ニュースの詳細表示状況を保存
			detailView = new boolean[d_news.length];
			
			// ニュース表示
			for (int i=0; i<d_news.length; i++) {
				// ニュースレイアウトインフレート
				getLayoutInflater().inflate(R.layout.include_news,newsLayout);
				// ニュースレイアウト取得
				View newsItem = newsLayout.getChildAt(i);
				
				// 配信日
				((TextView)newsItem.findViewById(R.id.news_date)).setText(d_news[i].getStartdate());
				
				// タイトルテキスト
				((TextView)newsItem.findViewById(R.id.news_title)).setText(Html.fromHtml("<u>"+d_news[i].getTitle()+"</u>"));
					
				// Whole days since the start date, found by putting the date fields of
				// getStartdate() (characters 0-4, 5-7 and 8-10, a year-month-day layout) onto a
				// calendar at midnight. Calendar months are zero-based, hence the minus one.
				// Integer division truncates: 2.7 days after that midnight gives 2. A start date
				// later than now gives zero or a negative count, which still counts as latest.
				int days = 0;
				// 日数計算
				Calendar c1Now = Calendar.getInstance();		// 現在日時
				Calendar c2Dst = Calendar.getInstance();		// 通知配信日時(時間なし)
				
				// 通知配信日時セット
				c2Dst.set(Integer.valueOf(d_news[i].getStartdate().substring(0,4)),
							Integer.valueOf(d_news[i].getStartdate().substring(5,7))-1,
							Integer.valueOf(d_news[i].getStartdate().substring(8,10)),
							Integer.valueOf("00"),Integer.valueOf("00"),Integer.valueOf("00"));
				days = (int)((c1Now.getTimeInMillis() - c2Dst.getTimeInMillis()) / (1000 * 60 * 60 * 24));
				Log.d("NewsFragment","days:"+days);
				boolean isLatest = false;
				// The threshold is inclusive. With newsMark 3, an item started three days ago
				// still shows the mark and one started four days ago does not.
				if (days <= getResources().getInteger(R.integer.newsMark)) {
					isLatest = true;
				}
					
				// newマーク表示
				((TextView)newsItem.findViewById(R.id.news_new)).setVisibility((d_news[i].getIsNew() == 1 && isLatest==true)?View.VISIBLE:View.INVISIBLE);
					
				// 詳細開閉設定
				detailView[i] = false;
				((TextView)newsItem.findViewById(R.id.news_content)).setVisibility(View.GONE);
					
				// 詳細テキスト
				((TextView)newsItem.findViewById(R.id.news_content)).setText(Html.fromHtml(d_news[i].getContent()));
					
				// 項目背景色指定
				((LinearLayout)newsItem.findViewById(R.id.news_item)).setBackgroundColor(Color.argb(0xFF,0xF0,0xF0,0xF0));
					
				// タグ設定
				((LinearLayout)newsItem.findViewById(R.id.news_item)).setTag("news_item_"+i);

				// クリックリスナー作成
				((LinearLayout)newsItem.findViewById(R.id.news_item)).setOnClickListener(new View.OnClickListener() {
					// Runs on every tap, whichever branch is taken, and ends by calling
					// notifyDataSetChanged on MainActivity's tab adapter, so the fragment must be
					// hosted by MainActivity.
					@Override
					public void onClick(View v) {
						// Strips the prefix to get the index back from the tag; "news_item_4"
						// gives 4. NumberUtils.toInt returns -1 when the rest does not parse, and
						// the tap is then ignored.
						String id = ((String)v.getTag()).replaceAll("news_item_", "");
						int idInt = NumberUtils.toInt(id,-1);
						if (idInt == -1) {
							return;
						}
						// A non-empty free-page URL takes precedence: such items are never
						// expanded inline, but the new-mark handling below still runs for them.
						if (d_news[idInt].getFreePageUrl().length() != 0) {
							Intent intent = new Intent(getActivity(),WebActivity.class);
							intent.putExtra("url",d_news[idInt].getFreePageUrl());
							startActivity(intent);
						} else {
							// 詳細開閉状況を反転
							detailView[idInt] = !detailView[idInt];
							// 詳細開閉設定
							((TextView)v.findViewById(R.id.news_content)).setVisibility(detailView[idInt] ? View.VISIBLE:View.GONE);
								
							// 項目背景色指定
							v.setBackgroundColor(detailView[idInt] ? Color.argb(0xFF,0xFF,0xFF,0xFF):Color.argb(0xFF,0xF0,0xF0,0xF0));
								
							// 詳細を開いた場合はトースト表示
							if (detailView[idInt]) {
								// トースト表示
								Toast.makeText(getActivity(),getResources().getString(R.string.toast_message_close_article), Toast.LENGTH_SHORT).show();										
							}
						}
						// newマーク処理
						if (d_news[idInt].getIsNew() == 1) {
							// DBヘルパー生成
							DBHelper helper = new DBHelper(getActivity());
								
							// DB接続＆トランザクション開始
							SQLiteDatabase db = helper.getWritableDatabase();
							// The flag update is committed before the in-memory row and the mark
							// are changed, so the screen reflects only what was written.
							db.beginTransaction();
								
							// DBデータ更新
							db.execSQL("update `news` set is_new=0 where id="+d_news[idInt].getId());

							// トランザクションコミット＆クローズ
							db.setTransactionSuccessful();
							db.endTransaction();
							db.close();
							// Keeping the loaded row in step stops later taps from repeating the
							// update and the news_log insert until the list is reloaded.
							d_news[idInt].setIsNew(0);
							((TextView)v.findViewById(R.id.news_new)).setVisibility(View.INVISIBLE);
							
							// DB接続＆トランザクション開始
							db = helper.getWritableDatabase();
							// The read log uses its own committed transaction, so one news_log row
							// is written each time an item's new flag is cleared.
							db.beginTransaction();
								
							// DBデータ挿入
							db.execSQL("insert into `news_log` values("+d_news[idInt].getId()+",datetime('now','localtime'))");
								
							// トランザクションコミット＆クローズ
							db.setTransactionSuccessful();
							db.endTransaction();
							db.close();
						}
						// タブ表示を更新
						((MainActivity)getActivity()).getTabPagerAdapter().notifyDataSetChanged();
					}
				});
			}
		}
	}
}
