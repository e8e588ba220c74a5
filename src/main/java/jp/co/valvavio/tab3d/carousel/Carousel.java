package jp.co.valvavio.tab3d.carousel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import jp.co.valvavio.R;
import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_information;

/**
 * インフォメーションカルーセル
 *
 * Stand-in for a carousel widget. When inflated it reads the information rows of the favorite
 * branches that are current now (startdate <= now <= enddate), in favorite order, and shows the
 * image of each as one item.
 */
public class Carousel extends CarouselAdapter<Adapter> {

	private D_information[] d_information;

	public Carousel(Context context, AttributeSet attrs) {
		super(context, attrs);

		//表示中のお気に入りブランチのインフォメーションを取得
		DBHelper dbh = new DBHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.beginTransaction();
		d_information = new D_information().getFromDb(db, "select `information`.* from `information` inner join `favorite_branch` on `information`.`branch` = `favorite_branch`.`id`"
				+ " where datetime(`information`.`startdate`) <= datetime('now','localtime') and datetime(`information`.`enddate`) >= datetime('now','localtime')"
				+ " order by `favorite_branch`.`sort`, `information`.`startdate` desc");
		db.endTransaction();
		db.close();

		final ImageLoader imageLoader = ImageLoader.getInstance();
		final String imageUrl = context.getString(R.string.url_getdata_image);
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return d_information.length;
			}

			@Override
			public Object getItem(int position) {
				return d_information[position];
			}

			@Override
			public long getItemId(int position) {
				return d_information[position].getId();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each image fills the carousel height and keeps its aspect ratio.
				ImageView imageView = new ImageView(parent.getContext());
				imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
				imageView.setAdjustViewBounds(true);
				imageView.setImageResource(R.raw.noimage);
				// The application's default options show noimage when loading fails.
				imageLoader.displayImage(imageUrl + d_information[position].getImage(), imageView);
				return imageView;
			}
		});
	}

	/**
	 * The information rows shown, in item order. Empty when there is none.
	 */
	public D_information[] getInformationData() {
		return d_information;
	}

	/**
	 * リソースの解放
	 * Stops pending image loads and drops the images, so the bitmaps can be freed.
	 */
	public void recycle() {
		LinearLayout row = getRow();
		for (int i = 0; i < row.getChildCount(); i++) {
			ImageView imageView = (ImageView) row.getChildAt(i);
			ImageLoader.getInstance().cancelDisplayTask(imageView);
			imageView.setImageDrawable(null);
		}
	}
}
