/*
 * Shows one blog post full-screen. onCreate reads a "link" from the intent extras or the saved
 * state and looks it up in the application's cached articles. On a hit it builds the screen at
 * once; otherwise BlogSinglePostLoader fetches the post's feed and builds the screen when it
 * finishes. buildScreen fills the header, body text, screenshot gallery and action buttons from
 * the shared article field, and registers an App Indexing view through mClient, which onStop or
 * onBackPressed disconnects. Click handlers and async callbacks reach the activity through weak
 * references and return early once it is gone.
 */
package com.evdaria.chromecastapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.orm.SugarContext;
import com.orm.SugarDbAccess;
import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;
import com.zplesac.connectionbuddy.models.ConnectivityState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

public class ScreenFullPost extends AppCompatActivity {
	/**
	 * Exists only on the fetch path: BlogSinglePostLoader.onPreExecute creates it and showResult
	 * dismisses it.
	 */
	ProgressDialog mProgressDialog;
	private String link;
	/**
	 * App Indexing client, built in onCreate, connected in buildScreen and disconnected in onStop
	 * and onBackPressed.
	 */
	private GoogleApiClient mClient;
	final Context context = this;
	/**
	 * Static, so it is shared by every instance of this screen. onCreate fills it from the cache
	 * and showResult from the fetched feed; its first element becomes article.
	 */
	private static List<AppArticle> category_articles;
	/**
	 * The post being shown. Every click handler reads it through the activity reference, so it
	 * must be set before buildScreen runs.
	 */
	public AppArticle article;
	public Task<ShortDynamicLink> shortLinkTask;
	/**
	 * appTitle when that is non-empty, otherwise packageId. It is set in buildScreen and used in
	 * dialog titles, so the dialogs depend on buildScreen having run.
	 */
	private String post_app_name;
	/**
	 * getPostType returns either VIDEO_POST or APP_POST.
	 */
	public static final int VIDEO_POST = 1;
	public static final int APP_POST = 2;
	/**
	 * Taken from the application's ad cache in buildScreen and destroyed in onDestroy.
	 */
	private NativeAd native_ad;


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the link is saved, because onCreate rebuilds the whole screen from it. A null link
		// leaves the key out.
		if (link != null) {
			savedInstanceState.putString("link", link);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_full_post);
		Toolbar toolbar = findViewById(R.id.full_post_toolbar);
		setSupportActionBar(toolbar);

