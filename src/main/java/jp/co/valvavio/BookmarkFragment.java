/*
 * Lists the saved bookmarks from the local database as a column of rows, each with a title link
 * and a delete button. onViewCreated calls createView, which loads every bookmark ordered by id
 * into d_bookmark and then calls showBookmark to inflate one row per entry. Tapping a title opens
 * its URL in WebActivity. Tapping delete asks for confirmation, removes the entry from the
 * database, reloads d_bookmark and rebuilds all rows. Each row's widgets carry their array index
 * as a string tag, so d_bookmark and the rows must stay in step.
 */
package jp.co.valvavio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_bookmark;

import org.apache.commons.lang.math.NumberUtils;

public class BookmarkFragment extends Fragment {

    private DBHelper dbHelper;
    private D_bookmark[] d_bookmark;

    private LinearLayout bookmarkListLayout;

    /**
     * Kept so that createView and showBookmark can search the inflated layout after onCreateView
     * returns.
     */
    private View view = null;
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        view = layoutInflater.inflate(R.layout.fragment_bookmark, viewGroup, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        createView();
    }

    private void createView() {
        dbHelper = new DBHelper(getActivity());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        d_bookmark = new D_bookmark().getFromDb(db, "select * from bookmark order by id");
        // Nothing is written here and setTransactionSuccessful is not called, so ending the
        // transaction only closes it around the read.
        db.endTransaction();
        db.close();

        bookmarkListLayout = (LinearLayout) view.findViewById(R.id.bookmarkListLayout);

        showBookmark();
    }

    private void showBookmark() {
        for (int i=0;i<d_bookmark.length;i++) {

            // Inflating with bookmarkListLayout as the root appends the new row to the end of the
            // list.
            getLayoutInflater().inflate(R.layout.include_favorite_nopush, bookmarkListLayout);

            // findViewById returns the first matching view, so the ids of earlier rows are cleared
            // to 0 below; each lookup therefore lands on the row that was just inflated.
            TextView favoriteText = (TextView) view.findViewById(R.id.favorite_text);
            favoriteText.setText(Html.fromHtml("<u>" + d_bookmark[i].getTitle() + "</u>"));

            favoriteText.setId(0);
            // The tag holds the index as text, for example "2" for the third bookmark; the
            // listeners parse it back with NumberUtils.toInt, which gives 0 if parsing fails.
            favoriteText.setTag(""+i);
            favoriteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int number = NumberUtils.toInt((String) v.getTag());

                    String url = d_bookmark[number].getUrl();

                    // A bookmark with an empty URL does nothing when tapped.
                    if (url.length() > 0) {
                        Intent intentWebActivity = new Intent(getActivity(), WebActivity.class);
                        intentWebActivity.putExtra("url", d_bookmark[number].getUrl());
                        startActivity(intentWebActivity);
                    }

                }
            });

            ImageView favoriteDelete = (ImageView) view.findViewById(R.id.favorite_btn_delete);

            favoriteDelete.setId(0);
            favoriteDelete.setTag(""+i);
            favoriteDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final int number = NumberUtils.toInt((String) v.getTag());
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.comment_delete_bookmark));
                    builder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            db.beginTransaction();
                            db.execSQL("delete from `bookmark` where `id`="+d_bookmark[number].getId());
                            // The list is reloaded inside the same transaction, so d_bookmark no
                            // longer holds the deleted entry when the commit happens.
                            d_bookmark = new D_bookmark().getFromDb(db, "select * from bookmark order by id");
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            db.close();

                            // All rows are dropped and rebuilt so that each tag matches its index
                            // in the reloaded array again; for example, deleting index 1 of three
                            // moves the old index 2 to 1.
                            bookmarkListLayout.removeAllViewsInLayout();
                            showBookmark();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.btn_no), null);

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }
    }
}
