/*
 * Opens ScreenFullPost for posts served by the local test server and checks what it shows and
 * starts. The tests cover cleaned content and the gallery, the leave-the-app link dialog with its
 * don't-ask-again box, video playback, fetching a post not in the database, a fetch that ends
 * after rotation, store downloads with country blocking, and sharing through a short link. setUp
 * clears UILApplication's static location fields and starts the server before each test. open
 * launches the screen and lets 200 ms of looper time pass; the view, text and click helpers accept
 * either an activity or a dialog.
 */
package com.evdaria.chromecastapps;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, for tapping links
public class FullPostTest {

    static final String SITE = "http://localhost:8765/";

    @Before public void setUp() {
        // These statics survive between tests, and the country test below fills user_country_name,
        // so each test clears them.
        UILApplication.is_network_advice_on = true;
        UILApplication.user_ip_location = null;
        UILApplication.user_country_name = null;
        AppDriver.startServer();
        AppDriver.returningUser();
    }

    @After public void tearDown() { AppDriver.stopServer(); }

    /** What ScreenPosts starts when a post is tapped. */
    static ScreenFullPost open(String slug) {
        ScreenFullPost post = AppDriver.launch(ScreenFullPost.class,
                new Intent(AppDriver.app(), ScreenFullPost.class).putExtra("link", SITE + slug + "/"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return post;
    }

    /**
     * Dialog and Activity share no type that declares findViewById, hence the cast chosen by the
     * runtime type.
     */
    static View view(Object in, int id) { return in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((Activity) in).findViewById(id); }

    static String text(Object in, int id) { return ((TextView) view(in, id)).getText().toString(); }

    /**
     * Idles the looper so a dialog posted by the click exists. If the click made no dialog, the
     * result is whichever dialog was created last.
     */
    static Dialog click(Object in, int id) {
        view(in, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static Intent started() { return AppDriver.nextStartedActivity(); }

    @Test public void storedPostShowsCleanContentAndGallery() {
        ScreenFullPost post = open("castora-radio");
        assertEquals("Castora Radio", text(post, R.id.app_name_and_version));
        assertEquals("Castora Radio: music stations on every speaker", text(post, R.id.headline));
        assertTrue(text(post, R.id.dateTextview).startsWith("Nov 30")); // over a week ago: the day
        // comment, braces, gallery heading, images, empty paragraphs and links left out
        String content = text(post, R.id.content_html);
        assertEquals("Castora Radio lists stations by country and style. Choose one and it plays on the TV while the phone"
                + " shows the song title.\n\nGood radio for long evenings", content.trim());
        // Links in the stored HTML end up as plain text: no URLSpan remains in the content.
        assertEquals(0, ((Spanned) ((TextView) view(post, R.id.content_html)).getText()).getSpans(0, content.length(), URLSpan.class).length);
        assertEquals(View.GONE, post.findViewById(R.id.play_cardview).getVisibility()); // an app post
        ViewGroup gallery = post.findViewById(R.id.mygallery);
        List<String> images = new ArrayList<>();
        // Each gallery cell holds its image as the first child. Clicking it starts the viewer with
        // that image's address, and the addresses are collected in order.
        for (int i = 0; i < gallery.getChildCount(); i++) {
            ((ViewGroup) gallery.getChildAt(i)).getChildAt(0).performClick();
            images.add(started().getStringExtra("image_url"));
        }
        assertEquals(asList(SITE + "images/castora_1.png", SITE + "images/castora_2.png", SITE + "images/castora_3.png"), images);
        LoadImage viewer = AppDriver.launch(LoadImage.class, new Intent(post, LoadImage.class).putExtra("image_url", images.get(0)));
        viewer.findViewById(R.id.close_dialog_btn).performClick();
        assertTrue(viewer.isFinishing());
        // a post marked new is shown with its new date and then marked read
        String kinetica = SITE + "kinetica-player/";
        // Flags the stored post as new, so the screen shows a relative date and then clears the
        // flag.
        AppDriver.app().updateAsNewArticle(kinetica);
        ScreenFullPost fresh = open("kinetica-player");
        assertTrue(text(fresh, R.id.dateTextview).endsWith("ago"));
        assertFalse(AppDriver.app().getArticlesByLink(kinetica).get(0).isNew);
    }

    static void tapLink(TextView view) {
        Spanned text = (Spanned) view.getText();
        // One character past the span start, so the touch lands inside the first link rather than
        // on its edge. x is that character's horizontal position plus the left padding, and y is
        // the middle of its line plus the top padding; both rely on the real layout from native
        // graphics mode.
        int at = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]) + 1;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(at);
        float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at);
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        // A down and an up at the same point are read by the text's link handling as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void linkAsksBeforeLeavingAndKeepsDontAskAgain() {
        ScreenFullPost post = open("living-room-concerts");
        TextView content = post.findViewById(R.id.content_html);
        tapLink(content);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Open this link?", text(dialog, R.id.dialog_title));
        ((CheckBox) dialog.findViewById(R.id.ask_again_cb)).setChecked(true);
        dialog.findViewById(R.id.no_back).performClick(); // ticked on the other button: not kept
        assertNull(started());
        tapLink(content);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        again.findViewById(R.id.yes_goto).performClick(); // not ticked: not kept
        assertEquals(SITE + "castora-radio/", started().getDataString());
        tapLink(content);
        Dialog third = ShadowDialog.getLatestDialog();
        assertNotSame(again, third);
        ((CheckBox) third.findViewById(R.id.ask_again_cb)).setChecked(true);
        third.findViewById(R.id.yes_goto).performClick();
        assertEquals(SITE + "castora-radio/", started().getDataString());
        tapLink(content); // kept: opens without asking
        // No new dialog was made, so the latest is still the third one.
        assertSame(third, ShadowDialog.getLatestDialog());
        assertEquals(SITE + "castora-radio/", started().getDataString());
    }

    @Test public void videoPostPlaysInCastPlayer() {
        ScreenFullPost post = open("living-room-concerts");
        assertEquals(View.VISIBLE, post.findViewById(R.id.play_cardview).getVisibility());
        post.findViewById(R.id.play_cardview).performClick();
        Intent play = started();
        assertEquals(FullScreenPlayerActionBarActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Lr8cQ2vNt4E", play.getStringExtra("yt_id"));
    }

    @Test public void postNotStoredIsFetchedFromItsFeed() {
        ScreenFullPost post = open("lumocast-photos");
        // A progress dialog shows while the post is fetched and is dismissed once article is set.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AppDriver.waitUntil(() -> post.article != null);
        assertEquals("Lumocast Photos", text(post, R.id.app_name_and_version));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The fetch now fails: a toast reports the network error and the progress dialog is still
        // dismissed.
        AppDriver.server.fail("/lumocast-photos/");
        open("lumocast-photos");
        AppDriver.waitUntil(() -> "Network connection error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void postFetchedWhileRotatingIsBuiltOnceAndKeepsItsLink() {
        List<Runnable> fetches = new ArrayList<>();
        // Fetch tasks are queued in the list instead of running. This lets the fetches of both the
        // first and the recreated screen finish only after the rotation.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        ActivityController<ScreenFullPost> screen = Robolectric.buildActivity(ScreenFullPost.class,
                new Intent().putExtra("link", SITE + "lumocast-photos/")).setup();
        screen.recreate();
        // both fetches end after the rotation: only the new screen is built
        new ArrayList<>(fetches).forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lumocast Photos", text(screen.get(), R.id.app_name_and_version));
        Bundle saved = new Bundle();
        // The link survives rotation in the saved state under the "link" key.
        screen.saveInstanceState(saved);
        assertEquals(SITE + "lumocast-photos/", saved.getString("link"));
    }

    @Test public void downloadGoesToStoreUnlessBlockedInCountry() {
        ScreenFullPost post = open("castora-radio");
        Dialog store = click(post, R.id.download_cardview);
        assertEquals("Download Castora Radio", text(store, R.id.dialog_title));
        store.findViewById(R.id.yes_goto).performClick();
        assertEquals("market://details?id=com.castora.radio", started().getDataString());
        // no market app: the web store page
        String web = "http://play.google.com/store/apps/details?id=com.castora.radio";
        Application app = AppDriver.app();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        click(post, R.id.goto_download_floatingbtn).findViewById(R.id.yes_goto).performClick();
        assertEquals(web, started().getDataString());
        shadowOf(app).checkActivities(false);
        // the user's country, from the IP service (ES, Spain), blocks this post
        new IpJsonDataParse().execute();
        AppDriver.waitUntil(() -> UILApplication.user_country_name != null);
        Dialog blocked = click(open("tivoo-sports"), R.id.download_cardview);
        assertEquals("Tivoo Sports is not available in Spain", text(blocked, R.id.dialog_title));
        blocked.findViewById(R.id.yes_goto).performClick();
        assertEquals(SITE + "unblock/", started().getDataString());
    }

    @Test public void locationBlockNeedsAKnownCountryInTheList() {
        Application app = AppDriver.app();
        // Content is blocked only when the stored country is known and appears in the
        // comma-separated list; an empty list blocks nothing.
        assertFalse(UILApplication.isContentLocationBlocked("ES,FR", app)); // country unknown
        AsyncPreferences.getInstance(app).putString(UILApplication.USER_IP_COUNTRY, "FR");
        assertTrue(UILApplication.isContentLocationBlocked("ES,FR", app));
        assertFalse(UILApplication.isContentLocationBlocked("ES,DE", app));
        assertFalse(UILApplication.isContentLocationBlocked("", app));
    }

    @Test public void shareSendsShortDynamicLink() {
        ScreenFullPost post = open("castora-radio");
        post.findViewById(R.id.share_article_button).performClick();
        Intent[] chooser = new Intent[1];
        AppDriver.waitUntil(() -> (chooser[0] = started()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The short link comes from the screen's dynamic link task, which has finished by the time
        // the chooser is started.
        String shortLink = post.shortLinkTask.getResult().getShortLink().toString();
        assertTrue(shortLink.startsWith("https://localhost:8765/"));
        assertEquals("Castora Radio in Cast Apps Guide: " + shortLink, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // stored with no app title and no package: shared under its title, no download button
        AppArticle.executeQuery("UPDATE APP_ARTICLE SET APP_TITLE = NULL, PACKAGE_ID = NULL WHERE LINK = ?", SITE + "tivoo-sports/");
        ScreenFullPost bare = open("tivoo-sports");
        assertEquals(View.GONE, bare.findViewById(R.id.goto_download_floatingbtn).getVisibility());
        bare.findViewById(R.id.share_article_button).performClick();
        AppDriver.waitUntil(() -> (chooser[0] = started()) != null);
        assertTrue(((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Tivoo Sports: live scores on the big screen in Cast Apps Guide: "));
    }
}
