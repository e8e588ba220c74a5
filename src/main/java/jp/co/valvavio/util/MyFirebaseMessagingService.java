/*
 * Handles Firebase Cloud Messaging. On a new token it builds a Retrofit client and posts the
 * token, with the device's ANDROID_ID, to the app server, and saves both once the server replies
 * with success. On a data message it copies the payload into instance fields. Then, for a positive
 * id that differs from the stored push_id, it posts a notification that opens MainActivity and
 * launches AlertDialogActivity, both built from those fields. The fields are shared state, so they
 * must be set before sendNotification or sendDialog runs.
 */
package jp.co.valvavio.util;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

import jp.co.valvavio.AlertDialogActivity;
import jp.co.valvavio.BuildConfig;
import jp.co.valvavio.R;
import jp.co.valvavio.tab3d.MainActivity;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang.math.NumberUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Set in onNewToken and read by the registration callback; onMessageReceived uses its own
     * local instead.
     */
    private SharedPreferences sp;
    /**
     * Built in onNewToken, and sendRegistrationId needs it already set, so the client is built
     * before that call.
     */
    private ApiInterface apiInterface;
    /**
     * Payload of the latest data message; a key missing from a new payload overwrites the old
     * value with null for strings or 0 for numbers.
     */
    private String type;
    private int id;
    private String title;
    private String content;
    private int freePageId;
    private String thumbnail;
    private String publishdate;

    @Override
    public void onNewToken(String refreshedToken) {
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // インターセプター
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // header replaces any existing value for each name, and method keeps the original
                // verb and body unchanged.
                Request requestWithHeaders = request.newBuilder()
                        .header("Accept-Language", "jp")
                        .header("Content-Type", "application/json; charset=utf-8")
                        .method(request.method(), request.body())
                        .build();
                return chain.proceed(requestWithHeaders);
            }
        });
        //　ログインターセプター
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY logs the headers and full bodies of every call made by this client, including the
        // token and device id, so only debug builds log.
        loggingInterceptor.level(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        client.addInterceptor(loggingInterceptor);
        OkHttpClient httpClient = client.build();

        // The base URL resource must end with a slash or Retrofit rejects it; the scalars
        // converter turns the reply into the String that postParamsApi returns.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.url_getdata_base))
                .client(httpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        apiInterface = retrofit.create(ApiInterface.class);

        Log.d(TAG, "Refreshed token received");

        // Send the token to the app server.
        sendRegistrationId(refreshedToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From : " + remoteMessage.getFrom());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Check if message contains a data payload.
        Log.d(TAG, "remoteMessage.getData().size() : " + remoteMessage.getData().size());
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();

            type = data.get("type");
            // toInt yields 0 for a missing or non-numeric value, e.g. "abc" gives 0, which the id
            // check below then ignores.
            id = NumberUtils.toInt(data.get("id"), 0);
            title = data.get("title");
            content = data.get("content");
            freePageId = NumberUtils.toInt(data.get("freePageId"), 0);
            thumbnail = data.get("thumbnail");
            publishdate = data.get("publishdate");

            Log.d(TAG, "type : " + type);
            Log.d(TAG, "id : " + id);
            Log.d(TAG, "title : " + title);
            Log.d(TAG, "content : " + content);
            Log.d(TAG, "freePageId : " + freePageId);
            Log.d(TAG, "thumbnail : " + thumbnail);
            Log.d(TAG, "publishdate : " + publishdate);

            if (id > 0) {
                Log.d(TAG, "push_id: " + sp.getInt("push_id", 0));
                // Skips a message whose id equals the last saved push_id, e.g. a second delivery
                // of id 42 after 42 was saved.
                if (sp.getInt("push_id", 0) != id) {
                    sendNotification();
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    // push_id is written only while the keyguard restricts input, so the duplicate
                    // check above covers only ids that arrived on a locked screen.
                    if (keyguardManager.inKeyguardRestrictedInputMode()) {
                        sp.edit().putInt("push_id", id).commit();
                    }
                    sendDialog();
                }
            }
        }

        remoteMessage.getNotification();
    }

    private void sendRegistrationId(final String registrationId) {
        FormBody.Builder formBuilder = new FormBody.Builder();

        formBuilder.add("db", getString(R.string.app_id));
        // ANDROID_ID identifies the device to the server alongside the token.
        formBuilder.add("id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        formBuilder.add("os", "0");  // Androidは0
        formBuilder.add("reg", registrationId);

        // db is sent both in the form and in the query string, and a relative URL resolves against
        // the base URL.
        Call<String> call = apiInterface.postParamsApi(getString(R.string.url_registration) + "?db=" + getString(R.string.app_id), formBuilder.build());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                // Retrofit calls onResponse for any HTTP status, so these are saved only on a
                // successful reply. On failure nothing is stored.
                if (!response.isSuccessful()) return;
                sp.edit().putString("registration_id", registrationId).commit();
                sp.edit().putString("android_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)).commit();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        });
    }

    private void sendNotification() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // The extra's key is the payload type with the value true, so the receiving activity
        // learns the type from which key is present.
        intent.putExtra(type, true);
        intent.putExtra("id", id);
        intent.putExtra("freePageId", freePageId);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous pending intent for
        // MainActivity, so only the newest notification's extras are delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                getString(R.string.notification_channel_id));
        builder.setTicker(title);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0, and creating one whose id already exists leaves it
        // in place, so repeating this on every message keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.notification_channel_id);
            String channelName = getString(R.string.notification_channel_name);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed id means each new notification replaces the previous one instead of stacking.
        notificationManager.notify(R.string.app_name, builder.build());
    }

    private void sendDialog() {
        Intent intent = new Intent(this, AlertDialogActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("freePageId", freePageId);
        intent.putExtra("thumbnail", thumbnail);
        intent.putExtra("publishdate", publishdate);

        // Uses the same request code as sendNotification but targets another activity, so the two
        // pending intents don't replace each other.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        try {
            // Starts the dialog activity at once; CanceledException is thrown if the pending
            // intent was cancelled.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
