/*
 * Backs a month grid of Sunday-first weeks. refreshDays lays out the shown month's day numbers
 * plus leading and trailing days from the neighbouring months. getView colours each cell, bolds
 * today, highlights the selected date and shows a dot or news marker for each day. Dot days come
 * from a synchronous SQLite query on the funds table, grouped by day. News days arrive from an
 * asynchronous Retrofit POST whose callback fills displayNews and calls notifyDataSetChanged. Only
 * refreshDays rebuilds days and outDays, so after setChangeMonth it must be called before the next
 * redraw.
 */
package jp.co.valvavio.shushikanri;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Calendar;

import jp.co.valvavio.R;
import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_funds;
import jp.co.valvavio.db.D_setting;
import jp.co.valvavio.util.ApiInterface;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class CalendarAdapter extends BaseAdapter {

    /**
     * Caches the four child views of one inflated calendar_item, stored as the row's tag so
     * recycled rows skip findViewById.
     */
    static class ViewHolder {
        LinearLayout calendarLayout;
        TextView calendarDate;
        ImageView calendarDot;
        TextView calendarNews;
    }
    private final String TAG = "CalendarAdapter";
    /**
     * Pads month numbers to two digits: Calendar.MONTH 2 plus 1 becomes "03". This matches both
     * the SQL date pattern and the ym request parameter.
     */
    private final DecimalFormat df = new DecimalFormat("00");
    private DBHelper dbHelper;
    /**
     * Default highlight colours for the selected date. The constructor replaces each one with a
     * non-empty stored setting. getView passes them to Color.parseColor, which throws on a string
     * it cannot parse.
     */
    private String shushiBackgroundColor2 = "#ff0066";
    private String shushiTextColor2 = "#ffffff";

    private Context mContext;
    private Calendar month;
    /**
     * Parallel arrays, one entry per grid cell and always the same length. outDays is true for
     * cells that belong to the previous or next month.
     */
    public String[] days;
    public boolean[] outDays;
    private Calendar selectedDate;
    private Calendar today;
    /**
     * Day-of-month numbers that have funds rows; it stays null when the month has none.
     * displayNews holds the day numbers from the news API and is null until a response arrives.
     */
    private int[] inputFunds;
    private int[] displayNews;

    private DisplayMetrics dispMetrics;
    private ApiInterface apiInterface;

    public CalendarAdapter(Context context, Calendar month) {
        mContext = context;
        dbHelper = new DBHelper(mContext);

        //OkHttpの出力設定
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Rewrites every outgoing request with fixed Accept-Language and Content-Type headers,
        // keeping its method and body unchanged.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder()
                        .header("Accept-Language", "jp")
                        .header("Content-Type", "application/json; charset=utf-8")
                        .method(original.method(), original.body());

                return chain.proceed(requestBuilder.build());
            }
        });
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BODY level logs full request and response bodies.
        interceptor.level(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(interceptor);
        final OkHttpClient client = builder.build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.url_getdata_base))
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        // apiInterface is used only by setDisplayNews to post the news request.
        apiInterface = retrofit.create(ApiInterface.class);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        D_setting sqlSetting = new D_setting(db);
        shushiBackgroundColor2 = (sqlSetting.getValue("color/balance_table_background_second").length()>0)? sqlSetting.getValue("color/balance_table_background_second"): shushiBackgroundColor2;
        shushiTextColor2 = (sqlSetting.getValue("color/balance_table_text_second").length()>0)? sqlSetting.getValue("color/balance_table_text_second"): shushiTextColor2;
        db.endTransaction();
        db.close();

        dispMetrics = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dispMetrics);

        // today is captured once, so the bold marker does not move past midnight while this
        // adapter lives.
        this.today = Calendar.getInstance(); //カレンダー
        // The month is cloned so the caller's Calendar is untouched. Moving it to day 1 makes
        // DAY_OF_WEEK in refreshDays give the weekday of the first of the month.
        this.month = (Calendar) month.clone(); //カレンダー
        this.selectedDate = null;
        this.month.set(Calendar.DAY_OF_MONTH, 1);

        // Both loaders read this.month, so they must follow the day-1 adjustment. refreshDays must
        // run before getCount, because days is null until then.
        setInputFunds();
        setDisplayNews();
        refreshDays();
    }

    @Override
    public int getCount() {
        return this.days.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.calendar_item, null);
            holder = new ViewHolder();
            holder.calendarLayout = (LinearLayout) view.findViewById(R.id.calendar_layout);
            holder.calendarDate = (TextView) view.findViewById(R.id.calendar_date);
            holder.calendarDot = (ImageView) view.findViewById(R.id.calendar_dot);
            holder.calendarNews = (TextView) view.findViewById(R.id.calendar_news);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // 番号設定
        if (this.days[position].equals("")) {
            holder.calendarDate.setClickable(false);
            holder.calendarDate.setFocusable(false);
        } else {
            // 先月・来月の設定
            if (this.outDays[position]) {
                holder.calendarLayout.setBackgroundColor(Color.WHITE);
                holder.calendarDate.setTextColor(Color.LTGRAY);
                holder.calendarDate.setTypeface(null, Typeface.NORMAL);
                holder.calendarDot.setVisibility(View.INVISIBLE);
                holder.calendarNews.setVisibility(View.INVISIBLE);
            } else {
                // Highlights only when selectedDate falls in the shown month and the cell text
                // equals its day number as a string, for example "15" against "" + 15.
                if (selectedDate != null && this.month.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR) && this.month.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH) && this.days[position].equals("" + selectedDate.get(Calendar.DATE))) {
                    holder.calendarLayout.setBackgroundColor(Color.parseColor(shushiBackgroundColor2));
                    holder.calendarDate.setTextColor(Color.parseColor(shushiTextColor2));
                    holder.calendarDot.setColorFilter(Color.parseColor(shushiTextColor2));
                    holder.calendarNews.setTextColor(Color.parseColor(shushiTextColor2));
                } else {
                    holder.calendarLayout.setBackgroundColor(Color.parseColor("#ffeeeeee"));
                    // Column 0 is Sunday (red) and column 6 is Saturday (blue), matching the
                    // Sunday-first layout built by refreshDays.
                    if (position % 7 == 0) {
                        holder.calendarDate.setTextColor(Color.parseColor("#ffff0000"));
                    } else if (position % 7 == 6) {
                        holder.calendarDate.setTextColor(Color.parseColor("#ff0000ff"));
                    } else {
                        holder.calendarDate.setTextColor(Color.parseColor("#ff999999"));
                    }
                    holder.calendarDot.setColorFilter(Color.parseColor("#ffff0000"));
                    holder.calendarNews.setTextColor(Color.parseColor("#ffff0000"));
                }
                if (this.month.get(Calendar.YEAR) == today.get(Calendar.YEAR) && this.month.get(Calendar.MONTH) == today.get(Calendar.MONTH) && this.days[position].equals("" + today.get(Calendar.DAY_OF_MONTH))) {
                    holder.calendarDate.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.calendarDate.setTypeface(null, Typeface.NORMAL);
                }
                // The day text is parsed with toInt. ArrayUtils.contains returns false for a null
                // array, so a month with no funds rows shows no dots.
                if (ArrayUtils.contains(this.inputFunds, NumberUtils.toInt(this.days[position])))  {
                    holder.calendarDot.setVisibility(View.VISIBLE);
                } else {
                    holder.calendarDot.setVisibility(View.INVISIBLE);
                }
                // Before the news response arrives, displayNews is null and no news markers show.
                if (ArrayUtils.contains(this.displayNews, NumberUtils.toInt(this.days[position])))  {
                    holder.calendarNews.setVisibility(View.VISIBLE);
                } else {
                    holder.calendarNews.setVisibility(View.INVISIBLE);
                }
            }
        }
        // The "true"/"false" tag records whether the cell belongs to the shown month.
        holder.calendarDate.setText(this.days[position]);
        if (this.outDays[position]) {
            holder.calendarDate.setClickable(false);
            holder.calendarDate.setFocusable(false);
            holder.calendarDate.setTag("false");
        } else {
            holder.calendarDate.setTag("true");
        }
        return view;
    }

    public void refreshDays()
    {
        Log.d(TAG, this.month.get(Calendar.YEAR) + "/" + this.month.get(Calendar.MONTH) + "/" + this.month.get(Calendar.DATE));

        // 一ヶ月の日数を設定
        int lastDay = this.month.getActualMaximum(Calendar.DATE);

        // 一ヶ月の最初の曜日を取得
        int firstDay = this.month.get(Calendar.DAY_OF_WEEK);

        // weekを取得
        // Counted from the Sunday-first layout below, not from the locale's weeks.
        int activeWeek = (firstDay - 1 + lastDay + 6) / 7;
        int cells = activeWeek*7;
        this.days = new String[cells];
        this.outDays = new boolean[cells];

        Log.d(TAG, this.days.length + " lastDay=" + lastDay + " firstDay=" + firstDay);

        int day = 1;
        // Day 1 falls in column firstDay-1, so the cells before it are filled with the last days
        // of the previous month.
        if (firstDay>1) {
            // 先月の部分を表示
            Calendar prevCal = (Calendar)this.month.clone();
            prevCal.add(Calendar.MONTH, -1);
            for (int i = 0; i < (firstDay); ++i) {
                // For example, with firstDay 4 (Wednesday) and a 31-day previous month, i=0..3
                // gives 29, 30, 31, 32. Cell 3 is then overwritten with day 1 by the loop below.
                day = prevCal.getActualMaximum(Calendar.DAY_OF_MONTH)-firstDay+2+i;
                this.days[i] = ""+day;
                this.outDays[i] = true;
            }
            day = 1;
        }

        // 日付を埋める処理
        for (int i = firstDay-1; i < days.length; ++i) {
            this.days[i] = ""+day;
            this.outDays[i] = false;
            // For example, with lastDay 31 and 35 cells starting at index 3, the final cell gets
            // day 32 and shows 32-31 = 1 as a next-month day.
            if (day > lastDay) {
                // 来月の日付
                this.days[i] = ""+(day - lastDay);
                this.outDays[i] = true;
            }
            ++day;
        }
    }

    /**
     * Only stores the reference. The caller has to trigger notifyDataSetChanged for the highlight
     * to show.
     */
    public void setSelectedDate(Calendar selectedDate)
    {
        this.selectedDate = selectedDate;
    }

    /**
     * The passed Calendar is stored as-is, so setting day 1 also changes the caller's object. days
     * and outDays are not rebuilt here.
     */
    public void setChangeMonth(Calendar chgMonth) {
        this.month = chgMonth;
        this.month.set(Calendar.DAY_OF_MONTH, 1);
        setInputFunds();
        setDisplayNews();
    }

    private void setInputFunds()
    {
        inputFunds = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        D_funds dataFunds = new D_funds();
        // Selects rows whose date starts with "<year>-MM-", grouping them by the two-digit day
        // from strftime('%d').
        D_funds[] sqlFunds= dataFunds.getFunds(db, "select strftime('%d', `date`) as `day`, sum(`bet`), sum(`refund`) from `funds` where `date` like '" + this.month.get(Calendar.YEAR) + "-" + df.format(this.month.get(Calendar.MONTH) + 1) + "-%' group by `day` order by `date`;");
        db.endTransaction();
        db.close();
        for (int i=0; i<sqlFunds.length; i++) {
            // Each getDate() value is parsed with toInt, so "05" becomes 5. ArrayUtils.add on a
            // null array starts a one-element array.
            this.inputFunds = ArrayUtils.add(inputFunds, NumberUtils.toInt(sqlFunds[i].getDate()));
        }
    }

    private void setDisplayNews() {
        // Cleared first, so the previous month's news markers vanish until the new response
        // arrives.
        displayNews = null;
        // カレンダー掲示データ取得API
        try {
            RequestBody formBody = new FormBody.Builder().build();
            // ym is the year followed by the two-digit month. The callback compares it with the
            // current month to drop late replies.
            final String ym = this.month.get(Calendar.YEAR) + df.format(this.month.get(Calendar.MONTH)+1);
            final Call<String> call = apiInterface.postParamsApi(mContext.getString(R.string.url_getdnews_json)
                            + "?db=" + mContext.getString(R.string.app_id)
                            + "&terminal=" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID)
                            + "&mode=2"
                            + "&ym=" + URLEncoder.encode(ym, "UTF-8")
                            , formBody);
            // The request is posted with an empty form body. The result is handled later in the
            // callback, so this method returns before displayNews is filled.
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                    try {
                        // The body is read as a JSON array of day-of-month numbers. If it cannot
                        // be parsed, the exception is printed and displayNews stays null. An error
                        // status has no body, and a reply for a month no longer shown is dropped;
                        // both leave displayNews as it is.
                        if (response.body() == null || !ym.equals(month.get(Calendar.YEAR) + df.format(month.get(Calendar.MONTH)+1))) {
                            return;
                        }
                        final JSONArray res = new JSONArray(response.body());

                        displayNews = new int[res.length()];
                        for (int i=0; i<res.length(); i++) {
                            // If an element is not an integer, getInt throws after displayNews has
                            // been assigned. The remaining entries stay 0 and no refresh is
                            // issued.
                            displayNews[i] = res.getInt(i);
                        }

                        CalendarAdapter.this.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace(System.out);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    //通信失敗時

                }
            });

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }
}
