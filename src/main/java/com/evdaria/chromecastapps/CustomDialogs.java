/*
 * Shows one of several layouts, picked by dialog type, inside a shared frame with a title, an OK
 * button, a dismiss button, an optional "don't ask again" checkbox and an optional native ad. The
 * constructor inflates the type's layout. The caller then sets the title, button texts and flags
 * and calls show(), and onCreate copies those values into the frame, so text setters only count
 * before the first show. Once the user has saved a "don't ask again" choice, show() shows nothing
 * and replays the stored button instead. The OK-button setters change the view directly after
 * creation and otherwise are applied in onCreate.
 */
package com.evdaria.chromecastapps;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;

public class CustomDialogs extends Dialog implements android.view.View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    public TextView btnYes, btnNo;
    private View main;

    private ColorStateList btn_ok_colors;

    private View custom_view;
    private CharSequence title;
    private CharSequence positive_btn_text;
    private CharSequence negative_btn_text;
    private int dialog_type;

    private CustomDialogsListener listener;

    private boolean attach_ad = false;
    private boolean ask_again_enabled = false;
    private boolean is_btn_ok_enabled = true;
    private boolean is_btn_ok_gone = false;
    private boolean is_created = false;
    /**
     * Either BTN_OK_PRIMARY or BTN_DISMISS_SECONDARY. It names the button that show() replays once
     * the preference is saved. It is also the only button that saves the preference when the
     * checkbox is ticked.
     */
    private int default_btn_clicked_in_auto_mode;

    /**
     * Zero means no radio group listener is wired in onCreate.
     */
    private int custom_radiobutton_listener_elemid;
    private CustomRadioButtonSelectedListener custom_radiobutton_listener_listener;

    public static final String ASK_AGAIN = "ask_again";

    public Activity activity;
    final WeakReference<CustomDialogs> dialogRef = new WeakReference<CustomDialogs>(CustomDialogs.this);

    public static final int TYPE_TEXT_VIEW = 1;
    public static final int TYPE_IMAGE_VIEW = 2;

    public static interface CustomDialogsListener {
        public void onOkBtnPressed();
    }

    public static interface CustomRadioButtonSelectedListener {
        public void onCustomRadioButtonSelected(RadioGroup group, int checkedId);
    }

    public static final int BTN_OK_PRIMARY = 1;
    public static final int BTN_DISMISS_SECONDARY = 2;

    public static final int GOTO_PLAY_DIALOG = 1;
    public static final int LOCKED_CONTENT = 2;
    public static final int REMOVE_ADS = 3;
    public static final int NO_ADS_WELCOME = 4;
    public static final int CAST_SCREEN_SELECTOR = 5;
    public static final int DATA_CONSUMPTION = 6;
    public static final int EXTERNAL_LINK = 7;

    public CustomDialogs(Activity activity, int dialog_type, CustomDialogsListener listener) {
        super(activity);
        // A transparent window background leaves only the inflated frame's own background visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.activity = activity;
        this.dialog_type = dialog_type;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated here, before onCreate, so setCustomLayerViewElement can fill it before the
        // dialog is shown.
        custom_view = inflater.inflate(getLayoutId(), null);

        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        main = layoutInflater.inflate(R.layout.dialog_frame, null);
        // The frame must be the content view before the findViewById calls below can reach its
        // children.
        this.setContentView(main);

        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((MaxHeightScrollView) findViewById(R.id.custom_view)).addView(custom_view);

        ((TextView) findViewById(R.id.yes_goto)).setText(positive_btn_text);
        ((TextView) findViewById(R.id.no_back)).setText(negative_btn_text);


        findViewById(R.id.no_back).setOnClickListener(this);
        findViewById(R.id.yes_goto).setOnClickListener(this);

        if (is_btn_ok_gone) {
            findViewById(R.id.yes_goto).setVisibility(View.GONE);
        }

        // A disabled OK button is grey and loses its click listener. Its colors are kept in
        // btn_ok_colors so setBtnOkEnabled can restore them.
        if (!is_btn_ok_enabled) {
            TextView btn_ok = findViewById(R.id.yes_goto);
            btn_ok_colors = btn_ok.getTextColors();
            btn_ok.setTextColor(Color.GRAY);
            btn_ok.setOnClickListener(null);
        }

        if (custom_radiobutton_listener_elemid != 0) {
            ((RadioGroup) findViewById(custom_radiobutton_listener_elemid)).setOnCheckedChangeListener(this);
        }

        is_created  = true;
    }

    /**
     * ATTENTION: Call this method after set values
     */
    @Override
    public void show() {
        // The key is "ask_again " plus the layout id, so each dialog type has its own saved
        // choice. When it is true nothing is shown: a primary default calls the OK listener, and
        // anything else just dismisses.
        if (AsyncPreferences.getInstance(activity.getApplication()).getBoolean(getAskAgainPreferencesName(), false)) {
            if (default_btn_clicked_in_auto_mode == BTN_OK_PRIMARY)
                listener.onOkBtnPressed();
            else dismiss();
        } else {
            super.show();

            if (attach_ad) {
                // The ad is taken from the cache at show time. An empty cache adds no ad and
                // leaves the separator untouched.
                NativeAd native_ad = UILApplication.native_ad_cache.getAd();
                if (native_ad != null) {
                    View ad_view = native_ad.getAdView();
                    RelativeLayout.LayoutParams ad_view_layoutparams
                            = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    ad_view_layoutparams.setMargins(5, 0, 5, 0);
                    // Opaque light grey: the alpha byte 0xFF comes first.
                    ad_view.setBackgroundColor(0xFFF2F2F2);
                    ad_view.setLayoutParams(ad_view_layoutparams);

                    findViewById(R.id.ad_separator).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.dialog_content_linearlayout)).addView(ad_view);
                }
            }

            // The checkbox stays visible only after setDontAskAgainEnabled(true, ...).
            if (!ask_again_enabled) findViewById(R.id.ask_again_cb).setVisibility(View.GONE);
        }
    }

    public void attachAd(boolean attach) {
        attach_ad = attach;
    }

    public void setDontAskAgainEnabled(boolean enabled, int default_btn_clicked_in_auto_mode) {
        ask_again_enabled = enabled;
        this.default_btn_clicked_in_auto_mode = default_btn_clicked_in_auto_mode;
    }

    @Override
    public void onClick(View v) {
        final CustomDialogs dialog = dialogRef.get();
        if (dialog == null)
            return;
        switch (v.getId()) {
            case R.id.yes_goto:
                // The choice is saved only if the checkbox is ticked and the pressed button
                // matches the default. For example, with BTN_OK_PRIMARY as default, ticking and
                // pressing dismiss saves nothing.
                if (((CheckBox) dialog.findViewById(R.id.ask_again_cb)).isChecked() && default_btn_clicked_in_auto_mode == BTN_OK_PRIMARY)
                    AsyncPreferences.getInstance(dialog.activity.getApplication()).putBoolean(dialog.getAskAgainPreferencesName(), true);
                listener.onOkBtnPressed();
                break;
            case R.id.no_back:
                if (((CheckBox) dialog.findViewById(R.id.ask_again_cb)).isChecked() && default_btn_clicked_in_auto_mode == BTN_DISMISS_SECONDARY)
                    AsyncPreferences.getInstance(dialog.activity.getApplication()).putBoolean(dialog.getAskAgainPreferencesName(), true);
                dismiss();
                break;
        }
        dismiss();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the group registered through setCustomElementRadioButtonSelectedListener is
        // forwarded.
        if (group.getId() == custom_radiobutton_listener_elemid)
            custom_radiobutton_listener_listener.onCustomRadioButtonSelected(group, checkedId);
    }

    private int getLayoutId() {
        // Maps each type constant to its layout. The same id also keys the ask-again preference.
        switch (dialog_type) {
            case GOTO_PLAY_DIALOG: return R.layout.dialog_goto_googleplay;
            case LOCKED_CONTENT: return R.layout.dialog_locked_country_app;
            case REMOVE_ADS: return R.layout.dialog_remove_ads;
            case NO_ADS_WELCOME: return R.layout.dialog_no_ads_welcome;
            case CAST_SCREEN_SELECTOR: return R.layout.dialog_cast_screen_selector;
            case DATA_CONSUMPTION: return R.layout.dialog_data_consumption;
            case EXTERNAL_LINK: return R.layout.dialog_external_link;
        }

        return 0;
    }

    private String getAskAgainPreferencesName() {
        return ASK_AGAIN+" "+getLayoutId();
    }

    @Override
    public void setTitle(@Nullable CharSequence title) {
        // Only stored; onCreate puts it in the frame, so a change after creation doesn't reach the
        // visible title.
        this.title = title;
    }
    @Override
    public void setTitle(int title_id) {
        setTitle(activity.getString(title_id));
    }

    public void setCustomLayerViewElement(int element_type, int element_id, CharSequence value) {
        // For TYPE_IMAGE_VIEW the value is the image source Glide loads, fit-centered with a
        // cross-fade. Any other type does nothing.
        switch (element_type) {
            case TYPE_TEXT_VIEW:
                ((TextView) custom_view.findViewById(element_id)).setText(value);
                break;
            case TYPE_IMAGE_VIEW:
                ImageView image_view = custom_view.findViewById(element_id);
                Glide.with(activity)
                        .load(value)
                        .apply(RequestOptions.fitCenterTransform())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(image_view);
                break;
        }
    }

    public void setPositiveButton(CharSequence text) {
        positive_btn_text = text;
    }

    public void setDismissMessage(CharSequence text) {
        negative_btn_text = text;
    }

    public void setBtnOkGone() {
        is_btn_ok_gone = true;
        // Before onCreate only the flag is set, and onCreate hides the button.
        if (is_created) {
            TextView btn_ok = findViewById(R.id.yes_goto);
            if (btn_ok != null)
                btn_ok.setVisibility(View.GONE);
        }
    }

    public void setBtnOkDisabled() {
        is_btn_ok_enabled = false;
        if (is_created) {
            TextView btn_ok = findViewById(R.id.yes_goto);
            if (btn_ok != null) {
                btn_ok_colors = btn_ok.getTextColors();
                btn_ok.setTextColor(Color.GRAY);
                btn_ok.setOnClickListener(null);
            }
        }
    }

    public void setBtnOkEnabled() {
        is_btn_ok_enabled = true;
        if (is_created) {
            TextView btn_ok = findViewById(R.id.yes_goto);
            if (btn_ok != null) {
                // Colors are restored only if they were saved by an earlier disable on a created
                // dialog.
                if (btn_ok_colors != null)
                    btn_ok.setTextColor(btn_ok_colors);
                btn_ok.setOnClickListener(this);
            }
        }
    }

    public void setCustomElementRadioButtonSelectedListener(int elem_id, CustomRadioButtonSelectedListener listener) {
        // Stored for onCreate, which wires the listener, so it takes effect only if set before the
        // dialog is first created.
        custom_radiobutton_listener_elemid = elem_id;
        custom_radiobutton_listener_listener = listener;
    }
}
