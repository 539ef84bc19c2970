/*
 * Shows one image full screen with pinch zoom. The URL comes from saved state or the intent
 * extras; Glide loads it fit-centered with a crossfade, and PhotoViewAttacher adds zoom and pan
 * gestures. The close button finishes the activity.
 */
package com.evdaria.chromecastapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import uk.co.senab.photoview.PhotoViewAttacher;

public class LoadImage extends AppCompatActivity implements View.OnClickListener {

    private String image_url;
    PhotoViewAttacher mAttacher;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key matches the one onCreate reads, so a recreated activity shows the same image.
        outState.putString("image_url", image_url);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_load_image);

        findViewById(R.id.close_dialog_btn).setOnClickListener(this);

        if (savedInstanceState == null) {
            savedInstanceState = this.getIntent().getExtras();
        }

        image_url = savedInstanceState.getString("image_url");

        // finish() does not return early, so the rest of onCreate still runs after it.
        if (image_url == null)
            finish();

        ImageView iv = findViewById(R.id.loaded_image);

        Glide.with(this)
                .load(image_url)
                .apply(RequestOptions.fitCenterTransform())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(iv);

        // The attacher takes over the ImageView's touch handling and image matrix to provide zoom.
        mAttacher = new PhotoViewAttacher(iv);

    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the attacher reference so it no longer points at the destroyed view.
        mAttacher = null;
    }

}
