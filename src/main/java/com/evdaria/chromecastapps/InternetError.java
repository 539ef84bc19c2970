/*
 * An error screen. It shows a message chosen by the caller through a string resource id, and its
 * retry button relaunches the app's launcher activity and then closes itself.
 */
package com.evdaria.chromecastapps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Shows the error whose string resource id is the extra "Error_msg" and lets the user start the
 * app again.
 */
public class InternetError extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_error);

        // 0 means no message was passed, so the layout's own text stays.
        int error_msg = getIntent().getIntExtra("Error_msg", 0);
        if (error_msg != 0)
            ((TextView) findViewById(R.id.internet_error_msg)).setText(error_msg);

        // The click listener reaches the activity through a weak reference; if the activity is
        // already gone when a click arrives, the click does nothing.
        final WeakReference<InternetError> activityRef = new WeakReference<>(this);
        findViewById(R.id.internet_error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InternetError activity = activityRef.get();
                if (activity == null) return;
                // Closes what sits above the launcher activity, which starts again and retries.
                Intent i = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(i);
                // Finishing this screen too keeps it from staying behind the relaunched activity.
                activity.finish();
            }
        });
    }
}
