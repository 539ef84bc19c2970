// Stand-in for Firebase Dynamic Links' DynamicLink and its builders: the long link is built from the parameters.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {
    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class AndroidParameters {
        final String packageName;

        AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static class Builder {
            private final String packageName;

            public Builder(String packageName) { this.packageName = packageName; }

            public AndroidParameters build() { return new AndroidParameters(packageName); }
        }
    }

    public static class GoogleAnalyticsParameters {
        String source, medium, campaign;

        public static class Builder {
            private final GoogleAnalyticsParameters p = new GoogleAnalyticsParameters();

            public Builder setSource(String source) { p.source = source; return this; }
            public Builder setMedium(String medium) { p.medium = medium; return this; }
            public Builder setCampaign(String campaign) { p.campaign = campaign; return this; }
            public GoogleAnalyticsParameters build() { return p; }
        }
    }

    public static class SocialMetaTagParameters {
        String title, description;

        public static class Builder {
            private final SocialMetaTagParameters p = new SocialMetaTagParameters();

            public Builder setTitle(String title) { p.title = title; return this; }
            public Builder setDescription(String description) { p.description = description; return this; }
            public SocialMetaTagParameters build() { return p; }
        }
    }

    public static class Builder {
        private Uri link, longLink;
        private String domain;
        private AndroidParameters android;
        private GoogleAnalyticsParameters analytics;
        private SocialMetaTagParameters social;

        Builder() {}

        public Builder setLink(Uri link) { this.link = link; return this; }
        public Builder setDynamicLinkDomain(String domain) { this.domain = domain; return this; }
        public Builder setAndroidParameters(AndroidParameters p) { android = p; return this; }
        public Builder setGoogleAnalyticsParameters(GoogleAnalyticsParameters p) { analytics = p; return this; }
        public Builder setSocialMetaTagParameters(SocialMetaTagParameters p) { social = p; return this; }
        public Builder setLongLink(Uri longLink) { this.longLink = longLink; return this; }

        /** https://domain/?link=..&apn=..&utm_source=..&utm_medium=..&utm_campaign=..&st=..&sd=.. (the parameters set). */
        public DynamicLink buildDynamicLink() {
            if (domain == null || link == null) throw new IllegalStateException("link and domain are required");
            Uri.Builder b = new Uri.Builder().scheme("https").authority(domain).path("/");
            add(b, "link", link.toString());
            if (android != null) add(b, "apn", android.packageName);
            if (analytics != null) {
                add(b, "utm_source", analytics.source);
                add(b, "utm_medium", analytics.medium);
                add(b, "utm_campaign", analytics.campaign);
            }
            if (social != null) {
                add(b, "st", social.title);
                add(b, "sd", social.description);
            }
            return new DynamicLink(b.build());
        }

        private static void add(Uri.Builder b, String key, String value) {
            if (value != null) b.appendQueryParameter(key, value);
        }

        /** https://host of the long link/base-36 code of the long link's hash. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            // Only a set long link is shortened, locally; without one the task fails, though the
            // real builder can also shorten from the link parameters through the server.
            if (longLink == null) return Tasks.forException(new IllegalStateException("no long link set"));
            // The hash is made unsigned before base 36, so a hash of -1 becomes 4294967295 and
            // gives 1z141z3; equal long links always get equal codes, but different ones can share
            // a code.
            String code = Long.toString(longLink.toString().hashCode() & 0xffffffffL, 36);
            return Tasks.forResult(new ShortDynamicLink(Uri.parse("https://" + longLink.getAuthority() + "/" + code)));
        }
    }
}
