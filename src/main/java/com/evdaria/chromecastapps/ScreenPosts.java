/*
 * Main screen activity that shows category feeds as tabbed pages in a ViewPager, with a navigation
 * drawer of app actions and cast controls. onCreate fills the drawer, runs startPages (which
 * relaunches the app and finishes when the stored database name differs from the bundled one, then
 * sets drawer item states), then loadCategoryPages builds the pages: an optional "my list" page,
 * one page per category_feeds entry, and a final search page. onResume refreshes adapters that the
 * application object flagged as updated and registers a connectivity listener that drives the
 * drawer header and the internet error banner; onPause unregisters it. Anonymous listeners reach
 * the activity through a WeakReference and return early once it has been collected, and
 * customDialog holds whichever dialog was built last.
 */
package com.evdaria.chromecastapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.screencast.AppCompatCastScreenActivity;
import com.verticaltablayout.src.VerticalTabLayout;
import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;
import com.zplesac.connectionbuddy.models.ConnectivityState;
import com.zplesac.connectionbuddy.models.ConnectivityType;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScreenPosts extends AppCompatCastScreenActivity implements ScreenPostsListFragment.OnItemSelectedListener {

    /**
     * Intent actions for the system cast and wireless display settings screens;
     * mirrorCastSystemWay launches each one only through an activity that belongs to a system app.
     */
    public static final String ACTION_CAST_SETTINGS = "android.settings.CAST_SETTINGS";
    public static final String ACTION_WIFI_DISPLAY_SETTINGS = "android.settings.WIFI_DISPLAY_SETTINGS";

    /**
     * Preference key set to true by the no-ads welcome dialog's OK handler; startPages shows that
     * dialog only while this key reads false.
     */
    private static final String NO_ADS_WELCOME_SHOWED="noads_welcome_showed";

    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int SELECT_CAST_METHOD_REQUEST= 1;


    /**
     * Opened by the action bar home button and closed after most drawer selections; set to null in
     * onDestroy.
     */
    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    /**
     * Built by loadCategoryPages; its last page is always the search page, which the search action
     * jumps to by index.
     */
    ViewPager pager = null;
    PostsListPagerAdapter pagerAdapter;
    /**
     * Id of the radio button last chosen in the cast method dialog. The dialog's OK button stays
     * disabled until a choice is made, so the OK handler reads a value set by the radio listener.
     */
    private int cast_method_selected;
    /**
     * Holds the dialog built last by any of the dialog methods; the radio listener reaches it
     * through this field to enable OK.
     */
    private CustomDialogs customDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_posts_main);

        //Inicia la toolbar/actionbar
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        // Installing the toolbar as the support action bar is what makes getSupportActionBar below
        // return a non-null bar.
        setSupportActionBar(toolbar);

        // On API 21 and above the status bar is drawn translucent over the layout.
        if  (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Set the menu icon instead of the launcher icon.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            // The home button now shows a menu icon; pressing it sends android.R.id.home to
            // onOptionsItemSelected, which opens the drawer.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // startPages and loadCategoryPages both call navigationView.getMenu() without a null
        // check, so the layout must provide nav_view.
        navigationView=findViewById(R.id.nav_view);
        if (navigationView != null)
            setupDrawerContent(navigationView);

        // Assigned after the drawer listener is installed; the listener reads mDrawerLayout only
        // when an item is tapped, by which point it is set.
        mDrawerLayout = findViewById(R.id.drawer_layout);



        // startPages runs before the pages are built so the drawer item titles and visibility are
        // set first.
        startPages();
        loadCategoryPages();

        if (getString(R.string.is_favorites_enabled).equals("true"))
        {

            // When opened from a notification, or when there are no favorites, the pager starts at
            // index 1, the first category page, instead of the "my list" page at index 0. Example:
            // pages [my list, catA, catB, search] start on catA.
            if ((((UILApplication) getApplication()).is_comming_from_notification) || (!(((UILApplication) getApplication()).favorites_manager.thereIsFavorites()))) { //it comes from a notification
                pager.setCurrentItem(1);
            }
        }


    }



    @Override
    public void onResume() {
        super.onResume();

        //cancelamos las notificaciones que siguen activas
        ((UILApplication)getApplication()).cancelNotifications();

        //recorremos las categorías y si han sido actualizadas, refrescamos todo
        Iterator it = ((UILApplication)getApplication()).mRecyclerViewItemsHasBeenUpdated.entrySet().iterator();
        // Walks the category-to-flag map; each category flagged true has its adapter notified and
        // its flag reset to false, so a later resume refreshes it again only if it is flagged
        // anew.
        while (it.hasNext())
        {
            Map.Entry pairs = (Map.Entry)it.next();
            if ((boolean)pairs.getValue())
            {
                ((UILApplication)getApplication()).getRecyclerViewAdapterByCategory((String)pairs.getKey()).notifyDataSetChanged();
                ((UILApplication)getApplication()).mRecyclerViewItemsHasBeenUpdated.put((String)pairs.getKey(),false);
            }
        }


        // The flag is static, so once the close button clears it the banner stays hidden on every
        // later resume for the life of the process.
        if (!UILApplication.is_network_advice_on)
            findViewById(R.id.internet_error_layout).setVisibility(View.INVISIBLE);


        // The connectivity listener and the click handler hold only a weak reference, so they do
        // not keep the activity reachable; each callback returns early when get() yields null.
        final WeakReference<ScreenPosts> activityRef = new WeakReference(ScreenPosts.this);
        //escuchamos cuándo hay internet y cuando no
        ConnectionBuddy.getInstance().registerForConnectivityEvents(this, new ConnectivityChangeListener() {
            @Override
            public void onConnectionChange(ConnectivityEvent event) {
                ScreenPosts screen=activityRef.get();
                if (screen==null) return;

                // Header view 0 is the drawer header whose wifi icon and label are updated below.
                View header = screen.navigationView.getHeaderView(0);
                // The header tracks the network type, not the event state: a mobile data link
                // shows "not connected" here even though the CONNECTED event below still hides the
                // banner.
                ConnectivityType  connectivityType=ConnectionBuddy.getInstance().getNetworkType((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE));
                if (connectivityType== ConnectivityType.WIFI)
                {
                    ((ImageView) header.findViewById(R.id.wifi_status_icon)).setImageResource(R.drawable.ic_wifi_white_24dp);
                    ((TextView) header.findViewById(R.id.wifi_status_name)).setText(getString(R.string.wifi_connected));
                }
                else
                {
                    ((ImageView) header.findViewById(R.id.wifi_status_icon)).setImageResource(R.drawable.ic_signal_wifi_off_white_24dp);
                    ((TextView) header.findViewById(R.id.wifi_status_name)).setText(getString(R.string.not_connected));
                }



                if (UILApplication.is_network_advice_on)
                {
                    // The banner follows the event: hidden on CONNECTED, shown on any other state.
                    if (event.getState()== ConnectivityState.CONNECTED)
                        screen.findViewById(R.id.internet_error_layout).setVisibility(View.INVISIBLE);
                    else
                    {
                        // Checking visibility first means the NoInternet analytics event is logged
                        // once per change to the shown state, not on every repeated disconnect
                        // event.
                        if (screen.findViewById(R.id.internet_error_layout).getVisibility()!=View.VISIBLE)
                        {
                            screen.findViewById(R.id.internet_error_layout).setVisibility(View.VISIBLE);
                            (((UILApplication)screen.getApplication())).userAction("NoInternet_floaterror","");
                        }

                    }
                }
            }
        });

        findViewById(R.id.close_internet_checker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenPosts screen=activityRef.get();
                if (screen==null) return;
                screen.findViewById(R.id.internet_error_layout).setVisibility(View.INVISIBLE);
                // Clearing the static flag turns off the banner for all later connectivity events
                // and resumes.
                UILApplication.is_network_advice_on=false;
            }
        });

        // Started on each resume.
        UILApplication.startMiniController(this);



    }

    /**
     * Queries activities that match the intent with the default category and returns the first
     * whose application carries FLAG_SYSTEM. Packages that cannot be looked up are skipped, and
     * null is returned when no system handler exists. Example: if a third-party app is listed
     * before the system settings app, the system one is still chosen.
     */
    private ResolveInfo getSystemResolveInfo(Intent intent) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> alist = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : alist) {
            try {
                ApplicationInfo applicationInfo = pm.getApplicationInfo(resolveInfo.activityInfo.packageName, 0);
                // FLAG_SYSTEM is a bit in flags, so a nonzero AND result marks a system app.
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    return resolveInfo;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // package not found; skip it
            }
        }
        return null;
    }

    /**
     * Launches with NEW_TASK and CLEAR_TOP; a SecurityException is swallowed, so when the platform
     * refuses the launch nothing is shown and no error reaches the caller.
     */
    private void startSettingsActivity(Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (SecurityException exception) {
            // not allowed to start this activity; ignore
        }
    }








    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Unregistering here pairs with the registration in onResume, so each visible period has
     * exactly one connectivity listener; the keyboard is hidden before the screen leaves.
     */
    @Override
    protected void onPause() {
        SearchListFragment.hideKeyboard(this);
        ConnectionBuddy.getInstance().unregisterFromConnectivityEvents(this);

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }




    /**
     * Fills the drawer header with the OS release, product name and app name, sets menu titles and
     * visibility from resources and preferences, then installs the item listener.
     */
    private void setupDrawerContent(NavigationView navigationView) {

        View header=navigationView.getHeaderView(0);

        ((TextView)header.findViewById(R.id.android_version)).setText("Android " + Build.VERSION.RELEASE);
        ((TextView)header.findViewById(R.id.phone_name)).setText(Build.PRODUCT);

        ((TextView)header.findViewById(R.id.app_name)).setText(getString(R.string.app_name)+" 0.4");

        // The share title comes from a template whose %app_name% placeholder is replaced with the
        // app name.
        navigationView.getMenu().findItem(R.id.nav_share).setTitle(getString(R.string.share_app).replace("%app_name%",getString(R.string.app_name)));



        // The notifications preference defaults to true; when it is off, the item offers to enable
        // notifications instead of the default title.
        if (!(AsyncPreferences.getInstance(getApplication())).getBoolean("notifications",true))
        {
            navigationView.getMenu().findItem(R.id.nav_disable_notif).setTitle(getString(R.string.enable_notifications));
        }

        if (!((UILApplication) getApplication()).areAdsEnabled())
        {
            navigationView.getMenu().findItem(R.id.disable_starting_ad).setTitle(getString(R.string.enable_start_ad));
        }

        // Items that open a URL are hidden when that URL string is empty. Share is hidden only
        // when nav_share_option is exactly "false", while data consumption is shown only when its
        // flag is exactly "true".
        navigationView.getMenu().findItem(R.id.nav_suggestion).setVisible((!getString(R.string.url_app_suggestion).equals("")));
        navigationView.getMenu().findItem(R.id.drawer_promoted_app).setVisible((!getString(R.string.drawer_promoted_apps_url).equals("")));
        navigationView.getMenu().findItem(R.id.nav_help).setVisible((!getString(R.string.help_url).equals("")));

        navigationView.getMenu().findItem(R.id.nav_share).setVisible((!getString(R.string.nav_share_option).equals("false")));

        navigationView.getMenu().findItem(R.id.data_consumption).setVisible((getString(R.string.data_consumption_visible).equals("true")));

        //allow weak references
        final WeakReference<ScreenPosts> activityRef = new WeakReference(ScreenPosts.this);


        // Each branch logs an analytics action before acting.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        ScreenPosts screen=activityRef.get();
                        // Returns true, marking the tap as handled, even when the activity has
                        // already been collected.
                        if (screen==null) return true;

                        // Branches that return directly skip the shared closeDrawers at the end:
                        // the notification and ad toggles, the promoted app and mirroring leave
                        // the drawer open, while share, suggestion, help and rate close it
                        // themselves.
                        switch (menuItem.getItemId()) {
                            case R.id.data_consumption:
                                ((UILApplication) screen.getApplication()).userAction("drawer_menu","data_consumption");
                                screen.showDataConsumptionDialog();
                                break;
                            case R.id.nav_share:
                                ((UILApplication)screen.getApplication()).userAction("Menu_Share_app","");
                                screen.mDrawerLayout.closeDrawers();
                                screen.share_app();
                                return true;
                            case R.id.nav_suggestion:
                                ((UILApplication)screen.getApplication()).userAction("Menu_Suggest_new_app","");
                                screen.mDrawerLayout.closeDrawers();
                                screen.suggest_app();
                                return true;
                            case R.id.nav_help:
                                ((UILApplication)screen.getApplication()).userAction("Menu_Help","");
                                screen.mDrawerLayout.closeDrawers();
                                screen.help_app();
                                return true;
                            case R.id.nav_rateup:
                                ((UILApplication)screen.getApplication()).userAction("Menu_Rateus","");
                                screen.mDrawerLayout.closeDrawers();
                                screen.rateUs();
                                return true;
                            case R.id.nav_disable_notif:
                                ((UILApplication)screen.getApplication()).userAction("Menu_ToggleNotifications","");
                                screen.toggleNotifications();
                                return true;

                            case R.id.disable_starting_ad:
                                ((UILApplication)screen.getApplication()).userAction("Menu_TooggleStartAd","");
                                screen.toggleStartAd();
                                return true;
                            case R.id.drawer_promoted_app:
                                ((UILApplication)screen.getApplication()).userAction("drawer_menu","promoted_app");
                                ((UILApplication)screen.getApplication()).userAction("Menu_PromotedApp","");
                                screen.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.drawer_promoted_apps_url))));
                                return true;
                            // Below API 21 this item does nothing; startPages hides it there as
                            // well.
                            case R.id.screen_mirroring:
                                if  (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                                    screen.launchCastMirroringDialog();
                                return true;
                            default:

                                break;
                        }

                        // Reached by data_consumption and by ids not listed above.
                        screen.mDrawerLayout.closeDrawers();
                        return true;
                    }
                });
    }



    /**
     * The search action jumps to the last page by index. Example: with pages [my list, catA, catB,
     * search] the count is 4, so index 3, the search page that loadCategoryPages always adds last.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            case R.id.action_search:
                ((UILApplication)getApplication()).userAction("Menu_Search","");
                pager.setCurrentItem(pager.getAdapter().getCount()-1);
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }

    }




    /**
     * Called by the list fragment when a post is tapped; the link is passed on to the detail
     * screen.
     */
    @Override
    public void onPostItemSelected(String link) {
        startDetailActivity(link);

    }






    /**
     * Creates the adapter and adds pages in a fixed order: "my list" first when favorites are
     * enabled, then each category, then search. It then binds the pager to whichever tab layout
     * the current layout contains.
     */
    public void loadCategoryPages()
    {
        pager=findViewById(R.id.screenposts_pager);
        pagerAdapter = new PostsListPagerAdapter(getSupportFragmentManager());

        String[] cat_array=getResources().getStringArray(R.array.category_feeds);


        // Applies the same share visibility rule as setupDrawerContent.
        navigationView.getMenu().findItem(R.id.nav_share).setVisible((!getString(R.string.nav_share_option).equals("false")));

        // When favorites are enabled this page sits at index 0, which is why onCreate may start on
        // index 1.
        if (getString(R.string.is_favorites_enabled).equals("true"))
            pagerAdapter.addFragment(FragmentsDataEntity.SCREENPOSTS,FragmentsDataEntity.MY_LIST_TAGKEY_CONST,getString(R.string.add_my_list));
        for (String cat:cat_array)
        {
            String[] element=cat.split(",");



            // Each category_feeds entry must hold at least three comma-separated fields, or this
            // throws. An entry "A,B,C" adds a page titled A with key C, and field B is not read
            // here. Every category page follows the "my_list" page, so the pages keep the
            // array order.
            pagerAdapter.addFragment(FragmentsDataEntity.SCREENPOSTS,element[2],element[0]);

        }

        // The search page always comes last, with no key; the search action in
        // onOptionsItemSelected depends on this position.
        pagerAdapter.addFragment(FragmentsDataEntity.SEARCH,null,getString(R.string.search));

        pager.setAdapter(pagerAdapter);
        pager.setVisibility(View.VISIBLE);
        // A layout holds either horizontal sliding_tabs or a vertical tab layout; destroyPages
        // makes the same choice when unbinding.
        if (findViewById(R.id.sliding_tabs) != null)
            ((TabLayout) findViewById(R.id.sliding_tabs)).setupWithViewPager(pager);
        else
            ((VerticalTabLayout) findViewById(R.id.verticaltablayout)).setupWithViewPager(pager);
    }



    /**
     * Opens the suggestion form URL in ExternalWeb, passed through the "url" and "title" extras.
     */
    private void suggest_app() {
        ((UILApplication)getApplicationContext()).userAction("drower_menu","suggest_app");
        Intent intent=new Intent(this,ExternalWeb.class);
        intent.putExtra("url",getString(R.string.url_app_suggestion));
        intent.putExtra("title",getString(R.string.send_suggestion));
        startActivity(intent);
    }

    /**
     * Opens the help URL in ExternalWeb with the help label as its title.
     */
    private void help_app() {
        ((UILApplication)getApplicationContext()).userAction("drower_menu","help");
        Intent intent=new Intent(this,ExternalWeb.class);
        intent.putExtra("url",getString(R.string.help_url));
        intent.putExtra("title",getString(R.string.help_label));
        startActivity(intent);
    }

    /**
     * Opens the mail subscription page in ExternalWeb.
     */
    private void list_subscription() {
        Intent intent=new Intent(this,ExternalWeb.class);
        intent.putExtra("url",getString(R.string.mail_subscription_url));
        intent.putExtra("title",getString(R.string.mail_subscription_title));
        startActivity(intent);
    }

    /**
     * Opens the feedback page in ExternalWeb.
     */
    private void dontlike() {
        Intent intent=new Intent(this,ExternalWeb.class);
        intent.putExtra("url",getString(R.string.feedback_url));
        intent.putExtra("title",getString(R.string.share_us_your_feedback));
        startActivity(intent);
    }

    /**
     * Sends a plain text share through a chooser; subject and body are built from templates with
     * placeholders filled in.
     */
    private void share_app() {
        ((UILApplication)getApplicationContext()).userAction("drawer_menu","share_app");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");


        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject).replace("%app_title%",getString(R.string.app_name)));
        // %app_title% is replaced with the app name and %package_name% with this package's name.
        // Example: a body "Try %app_title%: id=%package_name%" becomes "Try <app name>:
        // id=com.evdaria.chromecastapps".
        String shareBody = getString(R.string.share_content).replace("%app_title%",getString(R.string.app_name)).replace("%app_title%",getString(R.string.app_name)).replace("%package_name%",getPackageName());

        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
    }

    /**
     * Opens the store URL from market_url with ACTION_VIEW.
     */
    private void rateUs() {
        ((UILApplication)getApplicationContext()).userAction("drawer_menu","rate_us");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.market_url)));
        startActivity(intent);
    }
    /**
     * The mirroring item's title serves as the state: if it equals start_mirroring the method
     * chooser is shown, otherwise mirroring is stopped. startAppCastMirroring and
     * stopAppCastMirroring swap the title, which keeps this toggle in step.
     */
    @SuppressLint("NewApi")
    private void launchCastMirroringDialog() {

        if (navigationView.getMenu().findItem(R.id.screen_mirroring).getTitle().equals(getString(R.string.start_mirroring)))
        {
            ((UILApplication)getApplicationContext()).userAction("drawer_menu","start_mirroring");

            showCastScreenDialog();
        }
        else
        {
            ((UILApplication)getApplicationContext()).userAction("drawer_menu","stop_mirroring");
            stopAppCastMirroring();
        }




    }
    /**
     * Builds the cast method chooser with OK disabled; selecting a radio option enables it. On OK,
     * option1 opens the system cast settings and option2 starts in-app mirroring; any other id
     * does nothing.
     */
    @SuppressLint("NewApi")
    private void showCastScreenDialog() {



        //allow weak references
        final WeakReference<ScreenPosts> activityRef = new WeakReference(ScreenPosts.this);

        customDialog=new CustomDialogs(this,CustomDialogs.CAST_SCREEN_SELECTOR,new CustomDialogs.CustomDialogsListener() {
            @Override
            public void onOkBtnPressed() {
                ScreenPosts screen=activityRef.get();
                if (screen==null) return;

                switch (screen.cast_method_selected) {

                    case R.id.option1:
                        screen.mirrorCastSystemWay();
                        break;
                    case R.id.option2:
                        screen.startAppCastMirroring();
                        break;
                }
            }
        });
        // Stores the chosen radio id on the activity and enables OK, so onOkBtnPressed always sees
        // a selection.
        customDialog.setCustomElementRadioButtonSelectedListener(R.id.cast_method_selector_rg, new CustomDialogs.CustomRadioButtonSelectedListener() {
            @Override
            public void onCustomRadioButtonSelected(RadioGroup radioGroup, int id) {
                ScreenPosts screen=activityRef.get();
                if (screen==null) return;

                screen.cast_method_selected=id;
                screen.customDialog.setBtnOkEnabled();

            }
        });
        customDialog.setTitle(getString(R.string.cast_screen_title));
        customDialog.setPositiveButton(getString(R.string.continue_btn));
        customDialog.setDismissMessage(getString(R.string.cancel));
        customDialog.setBtnOkDisabled();
        customDialog.attachAd(true);
        customDialog.show();

    }


    /**
     * When ads are off, the start ad is turned back on at once and the title changes to "disable".
     * When ads are on, a premium dialog is shown; accepting it turns start_ad off, resets the
     * application's recycler items and adapters, opens OnboardingActivity and finishes this
     * screen.
     */
    private void toggleStartAd()
    {
        ((UILApplication)getApplicationContext()).userAction("drawer_menu","toggle_ads");
        if (!((UILApplication) getApplication()).areAdsEnabled())
        {
            ((UILApplication)getApplication()).userAction("RemoveAd_ReEnable","");
            AsyncPreferences.getInstance(getApplication()).putBoolean("start_ad",true);
            navigationView.getMenu().findItem(R.id.disable_starting_ad).setTitle(getString(R.string.disable_start_ad));


        }
        else
        {
            //allow weak references
            final WeakReference<ScreenPosts> activityRef = new WeakReference(ScreenPosts.this);

            customDialog=new CustomDialogs(this,CustomDialogs.REMOVE_ADS,new CustomDialogs.CustomDialogsListener() {
                @Override
                public void onOkBtnPressed() {
                    ScreenPosts screen=activityRef.get();
                    if (screen==null) return;

                    ((UILApplication)getApplication()).userAction("RemoveAd_dialog_accepted","");
                    AsyncPreferences.getInstance(getApplication()).putBoolean("start_ad",false);

                    ((UILApplication) getApplication()).resetRecylcerViewItems();
                    ((UILApplication) getApplication()).resetRecyclerViewAdapters();
                    // The shared lists were just reset, so this screen is replaced rather than
                    // kept with stale pages.
                    Intent intent=new Intent(getApplicationContext(),OnboardingActivity.class);
                    startActivity(intent);
                    finish();

                }
            });
            customDialog.setTitle(getString(R.string.premium_feature));

            customDialog.setCustomLayerViewElement(CustomDialogs.TYPE_TEXT_VIEW,R.id.remove_all_text,getString(R.string.unlock_premium_version).replace("%app_name%",getString(R.string.app_name)));
            customDialog.setPositiveButton(getString(R.string.continue_btn));
            customDialog.setDismissMessage(getString(R.string.cancel));
            customDialog.show();
        }

    }

    /**
     * Flips the notifications preference, which defaults to true, and sets the item title to the
     * action the next tap will perform.
     */
    private void toggleNotifications()
    {
        ((UILApplication)getApplicationContext()).userAction("drawer_menu","toggle_notifications");
        AsyncPreferences prefs=AsyncPreferences.getInstance(getApplication());
        if (!prefs.getBoolean("notifications",true))
        {
            prefs.putBoolean("notifications",true);
            navigationView.getMenu().findItem(R.id.nav_disable_notif).setTitle(getString(R.string.disable_notifications));
        }
        else
        {
            prefs.putBoolean("notifications",false);
            navigationView.getMenu().findItem(R.id.nav_disable_notif).setTitle(getString(R.string.enable_notifications));
        }
    }


    //[chromecast]
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The cast button is set up only when the videos cast app id is non-empty and
        // ChromecastManager reports cast available; otherwise media_route_menu_item stays as
        // inflated. The route dialogs use a themed dialog factory.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.screenposts_appbar_actions, menu);


        //cast
        if (!getString(R.string.chromecast_videoscast_app_id).equals("") && (ChromecastManager.chromecast_available))
        {
            MenuItem mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),menu,R.id.media_route_menu_item);
            MediaRouteButton mediaRouteButton = (MediaRouteButton) mediaRouteMenuItem.getActionView();
            mediaRouteButton.setDialogFactory(new ThemeableMediaRouteDialogFactory());
        }





        // Returning true makes the inflated menu visible.
        return true;

    }

    /**
     * Detaches views and the adapter from the pager, releases the adapter, and unbinds the tab
     * layout. The null checks let it run even when the pages were never built.
     */
    private void destroyPages() {
        if(pager != null) {
            pager.removeAllViews();
            pager.setAdapter(null);
        }
        pager=null;

        if(pagerAdapter!=null)
        {
            pagerAdapter.destroyAdapter();
            pagerAdapter=null;
        }

        if (findViewById(R.id.sliding_tabs) != null)
            ((TabLayout) findViewById(R.id.sliding_tabs)).setupWithViewPager(null);
        else
            ((VerticalTabLayout) findViewById(R.id.verticaltablayout)).setupWithViewPager(null);

    }

    /**
     * Pages are torn down first, then view and dialog references are dropped.
     */
    @Override
    protected void onDestroy() {


        destroyPages();


        customDialog = null;
        navigationView = null;
        mDrawerLayout = null;




        super.onDestroy();
    }

    /**
     * The context must be an Activity, because the OK button casts it and finishes it. Uses a
     * Material alert theme on API 21 and above.
     */
    protected static void showErrorDialog(final Context context) {
        AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(context,android.R.style.Theme_Material_Dialog_Alert);
        else
            builder = new AlertDialog.Builder(context);
        builder.setTitle("Google Play Error")
                .setMessage("It is impossible to open Google Play. Contact your device manufacturer.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Opens ScreenFullPost with the post link in the "link" extra.
     */
    public void startDetailActivity(String link) {
        Intent intent=new Intent(this,ScreenFullPost.class);
        intent.putExtra("link",link);
        startActivity(intent);
    }




    /**
     * The stored "downloaded_db" value defaults to the current resource value, so a fresh install
     * matches. Example: stored "a" and resource "b" do not match, so the app's launch intent is
     * started with CLEAR_TOP and this activity finishes.
     */
    private void  startPages ()
    {
        String downloaded_db= getString(R.string.downloadable_remote_db);

        //check if downloaded db is the same as the downloadable one. If not, show splashscreen
        if (!(AsyncPreferences.getInstance(getApplication())).getString("downloaded_db",downloaded_db).equals(downloaded_db))
        {
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }




        //Rating lib
        if (getString(R.string.ads_enabled).equals("false"))
            AppRaterCustomized.app_launched(this,2,3);
        //if noads are unlocked and we haven't showed it before, show a dialog
        else
            if ((!((UILApplication)getApplication()).areAdsEnabled()) && (!(AsyncPreferences.getInstance(getApplication())).getBoolean(NO_ADS_WELCOME_SHOWED,false)))
                showNoAdsWelcomeDialog();
            else
            {
                Log.d("apps_guides","Ratr app_launched called");
                AppRaterCustomized.app_launched(this);
            }




        // Ad toggle item: ads on gives "disable"; ads off but on by default gives "enable";
        // otherwise the item is hidden.
        if (((UILApplication) getApplication()).areAdsEnabled())
        {

            navigationView.getMenu().findItem(R.id.disable_starting_ad).setTitle(getString(R.string.disable_start_ad));
        }
        else
            if (((UILApplication) getApplication()).areAdsEnabledByDefault())
            {
                navigationView.getMenu().findItem(R.id.disable_starting_ad).setTitle(getString(R.string.enable_start_ad));
            }
            else
                navigationView.getMenu().findItem(R.id.disable_starting_ad).setVisible(false);

        //screen mirroring option only with Lollipop and a mirroring app id
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || getString(R.string.chromecast_mirroring_app_id).equals(""))
            navigationView.getMenu().findItem(R.id.screen_mirroring).setVisible(false);
        else
            navigationView.getMenu().findItem(R.id.screen_mirroring).setVisible(true);


        // Titles are shown in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }



    /**
     * Switches the mirroring item to "stop" with the connected icon before starting the cast, so
     * the next tap on it stops mirroring.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startAppCastMirroring() {

        MenuItem menuItem= navigationView.getMenu().findItem(R.id.screen_mirroring);

        menuItem.setTitle(getString(R.string.stop_mirroring));
        menuItem.setIcon(R.drawable.ic_cast_connected_white_24dp);


        startChromeCast();
    }

    /**
     * Restores the "start" title and cast icon before stopping, so the next tap opens the method
     * chooser again.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void stopAppCastMirroring() {
        MenuItem menuItem= navigationView.getMenu().findItem(R.id.screen_mirroring);

        menuItem.setTitle(getString(R.string.start_mirroring));
        menuItem.setIcon(R.drawable.ic_cast_white_24dp);


        stopChromeCast();

    }



    /**
     * On OK it logs the choice, stores the rater's don't-show-again flag so the rating prompt is
     * suppressed, marks this welcome as shown, and opens the store page for this package.
     */
    private void showNoAdsWelcomeDialog()
    {
        //allow weak references
        final WeakReference<ScreenPosts> activityRef = new WeakReference(ScreenPosts.this);

        customDialog=new CustomDialogs(this,CustomDialogs.NO_ADS_WELCOME,new CustomDialogs.CustomDialogsListener() {
            @Override
            public void onOkBtnPressed() {
                ScreenPosts screen=activityRef.get();
                if (screen==null) return;

                ((UILApplication)screen.getApplication()).userAction("noads_unlocked_dialog","yes");

                SharedPreferences.Editor editor = screen.getSharedPreferences(AppRaterCustomized.PREF_NAME, Context.MODE_PRIVATE).edit();
                editor.putBoolean(AppRaterCustomized.PREF_DONT_SHOW_AGAIN, true);

                // Stores the rater edit through the rater's own commit helper.
                AppRaterCustomized.commitOrApply(editor);

                AsyncPreferences.getInstance(getApplication()).putBoolean(NO_ADS_WELCOME_SHOWED,true);
                // The market scheme is tried first; if no app handles it, the web store URL is
                // used. If that also fails, the error dialog is shown.
                try{
                    Uri uri = Uri.parse("market://details?id=" + screen.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                    try
                    {
                        startActivity(goToMarket);

                    }
                    catch (ActivityNotFoundException e)
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + screen.getPackageName())));
                    }
                }
                catch (ActivityNotFoundException e)
                {
                    ScreenPosts.showErrorDialog(screen);
                }


            }
        });
        customDialog.setTitle(getString(R.string.congratulations));
        customDialog.setCustomLayerViewElement(CustomDialogs.TYPE_TEXT_VIEW,R.id.you_have_enabled,getString(R.string.have_disabled_ads));
        customDialog.setPositiveButton(getString(R.string.rate_us_5_stars));
        customDialog.setDismissMessage(getString(R.string.btn_dismiss));
        customDialog.setDontAskAgainEnabled(true, CustomDialogs.BTN_DISMISS_SECONDARY);
        customDialog.show();
    }

    /**
     * Tries the wireless display settings, then the cast settings, each only through an activity
     * from a system app. When both resolve, both are launched in turn, and the cast settings
     * screen is started last.
     */
    private void mirrorCastSystemWay()
    {
        final Intent systemMirrorCastIntent = new Intent(ACTION_WIFI_DISPLAY_SETTINGS);
        final Intent systemPlayerCastIntent = new Intent(ACTION_CAST_SETTINGS);
        final ResolveInfo systemMirrorCastResolveInfo = getSystemResolveInfo(systemMirrorCastIntent);
        if (systemMirrorCastResolveInfo != null) {
            try {
                Intent finalMirrorIntent = new Intent();
                // An explicit component is set so that only the resolved system activity can
                // receive the intent.
                finalMirrorIntent.setClassName(systemMirrorCastResolveInfo.activityInfo.applicationInfo.packageName, systemMirrorCastResolveInfo.activityInfo.name);

                startSettingsActivity(finalMirrorIntent);
            } catch (ActivityNotFoundException exception) {
                // the resolved activity could not be started; ignore
            }
        }
        final ResolveInfo systemPlayerCastResolveInfo = getSystemResolveInfo(systemPlayerCastIntent);
        if (systemPlayerCastResolveInfo != null) {
            try {
                Intent finalPlayerIntent = new Intent();
                finalPlayerIntent.setClassName(systemPlayerCastResolveInfo.activityInfo.applicationInfo.packageName, systemPlayerCastResolveInfo.activityInfo.name);

                startSettingsActivity(finalPlayerIntent);
            } catch (ActivityNotFoundException exception) {
                // the resolved activity could not be started; ignore
            }
        }
    }

    /**
     * Informational dialog: OK is hidden, the dismiss button reads "continue", and the OK listener
     * is empty.
     */
    private void showDataConsumptionDialog()
    {
        final WeakReference<ScreenPosts> activityRef = new WeakReference(ScreenPosts.this);

        customDialog=new CustomDialogs(this,CustomDialogs.DATA_CONSUMPTION,new CustomDialogs.CustomDialogsListener() {
            @Override
            public void onOkBtnPressed() {

            }
        });
        customDialog.setTitle(getString(R.string.data_usage_comparative));
        customDialog.setBtnOkGone();
        customDialog.setDismissMessage(getString(R.string.continue_btn));
        customDialog.attachAd(true);
        customDialog.show();

    }




}
