/*
 * Shows the rating prompt that AppRaterCustomized starts, and records the result in the same
 * "apprater" preferences. The star bar chooses what is offered: exactly 5 stars shows the store
 * rating button, and any other rating shows the feedback button. Every rating change sets the
 * don't-show-again flag. The later button and Back instead reset the launch count and the
 * first-launch time and set remind-later, so app_launched then uses the remind-later thresholds.
 * Each listener reaches the activity through a weak reference and returns early if it is gone.
 */
package com.evdaria.chromecastapps;

import static com.evdaria.chromecastapps.AppRaterCustomized.PREF_DONT_SHOW_AGAIN;
import static com.evdaria.chromecastapps.AppRaterCustomized.PREF_FIRST_LAUNCHED;
import static com.evdaria.chromecastapps.AppRaterCustomized.PREF_LAUNCH_COUNT;
import static com.evdaria.chromecastapps.AppRaterCustomized.PREF_NAME;
import static com.evdaria.chromecastapps.AppRaterCustomized.PREF_REMIND_LATER;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.willy.ratingbar.BaseRatingBar;
import com.willy.ratingbar.ScaleRatingBar;

import java.lang.ref.WeakReference;

public class AppRatrCustomScreen extends AppCompatActivity {

    /**
     * Opened in onCreate and set to null in onDestroy; every write checks it for null first.
     */
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
        super.onCreate(savedInstanceState);
        final WeakReference<AppRatrCustomScreen> activityRef = new WeakReference<AppRatrCustomScreen>(this);
        setContentView(R.layout.activity_app_ratr_custom_screen);
        // The window takes the full screen width but only the height of its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        TextView ratttr_big_text = findViewById(R.id.ratttr_big_text);
        // The "%app_name%" placeholder in the string resource is replaced with the app name.
        ratttr_big_text.setText(getString(R.string.how_would_you_rate).replace("%app_name%", getString(R.string.app_name)));
        ((ScaleRatingBar) findViewById(R.id.simpleRatingBar)).setOnRatingChangeListener(new BaseRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(BaseRatingBar simpleRatingBar, float rating) {
                AppRatrCustomScreen act = activityRef.get();
                if (act == null) {
                    return;
                }
                // Only exactly 5 takes this branch; a rating of 4.5 shows the feedback option
                // instead.
                if (rating == 5) {
                    TextView appratr_info_text = act.findViewById(R.id.appratr_info_text);
                    appratr_info_text.setText(act.getString(R.string.no_better_to_share_your_love).replace("%app_name%", act.getString(R.string.app_name)));
                    act.findViewById(R.id.rattr_feedback).setVisibility(View.GONE);
                    act.findViewById(R.id.rattr_rate_google_play).setVisibility(View.VISIBLE);
                } else {
                    TextView appratr_info_text = act.findViewById(R.id.appratr_info_text);
                    appratr_info_text.setText(act.getString(R.string.give_us_feedback));
                    act.findViewById(R.id.rattr_feedback).setVisibility(View.VISIBLE);
                    act.findViewById(R.id.rattr_rate_google_play).setVisibility(View.GONE);
                }
                // The flag is written as soon as any star is chosen. If the user then leaves by
                // Back or the later button, laterbuttonAction sets it back to false.
                if (act.editor != null) {
                    act.editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
                    AppRaterCustomized.commitOrApply(act.editor);
                }
            }
        });
        findViewById(R.id.rattr_no_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppRatrCustomScreen act = activityRef.get();
                if (act == null) {
                    return;
                }
                act.laterbuttonAction();
            }
        });
        findViewById(R.id.rattr_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppRatrCustomScreen act = activityRef.get();
                if (act == null) {
                    return;
                }
                // Opens ExternalWeb with the feedback url and title as extras, then closes this
                // prompt.
                Intent intent = new Intent(act.getApplicationContext(), ExternalWeb.class);
                intent.putExtra("url", act.getString(R.string.feedback_url));
                intent.putExtra("title", act.getString(R.string.share_us_your_feedback));
                act.startActivity(intent);
                act.finish();
            }
        });
        findViewById(R.id.rattr_rate_google_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppRatrCustomScreen act = activityRef.get();
                if (act == null) {
                    return;
                }
                // If no store app can handle the intent, rateNow only logs it; the prompt closes
                // either way.
                AppRaterCustomized.rateNow(act);
                act.finish();
            }
        });
    }

    /**
     * With the default remind-later values of 3 days or 7 launches, the prompt returns when the
     * next launches raise the count from 0 to 7, or 3 days after this moment, whichever comes
     * first.
     */
    private void laterbuttonAction() {
        if (editor != null) {
            editor.putLong(PREF_FIRST_LAUNCHED, System.currentTimeMillis());
            editor.putLong(PREF_LAUNCH_COUNT, 0);
            editor.putBoolean(PREF_REMIND_LATER, true);
            editor.putBoolean(PREF_DONT_SHOW_AGAIN, false); //So the prompt can show again
            AppRaterCustomized.commitOrApply(editor);
        }
        // Runs even when the editor is null, so the screen always closes.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back counts as "later", and closing goes through finish instead of the default handling.
        laterbuttonAction();
    }

    @Override
    protected void onDestroy() {
        // Clearing the editor makes listener callbacks that arrive after destruction skip their
        // preference writes.
        editor = null;
        super.onDestroy();
    }
}
