/*
 * Holds back app start until the user accepts a privacy policy, which is shown from the asset
 * privacy.html. The preference start_terms records agreement: when it is already true, the screen
 * is never laid out and StartActivity opens after a 100 ms delay. Otherwise the policy loads in a
 * WebView with agree and dissent buttons, and agreeing commits the flag and then opens
 * StartActivity the same way.
 */
package jp.co.valvavio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

public class TermsActivity extends Activity {
    private final String TAG =TermsActivity.class.getSimpleName();

    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルバーを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        if(sp.getBoolean("start_terms", false)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // プライバシーポリシー認証が完了であれば処理を抜ける
                    Intent intent = new Intent(TermsActivity.this, StartActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 100);
            // Returning here keeps the layout and its button listeners from being set up.
            return;
        }

        setContentView(R.layout.activity_terms);

        WebView webView = (WebView)findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/privacy.html");

        ((Button)findViewById(R.id.termsDissentBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Yes only finishes this activity and leaves start_terms false, so the terms
                // appear again next time; no just dismisses the dialog.
                new AlertDialog.Builder(TermsActivity.this)
                        .setMessage(getResources().getString(R.string.dialog_message_dissent))
                        .setInverseBackgroundForced(true)
                        .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.btn_no), null)
                        .show();
            }
        });

        ((Button)findViewById(R.id.termsAgreeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit writes synchronously, so the flag is stored before StartActivity is
                // launched.
                sp.edit().putBoolean("start_terms", true).commit();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(TermsActivity.this, StartActivity.class);
                        startActivity(intent);
                        // finish removes this screen, so going back from StartActivity does not
                        // return to the terms.
                        finish();
                    }
                }, 100);
            }
        });
    }
}