		// A new instance starts with a null field, so each onCreate builds a fresh client.
		if (mClient == null) {
			mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.APP_INDEX_API).build();
		}

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// After recreation the saved bundle replaces the intent extras. Both carry the same "link"
		// key.
		final Bundle extras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
		link = extras.getString("link");
		Crashlytics.log(Log.ERROR, "Chromecast", "link:" + link);
		// A non-empty list from the cache lets the screen build synchronously, without a network
		// fetch.
		category_articles = ((UILApplication) getApplication()).getArticlesByLink(link);
		if (category_articles.size() > 0) {
			((UILApplication) getApplication()).userAction("Showed_Post", category_articles.get(0).title);
			article = category_articles.get(0);
			// isNew is a Boolean, so null is checked before unboxing. A new post is marked as seen
			// and persisted.
			if ((article.isNew != null) && article.isNew) {
				// The Sugar database may have been closed; it is reinitialised so that save() has
				// an open connection.
				if (!SugarDbAccess.getSugarDb().getDB().isOpen()) {
					SugarContext.init(this);
					}
				article.isNew = false;
				article.save();
				}
			buildScreen();
		} else {
			// Not in cache: load it from the feed. The field keeps the post link for the saved state.
			new BlogSinglePostLoader(this).execute(link + "feed/?withoutcomments=1");
		}
	}

        /**
         * When the is_favorites_enabled string is not "true", the share button is hidden and no
         * listener is attached. Otherwise a click builds a long dynamic link for article.link,
         * using the post guid as the analytics campaign, then asks Firebase to shorten it. The
         * share chooser opens only when shortening succeeds; a failed task does nothing.
         */
        private void startShareBehaviour () {
                if (!getString(R.string.is_favorites_enabled).equals("true")) { findViewById(R.id.share_article_button).setVisibility(View.GONE); return; }
                final WeakReference<ScreenFullPost> activityRef = new WeakReference<>(this);
                findViewById(R.id.share_article_button).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                        ScreenFullPost activity = activityRef.get();
                                        if (activity == null) return;
                                        DynamicLink dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                                                .setLink(Uri.parse(activity.article.link))
                                                .setDynamicLinkDomain(activity.getString(R.string.dynamic_domain))
                                                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(activity.getApplicationContext().getPackageName()).build())
                                                .setGoogleAnalyticsParameters(new DynamicLink.GoogleAnalyticsParameters.Builder()
                                                    .setSource(activity.getString(R.string.app_name))
                                                    .setMedium("share_from_fullpost")
                                                    .setCampaign(activity.article.guid).build())
                                                .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
                                                    .setTitle(activity.getString(R.string.sharing_subject))
                                                    .setDescription(activity.article.appTitle == null || activity.article.appTitle.equals("") ? activity.article.title: activity.article.appTitle ).build())
                                                    .buildDynamicLink();
                                        // The listener is registered with the activity, so the
                                        // Tasks API removes it when the activity stops.
                                        activity.shortLinkTask = FirebaseDynamicLinks.getInstance().createDynamicLink()
                                                .setLongLink(dynamicLink.getUri()).buildShortDynamicLink()
                                                .addOnCompleteListener(activity, new OnCompleteListener<ShortDynamicLink>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                                                                        if (task.isSuccessful()) {
                                                                                ScreenFullPost activity = activityRef.get();
                                                                                if (activity == null) return;
                                                                                // Short link created
                                                                                Uri shortLink = task.getResult().getShortLink();
                                                                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                                                shareIntent.setType("text/plain");
                                                                                // Fills the %item_title%, %app_name% and %share_url%
                                                                                // placeholders. The item title is appTitle when
                                                                                // non-empty, otherwise the post title, matching the
                                                                                // link description above.
                                                                                String share_txt = activity.getString(R.string.sharing_body).replace("%item_title%", activity.article.appTitle == null || activity.article.appTitle.equals("") ? activity.article.title: activity.article.appTitle )
                                                                                        .replace("%app_name%", activity.getString(R.string.app_name))
                                                                                        .replace("%share_url%", shortLink.toString());
                                                                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.sharing_subject));
                                                                                shareIntent.putExtra(Intent.EXTRA_TEXT, share_txt );
                                                                                // The text is repeated under "sms_body" for
                                                                                // messaging apps that read that key instead of
                                                                                // EXTRA_TEXT.
                                                                                shareIntent.putExtra("sms_body", share_txt );
                                                                                activity.startActivity( Intent.createChooser(shareIntent, activity.getString(R.string.share_via)) );
                                                                                                        }
                                                                                       
                                                                        }
                                                        });
                                        }
                        });
        }

	/**
	 * Uses the same is_favorites_enabled flag as sharing to decide whether the button shows. A
	 * click toggles the post's favorite state and swaps the star icon to match. It then refreshes
	 * the favorite items and flags the "my_list" entry in mRecyclerViewItemsHasBeenUpdated as
	 * changed.
	 */
	private void startFavoriteBehaviour () {
                if (!getString(R.string.is_favorites_enabled).equals("true")) { findViewById(R.id.toggle_favorites_button).setVisibility(View.GONE); return; }
                final WeakReference<ScreenFullPost> activityRef = new WeakReference<>(this);
                findViewById(R.id.toggle_favorites_button).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
					ScreenFullPost activity = activityRef.get();
					if (activity == null) return;
                                        UILApplication app = (UILApplication) activity.getApplication();
                                        if (app.favorites_manager.isFavorite(activity.article)) {
                                                app.favorites_manager.removeFavorites(activity.article);
                                                ((ImageView)activity.findViewById(R.id.toggle_favorites_button_image)).setImageResource(R.drawable.baseline_star_border_24);
                                        } else {
                                                app.favorites_manager.addFavorites(activity.article);
                                                ((ImageView)activity.findViewById(R.id.toggle_favorites_button_image)).setImageResource(R.drawable.ic_star_black_24dp);
                                        }
                                        app.updateFavoriteItems();
                                        app.mRecyclerViewItemsHasBeenUpdated.put("my_list", true);
				}
                        });
                // Sets the initial icon. A post that is already a favorite gets the filled star;
                // otherwise the layout's default image stays.
                if (((UILApplication)getApplicationContext()).favorites_manager.isFavorite( article )) {
                        ((ImageView)findViewById(R.id.toggle_favorites_button_image)).setImageResource(R.drawable.ic_star_black_24dp);
                }
        }

	@Override
	protected void onStart() {
		super.onStart();
	}


	@Override
	public void onResume() {
		super.onResume();
		((UILApplication)getApplication()).cancelNotifications();
		// Starts the cast mini controller on every resume, so it appears again after returning
		// from other screens.
		UILApplication.startMiniController(this);
		// A false static flag means the user has closed the network banner, so it stays hidden.
		if (UILApplication.is_network_advice_on==false) {
			findViewById(R.id.internet_error_layout).setVisibility(View.INVISIBLE);
		}
		final WeakReference<ScreenFullPost> activityRef = new WeakReference<>(this);
		// Registered here and unregistered in onPause. The banner is shown only when it is not
		// already visible, so "NoInternet_floaterror" is logged once each time it appears, not on
		// every event.
		ConnectionBuddy.getInstance().registerForConnectivityEvents(this, new ConnectivityChangeListener() {
			@Override
			public void onConnectionChange(ConnectivityEvent event) {
				ScreenFullPost activity = activityRef.get();
				if (activity  == null) return;
				if (UILApplication.is_network_advice_on) {
					if (event.getState()== ConnectivityState.CONNECTED) {
						activity.findViewById(R.id.internet_error_layout).setVisibility(View.INVISIBLE);
						}
					else if (activity.findViewById(R.id.internet_error_layout).getVisibility() != View.VISIBLE) {
						activity.findViewById(R.id.internet_error_layout).setVisibility(View.VISIBLE);
						((UILApplication) activity.getApplication()).userAction("NoInternet_floaterror", "");
						}
					}
				}
			});

		// Closing the banner clears the static flag, which hides it on this and any other screen
		// that reads is_network_advice_on, until something sets the flag again.
		findViewById(R.id.close_internet_checker).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScreenFullPost activity = activityRef.get();
				if (activity  == null) return;
				activity.findViewById(R.id.internet_error_layout).setVisibility(View.INVISIBLE);
				UILApplication.is_network_advice_on=false;
				}
			});

	}

	@Override
	protected void onPause() {
		ConnectionBuddy.getInstance().unregisterFromConnectivityEvents(this);
		super.onPause();
                }

	@Override
	public void onStop() {
		if (mClient != null)
			mClient.disconnect();
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Disconnects the indexing client and finishes directly, without passing the back press to
		// the superclass.
		if (mClient != null)
			mClient.disconnect();
		finish();
	}

	@Override
	protected void onDestroy() {
			super.onDestroy();
			// Dispose of ads.
			if (native_ad!=null) {
						native_ad.destroy();
						native_ad=null;
						}
	}


	/**
	 * Returns null unchanged. Otherwise it strips a fixed heading and every {…} block; the match
	 * is non-greedy and does not cross newlines, so "a{x}b{y}c" becomes "abc". It also removes
	 * HTML comments that contain no '>'. Jsoup then keeps only simple text tags plus br, p and
	 * a[href], and drops anchors that are empty or carry the fixed label. Empty paragraphs go too,
	 * so "<p>Hi</p><p>&nbsp;</p>" yields "<p>Hi</p>".
	 */
	private String extractText(String article_text) {
		if (article_text != null) {
			String cleaned_text =
					article_text
							// Unwanted HTML element that confuses textview
							.replace("<h2><strong>Photo Gallery:</strong></h2>","")
							// Remove braced blocks
							.replaceAll("\\{.*?\\}","")
							.replaceAll("<!--[^>]*-->",""); // Unwanted comments
			Whitelist whitelist = Whitelist.simpleText();
			whitelist.addTags("br","p","a");
			whitelist.addAttributes("a", "href");
			Document validHTML = Jsoup.parse(Jsoup.clean(cleaned_text, whitelist));
			// Remove all image attachments
			validHTML.select("img").remove();
			for (Element node : validHTML.select("a")) {
				// Removing nodes while iterating is fine here, because select() returns a separate
				// list of elements.
				if (node.text().equals("") || node.text().equals("Enjoy The Movie!")) {
					node.remove();
				}
			}
			for (Element node : validHTML.select("p")) {
				// Paragraphs holding only "&nbsp;" or U+00A0 spaces count as empty and are
				// removed.
				String tx = node.text().replace("&nbsp;", "").trim();
				// Remove empty paragraphs, malformed P and pseudo-empty paragraphs
				// (some contain on-purposed specific UTF8 single spaces)
				if (!node.hasText() || node.text().equals("") ||
						tx.replaceAll(String.valueOf('\u00A0'), "").equals("")) {
					node.remove();
				}
			}
			// Serialises only the children of body, so the html and body wrappers never reach
			// Html.fromHtml.
			return validHTML.select("body").first().children().toString();
		} else {
			return article_text;
		}
	}

	/**
	 * Collects img src values in document order, skipping any image whose alt contains "badge" or
	 * whose src contains "play-badge", "emoji" or "yt-thumb". For example, <img alt="store-badge"
	 * src="s.png"> is skipped and <img src="shot1.png"> is kept.
	 */
	private ArrayList<String> extractImages(String text) {
		ArrayList<String> output = new ArrayList<String>();
		final Document document = Jsoup.parse(text);
		Elements images = document.getElementsByTag("img");
		for (Element image : images) {
			if ((! image.attr("alt").equals("play_badge"))  &&
				(! image.attr("alt").contains("badge")) &&
				(! image.attr("src").contains("play-badge")) &&
				(! image.attr("src").contains("emoji")) &&
				(! image.attr("src").contains("yt-thumb"))) {
				output.add(image.attr("src"));
				}
			}
		return output;
		}

	/**
	 * Requires article to be set and mClient to be built. It registers the indexing action, fills
	 * the header and icons by post type, renders the body as a code block or as linkified HTML,
	 * adds a gallery row per extracted image, wires the download, play, favorite and share
	 * controls, and attaches a cached native ad when ads are enabled.
	 */
	private void buildScreen() {
		final WeakReference<ScreenFullPost> activityRef = new WeakReference<>(this);
		mClient.connect();
		// Build deep linking schema
		String appUrl = "android-app://" + getApplicationContext().getPackageName();
		Uri appUri = Uri.parse(appUrl + "/http/" + article.link.replace("http://",""));
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				article.title + " - " + getString(R.string.app_name),
				Uri.parse(article.link),
				appUri);
		AppIndex.AppIndexApi.start(mClient, viewAction);
		post_app_name = (article.appTitle == null || article.appTitle.equals("")) ?
				article.packageId : article.appTitle;

		TextView dateTV = findViewById(R.id.dateTextview);
		TextView titleTV = findViewById(R.id.headline);
		TextView contentTV = findViewById(R.id.content_html);
		TextView version = findViewById(R.id.app_name_and_version);
		version.setText(post_app_name);
		CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
		collapsingToolbarLayout.setExpandedTitleTypeface(ResourcesCompat.getFont(context, R.font.family_fatbold));
		collapsingToolbarLayout.setCollapsedTitleTypeface(ResourcesCompat.getFont(context, R.font.family_bold));
		// Without appTitle, the post title goes into the collapsing toolbar and the separate
		// headline is hidden. With appTitle, the app name takes the toolbar and the post title
		// fills the headline.
		if (article.appTitle == null || article.appTitle.equals("")) {
			collapsingToolbarLayout.setTitle(article.title);
			titleTV.setVisibility(View.GONE);
			} else {
			collapsingToolbarLayout.setTitle(post_app_name);
			titleTV.setText(article.title);
			}

		ImageView imageView = findViewById(R.id.download_btn_icon);
		Glide.with(this)
			.load(article.thumbnail)
			.apply(RequestOptions.fitCenterTransform())
			.transition(withCrossFade())
			.into(imageView);

		ImageView background_icon = findViewById(R.id.background_icon);
		ImageView top_icon = findViewById(R.id.top_icon);

		// Human-readable publication date
		String date_between = Util.humanTime(getBaseContext(), article.pubDate);
		dateTV.setText(date_between);
		String content = article.content;

		final String package_id = article.packageId;
		// if current app has watch playable Videos, and is a video post, activate play
		  if (getPostType() == VIDEO_POST) {
			// use YoutubeID bg
			Glide.with(this)
				.load(getString(R.string.youtube_image_path).replace("%video_id",article.youtubeId))
				.transition(withCrossFade())
				.into(background_icon);
			background_icon.setAlpha(1f);

			top_icon.setImageResource(R.drawable.ic_play_semi_trans);
			top_icon.setAlpha(0.8f);
			View.OnClickListener playVideoClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					ScreenFullPost activity = activityRef.get();
					if (activity == null) return;
					// A non-empty cast app id sends playback through ChromecastManager's big
					// player. Otherwise the YouTube app intent is tried first, and the browser URL
					// is used when no activity handles it.
					if (!activity.getString(R.string.chromecast_videoscast_app_id).equals("") ) {
					ChromecastManager.setChromecastPlayerData(activity.article.youtubeId, activity.article.thumbnail, activity.article.title);
					ChromecastManager.startBigPlayer(activity);
					} else {
						Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + activity.article.youtubeId));
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + activity.article.youtubeId));
						try {
							context.startActivity(playIntent);
						} catch (ActivityNotFoundException ex) {
							context.startActivity(browserIntent);
						}
					}
				}
			};
			top_icon. setOnClickListener(playVideoClickListener);
			findViewById(R.id.play_cardview).setOnClickListener(playVideoClickListener);
		}
		  else { // app post with image bg, dont show play option
			// An app post hides the play card and shows the thumbnail both as the top icon and as
			// the background.
			findViewById(R.id.play_cardview).setVisibility(View.GONE);
			Glide.with(this)
				.load(article.thumbnail)
				.transition(withCrossFade())
				.into(top_icon);

			Glide.with(this)
				.load(article.thumbnail)
				.transition(withCrossFade())
				.into(background_icon);
		}

		// Images are collected from the raw content before it is rewritten below, because
		// extractText drops them.
		ArrayList<String> image_list = extractImages(content);

		// format layout depending on content (image, embedded Video, paragraphs, whatever)
		if (content.startsWith("<pre><code>")) {
			// Replace HTML instructions to get a nice clear code snippet
			content = content.replace("<pre>", "").replace("<code>", "").replace("</pre>", "").replace("</code>", "").replace("&gt;", ">").replace("&lt;", "<");
			contentTV.setText(content);
			contentTV.setTextSize(8);
		} else {
			contentTV.setText(Html.fromHtml(extractText(content)));
			contentTV.setTypeface(ResourcesCompat.getFont(context, R.font.family_light));
			// With autolinks on, plain-text web addresses, emails, phone numbers and map addresses
			// become links; otherwise only HTML anchors do. Either way a click opens the
			// external-link dialog, and returning true stops the default handling.
			if (getString(R.string.autolinks_enabled).equals("true")) {
				final BetterLinkMovementMethod movementMethod = BetterLinkMovementMethod.linkify(Linkify.ALL, contentTV);
				movementMethod.setOnLinkClickListener(new BetterLinkMovementMethod.OnLinkClickListener() {
					public boolean onClick(TextView tv, String url) {
						showExternalLinkModalActivity(url);
						return true;
					}
				});
			} else {
				final BetterLinkMovementMethod movementMethod = BetterLinkMovementMethod.linkifyHtml(contentTV);
				movementMethod.setOnLinkClickListener(new BetterLinkMovementMethod.OnLinkClickListener() {
					public boolean onClick(TextView tv, String url) {
						showExternalLinkModalActivity(url);
						return true;
					}
				});
			}
		}

		int height_px, width_px;
		LinearLayout galleryLL = findViewById(R.id.mygallery);
		// With three or more images, each row is 180dp tall and wraps its width. With one or two,
		// the screen width minus 32dp is split evenly and the height wraps. For example, a 1080px
		// screen at density 3 loses 96px, giving (1080−96)/2 = 492px per image.
		for(String image_url : image_list) {
			height_px = UILApplication.dipToPixels(this, 180);
			width_px = ViewGroup.LayoutParams.WRAP_CONTENT;
			// Screenshot: choose a width depending on screen one width
			if (image_list.size()<3) {
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				height_px  = ViewGroup.LayoutParams.WRAP_CONTENT;
				width_px = (metrics.widthPixels - UILApplication.dipToPixels(this,32)) / image_list.size();
			}
			LinearLayout row = new LinearLayout(getApplicationContext());
			row.setLayoutParams(new ViewGroup.LayoutParams(
				width_px,
				height_px
				));
			row.setGravity(Gravity.CENTER);
			ImageView img = new ImageView(getApplicationContext());
			img.setLayoutParams(new ViewGroup.LayoutParams(
						width_px, height_px
						)
					);
			img.setScaleType(ImageView.ScaleType.CENTER);
			Glide.with(this)
				.load(image_url)
				.apply(RequestOptions.fitCenterTransform())
				.transition(withCrossFade())
				.into(img);
			// A tap records a "Screenshot"/"OpenBig" action and opens LoadImage with this row's
			// URL in "image_url".
			img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ScreenFullPost activity = activityRef.get();
							if (activity == null) return;
							UATracker.getInstance(activity.getApplication()).trackAction("Screenshot", "OpenBig");
							Intent myIntent = new Intent(activity, LoadImage.class);
							myIntent.putExtra("image_url", image_url);
							activity.startActivity(myIntent);
							}
						});
			row.addView(img);
			galleryLL.addView(row);
			}
		// Without a package id there is nothing to download, so the card is hidden instead of
		// wired.
		if (package_id == null || package_id.equals("")) {
			findViewById(R.id.download_cardview).setVisibility(View.GONE);
		} else {
			findViewById(R.id.download_cardview).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ScreenFullPost activity = activityRef.get();
					if (activity == null) return;
					activity.showDownloadModalActivity();
				}
			});
		}
		if (getPostType() != VIDEO_POST ) {
			findViewById(R.id.play_cardview).setVisibility(View.GONE);
    		}

		FloatingActionButton floatingLoadActivityBtn = findViewById(R.id.goto_download_floatingbtn);
		if (package_id == null || package_id.equals("")) {
                          // An anchored FloatingActionButton has its visibility driven by the
                          // CoordinatorLayout. Clearing the behavior and the anchor first lets the
                          // GONE below stick.
                          CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) floatingLoadActivityBtn.getLayoutParams();
                          layoutParams.setBehavior(null);
                          layoutParams.setAnchorId(View.NO_ID);
                          floatingLoadActivityBtn.setLayoutParams(layoutParams);
			floatingLoadActivityBtn.setVisibility(View.GONE);
		}

		// The listener is attached even when the button is hidden. showDownloadModalActivity
		// returns early from its OK action when packageId is empty.
		floatingLoadActivityBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ScreenFullPost activity = activityRef.get();
				if (activity == null) return;
				activity.showDownloadModalActivity();
			}
		});

		if ( (( UILApplication) getApplication()).areAdsEnabled()) {
			// The cache may return null, in which case no ad view is added and onDestroy has
			// nothing to release.
			native_ad = UILApplication.native_ad_cache.getAd();
			if (native_ad!=null) {
				LinearLayout adviewLL = findViewById(R.id.linear_cards_contenedor);
				adviewLL.addView(native_ad.getAdView());
				
				}
			}
			// Runs last because both setups read article and the favorites manager state.
			startFavoriteBehaviour();
			startShareBehaviour();
		}

	/**
	 * Shown instead of the download dialog when the post is blocked in the user's country. The
	 * title fills %app_name% and %country_name%. OK logs the answer and opens the URL held in the
	 * expressVPNreferal string.
	 */
	private void showUnavailableAppModalActivity() {
		final WeakReference<ScreenFullPost> activityRef = new WeakReference<>(this);
		CustomDialogs cd = new CustomDialogs(ScreenFullPost.this, CustomDialogs.LOCKED_CONTENT,
						     new CustomDialogs.CustomDialogsListener()
	 		{
                        public void onOkBtnPressed() {
					ScreenFullPost activity = activityRef.get();
					if (activity == null) return;
					((UILApplication)activity.getApplication()).userAction("Continue_Lockedcontent_Dialog_answer_yes", activity.article.packageId);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.expressVPNreferal)));
					activity.startActivity(browserIntent);
                		}
	 	});
		if ((( UILApplication) getApplication()).areAdsEnabled()) cd.attachAd(true);
		cd.setTitle(context.getString(R.string.not_available_advice).replace("%app_name%", post_app_name)
			.replace("%country_name%",UILApplication.getCurrentUserCountryName(getApplication())));
		cd.setCustomLayerViewElement(CustomDialogs.TYPE_IMAGE_VIEW, R.id.app_icon_goto,  article.thumbnail);
		cd.setPositiveButton(context.getString(R.string.learn_unblock_action));
		cd.setDismissMessage(context.getString(R.string.btn_dismiss));
		cd.show();
	}

	/**
	 * Asks before leaving for a link from the post body, and offers a "don't ask again" option on
	 * the primary OK button. When no app can view the URL, showErrorDialog is shown.
	 */
	private void showExternalLinkModalActivity(final String url) {
		final WeakReference<ScreenFullPost> activityRef = new WeakReference<>(this);
		CustomDialogs cd = new CustomDialogs(ScreenFullPost.this, CustomDialogs.EXTERNAL_LINK,
	 			new CustomDialogs.CustomDialogsListener() {
                        public void onOkBtnPressed() {
					ScreenFullPost activity = activityRef.get();
					if (activity == null) return;
					((UILApplication)activity.getApplication()).userAction("external_link_dialog_answer_yes",
										       url);
					try {
                                	Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                (Uri.parse(url)));
                                	startActivity(browserIntent);
                                	} catch (ActivityNotFoundException anfe) {
                                		showErrorDialog(activity);
                            		}
                		}
	 		});
		if ( (( UILApplication) getApplication()).areAdsEnabled() ) cd.attachAd(true);
		cd.setDontAskAgainEnabled(true, CustomDialogs.BTN_OK_PRIMARY);
		cd.setTitle(R.string.you_are_leaving_url);
		cd.setPositiveButton(context.getString(R.string.yes_goto_play));
		cd.setDismissMessage(context.getString(R.string.cancel));
		cd.show();
		}


	private void showDownloadModalActivity() {
		if (article.notAvailableCountries!=null &&
		  (UILApplication.isContentLocationBlocked(article.notAvailableCountries, getApplication()))) {
			 ((UILApplication)getApplication()).userAction("Click_Float_Download_Button", article.packageId);
			 showUnavailableAppModalActivity();
			 return;
			}
		final WeakReference<ScreenFullPost> activityRef = new WeakReference<>(this);
		CustomDialogs cd = new CustomDialogs(ScreenFullPost.this, CustomDialogs.GOTO_PLAY_DIALOG,
	 			new CustomDialogs.CustomDialogsListener() {
                        public void onOkBtnPressed() {
					ScreenFullPost activity = activityRef.get();
					if (activity == null) return;
					if (activity.article.packageId == null || activity.article.packageId.equals("")) return;
					((UILApplication)activity.getApplication()).userAction("download_dialog_answer_yes", activity.article.packageId);
					try {
						Uri uri = Uri.parse("market://details?id=" + activity.article.packageId);
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(goToMarket);
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=" + activity.article.packageId)));
						}
					} catch (ActivityNotFoundException anfe) {
						showErrorDialog(activity);
					}
                		}
	 		});
		if ( (( UILApplication) getApplication()).areAdsEnabled() ) cd.attachAd(true);
		cd.setDontAskAgainEnabled(true, CustomDialogs.BTN_OK_PRIMARY);
		cd.setTitle(context.getString(R.string.downloading_appname).replace("%app_name%", post_app_name));
		cd.setCustomLayerViewElement(CustomDialogs.TYPE_IMAGE_VIEW, R.id.app_icon_goto,  article.thumbnail);
		cd.setCustomLayerViewElement(CustomDialogs.TYPE_IMAGE_VIEW, R.id.background_icon,  article.thumbnail);
		cd.setCustomLayerViewElement(CustomDialogs.TYPE_TEXT_VIEW, R.id.leaving_textview,  context.getString(R.string.you_are_leaving));
		cd.setPositiveButton(context.getString(R.string.yes_goto_play));
		cd.setDismissMessage(context.getString(R.string.cancel));
		cd.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.full_post_toolbar_actions, menu);
		// The cast button is added only when a cast app id is configured and ChromecastManager
		// reports cast as available. Its dialogs come from ThemeableMediaRouteDialogFactory.
		if (!getString(R.string.chromecast_videoscast_app_id).equals("") && ChromecastManager.chromecast_available)  {
			// Set up Caster button
			MenuItem mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu,
					R.id.full_post_media_route_menu_item);
			MediaRouteButton button = (MediaRouteButton)mediaRouteMenuItem.getActionView();
			button.setDialogFactory(new ThemeableMediaRouteDialogFactory());
			}
		return true;
	}


	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch(item.getItemId()) {
				// The toolbar's up arrow finishes this screen. Other items go to the superclass,
				// and its result is returned.
				case android.R.id.home:
					finish();
					break;
				default:
					return super.onOptionsItemSelected(item);
			}
			return true;
		}


	/**
	 * Any non-null, non-empty youtubeId makes the post a video post; every other post counts as an
	 * app post.
	 */
	private int getPostType() {
		if (article.youtubeId!=null && !article.youtubeId.equals("")) return VIDEO_POST;
		return APP_POST;
		}

	/**
	 * A raw AsyncTask. Its result travels through the articles and loaded fields, not through the
	 * return value, which is always null. It holds the activity weakly, so a screen that is gone
	 * is neither used nor built.
	 */
	final private static class BlogSinglePostLoader extends AsyncTask {
		Document document = null;
		List<AppArticle> articles;
		boolean loaded;
		// only retain a weak reference to the activity
		private WeakReference<ScreenFullPost> activityReference;

		@Override
		protected Object doInBackground(Object... params) {
			return loadPost(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((String)result);
		}

		BlogSinglePostLoader(ScreenFullPost context) {
			activityReference = new WeakReference<ScreenFullPost>(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ScreenFullPost activity = activityReference.get();
			if (activity == null) return;
			// The dialog is stored on the activity so that showResult can dismiss it later.
			activity.mProgressDialog = new ProgressDialog(activity);
			activity.mProgressDialog.setTitle(activity.getString(R.string.downloading_title));
			activity.mProgressDialog.setMessage(activity.getString(R.string.server_request));
			activity.mProgressDialog.setIndeterminate(true);
			activity.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			activity.mProgressDialog.show();
		}


		/**
		 * Runs on the worker thread. It parses the page only when the serialised document contains
		 * "<channel>", as a feed does. Any exception is logged and leaves loaded false, which
		 * leads showResult to show the network error toast.
		 */
		protected String loadPost(Object... params) {
			ScreenFullPost activity = activityReference.get();
			if (activity == null) return null;
			try {
				if (params[0] != null)  {
					document = Jsoup.connect((String)params[0]).get();
					if(document.toString().contains("<channel>")){
						articles = ((UILApplication)activity.getApplication()).parseArticleData(document);
						loaded = true;
					}
				}
			} catch (Exception e) {
				Log.e("PostsFragment", e.toString());
				}
			return null;
			}

		protected void showResult(String result) {
			super.onPostExecute(result);  
			ScreenFullPost activity = activityReference.get();
			// A screen destroyed while loading (e.g. rotated) is not built; its new instance loads
			// the post again.
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
			activity.mProgressDialog.dismiss();
			// The first parsed article becomes the shown post and replaces the shared static list.
			if (loaded) {
				// found and loaded some articles, use them for now
				ScreenFullPost.category_articles = articles;
				activity.article = articles.get(0);
				activity.buildScreen();
			} else {
				Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.network_connection_error),
					       Toast.LENGTH_SHORT).show();
			}
		}			
	}

		/**
		 * Static, so callbacks can pass in the activity they hold. Lollipop and later use the
		 * Material alert theme. The dialog has only a title, message and icon, with no buttons.
		 */
		protected static void showErrorDialog(final Activity activity) {
			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
			} else {
			builder = new AlertDialog.Builder(activity);
			}
			builder.setTitle("Google Play Error")
			.setMessage("It is impossible to open Google Play. " +
				"Contact your device manufacturer.")
			.setIcon(android.R.drawable.ic_dialog_alert).show();
		}

}
