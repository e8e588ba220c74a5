/*
 * Shows a notification as a dialog over the lock screen and turns the screen on when it opens.
 * onCreate sets the lock-screen behaviour and picks a black theme while the keyguard restricts
 * input, or a translucent theme otherwise. onNewIntent stores each new intent so that onResume
 * reads the latest one. onResume copies the intent's notification fields into the arguments of a
 * NotificationDialogFragment and marks the intent so the same intent is not shown twice.
 */
package jp.co.valvavio;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public class AlertDialogActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 27, these two activity calls replace the window flags used below and give the
        // same behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            // For API < 27, the window flags are needed instead.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            );
        }

        KeyguardManager km=(KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        Log.d("AlertDialogActivity", "inKeyguardRestrictedInputMode = "+km.inKeyguardRestrictedInputMode());
        if (km.inKeyguardRestrictedInputMode()) {
            setTheme(R.style.Black);
        } else {
            setTheme(R.style.Translucent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent in onResume would still return the intent that first started the
        // activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An intent whose dialog is already up (a resume after the screen turned off and on) adds
        // none; a new intent has no mark yet.
        if (getIntent().getBooleanExtra("dialogShown", false)) return;
        getIntent().putExtra("dialogShown", true);

        Bundle bundle = new Bundle();
        // A missing int extra becomes 0 in the arguments, and a missing string extra becomes null.
        bundle.putInt("id", getIntent().getIntExtra("id", 0));
        bundle.putString("type", getIntent().getStringExtra("type"));
        bundle.putString("title", getIntent().getStringExtra("title"));
        bundle.putString("content", getIntent().getStringExtra("content"));
        bundle.putInt("freePageId", getIntent().getIntExtra("freePageId", 0));
        bundle.putString("thumbnail", getIntent().getStringExtra("thumbnail"));
        bundle.putString("publishdate", getIntent().getStringExtra("publishdate"));


        // Each new intent adds another dialog fragment, so every new intent brings up its own dialog.
        NotificationDialogFragment notificationDialogFragment = new NotificationDialogFragment();
        notificationDialogFragment.setCancelable(false);
        notificationDialogFragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(notificationDialogFragment, "NotificationDialog");
        // Allowing state loss keeps the commit from throwing if the activity's state was already
        // saved; in that case the added dialog may not survive a restore.
        ft.commitAllowingStateLoss();
    }
}
