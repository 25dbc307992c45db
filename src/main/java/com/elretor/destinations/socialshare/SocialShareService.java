/*
 * Builds the text, URLs and chooser intent used to share a collection's content element to other
 * apps, and records which app a share went to. getShareIntent asks the PackageManager for every
 * activity that accepts plain-text ACTION_SEND and builds one explicit intent per activity. It
 * fills each intent with text from the per-channel helpers, all of which end in
 * getCompleteSocialShareUrl. sendAnalytics turns a chosen component into a channel name and
 * reports it through ArticleEvents. Both injected fields are set by member injection after the
 * no-argument constructor runs, so they stay null on an instance made with plain new.
 */
package com.elretor.destinations.socialshare;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.analytics.ArticleEvents;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.utils.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SocialShareService {

    /**
     * Used only by getEmailText, which formats the application label into the "shared via" line.
     */
    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Receives share events from sendAnalytics, and from getShareIntent below API 22.
     */
    @Inject
    ArticleEvents _articleEvents;

    @Inject
    public SocialShareService() {
    }

    /**
     * The packageName argument is only a label here: callers pass an activity class name or a
     * channel word such as "Twitter". Query parameters are added only to URLs containing
     * "adobe.com/ssp". For example, "…adobe.com/ssp?id=1" with latest href "v2" and label
     * "Twitter" becomes "…adobe.com/ssp?id=1&viewRef=v2&channel=Twitter".
     */
    public String getCompleteSocialShareUrl(ContentElement post, CollectionElement collectionElement, String packageName) {
        String completeSocialShareUrl = post.getSocialSharingUrl();
        if (completeSocialShareUrl == null) {
            completeSocialShareUrl = "";
        }

        if (completeSocialShareUrl.contains("adobe.com/ssp")) {
            String collectionQueryParam = collectionElement.getCollection().getLatestVersionHref();
            // A sideloaded collection never gets a viewRef, even when it has a latest-version
            // href.
            if(collectionElement.getCollection().isSideloaded()) {
                collectionQueryParam = null;
            }
            if (collectionQueryParam != null) {
                completeSocialShareUrl = completeSocialShareUrl + "&viewRef=" + collectionQueryParam;
            }
            if (packageName != null && !packageName.isEmpty()) {
                completeSocialShareUrl = completeSocialShareUrl + "&channel=" + packageName;
            }
        }

        try {
            // This match only happens through getGenericText in getShareIntent's default branch,
            // which passes the resolved activity class name. The URL is then percent-decoded, so
            // encoded characters such as %26 become literal before WhatsApp receives them. If
            // decoding fails, the catch logs the error and the undecoded URL is returned.
            if (packageName != null && packageName.equals("com.whatsapp.ContactPicker")) {
                completeSocialShareUrl = URLDecoder.decode(completeSocialShareUrl, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Unable to decode completeSocialShareUrl to share with Whatsapp");
            e.printStackTrace();
        }

        return completeSocialShareUrl;
    }

    /**
     * The label is passed on to the URL builder and becomes the channel value for SSP URLs. A null
     * title shows up as the text "null" because of string concatenation.
     */
    public String getGenericText(ContentElement post, CollectionElement collectionElement, String componentName) {
        return (post.getTitle()
                + " " + getCompleteSocialShareUrl(post, collectionElement, componentName));
    }

    /**
     * Facebook receives only the URL, with no title.
     */
    public String getFacebookText(ContentElement post, CollectionElement collectionElement) {
        return getCompleteSocialShareUrl(post, collectionElement, "Facebook");
    }

    /**
     * Keeps the text part within 116 characters. A 200-character title with an empty short title
     * becomes its first 115 characters plus "…", which is 116. With a 50-character short title,
     * the short title is used instead. A title of up to 116 characters is used as it is. Both
     * title and short title must be non-null.
     */
    public String getTwitterText(ContentElement post, CollectionElement collectionElement) {
        String twitterShareText;
        String title = post.getTitle();
        String shortTitle = post.getShortTitle();
        if (title.length() > 116) {
            if (shortTitle.isEmpty()) {
                twitterShareText = title.substring(0, 115) + "…";
            } else if (shortTitle.length() > 116) {
                twitterShareText = shortTitle.substring(0, 115) + "…";
            } else {
                twitterShareText = shortTitle;
            }
        } else {
            twitterShareText = title;
        }
        return (twitterShareText +
                " " + getCompleteSocialShareUrl(post, collectionElement, "Twitter"));
    }

    public String getEmailSubject(ContentElement post) {
        return post.getTitle();
    }

    /**
     * Falls back in this order: article body (Article only), abstract, short abstract, then an
     * empty string. It never returns null.
     */
    public String getArticleText(ContentElement post) {
        String articleText = null;

        if (post instanceof Article) {
            Article article = (Article) post;
            articleText = article.getArticleText();
        }

        if (articleText == null) {
            if (post.getAbstract() != null) {
                articleText = post.getAbstract();
            } else if (post.getShortAbstract() != null) {
                articleText = post.getShortAbstract();
            } else {
                articleText = "";
            }
        }
        return articleText;
    }

    /**
     * Returns "unknown" and tracks nothing when either argument is null or the component has no
     * package or class name. Any package not listed is reported under its own package name.
     */
    public String sendAnalytics(ComponentName selected, CollectionElement collectionElement) {
        String channelName = "unknown";
        if (selected != null && collectionElement != null) {
            String packageName = selected.getPackageName();
            String className = selected.getClassName();
            if (packageName != null && className != null) {
                if (packageName.equals("com.facebook.katana")) {
                    channelName = "Facebook";
                } else if (packageName.equals("com.twitter.android")) {
                    channelName = "Twitter";
                } else if (packageName.equals("com.pinterest")) {
                    channelName = "Pinterest";
                } else if (packageName.equals("com.google.android.apps.plus")) {
                    channelName = "GooglePlus";
                } else if (packageName.equals("com.google.android.gm")) {
                    channelName = "Mail";
                } else if (packageName.equals("com.google.android.apps.docs")) {
                    // Other Drive activities keep the channel "unknown", but the share is still
                    // tracked.
                    if (className.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                        channelName = "CopyToPasteboard";
                    } else if (className.equals("com.google.android.apps.docs.shareitem.UploadSharedItemActivity")) {
                        channelName = "GoogleDrive";
                    }
                } else if (packageName.equals("com.tencent.mm")) {
                    channelName = "WeChat";
                } else if (packageName.equals("com.sina.weibo")) {
                    channelName = "Weibo";
                } else if (packageName.equals("com.tencent.WBlog")) {
                    channelName = "TencentWeibo";
                } else {
                    channelName = packageName;
                }
                _articleEvents.trackSocialShare(collectionElement, channelName);
            }
        }

        return channelName;
    }

    public Spanned getEmailText(ContentElement post, CollectionElement collectionElement, Resources res) {
        // Title and article text are put into the HTML without escaping, so any markup in them is
        // read by Html.fromHtml. The URL is added bare, outside any paragraph.
        String title = "<p><b>" + post.getTitle() + "</b></p>";
        String abstr = "<p>" + getArticleText(post) + "</p>";
        String url = getCompleteSocialShareUrl(post, collectionElement, "Mail");
        String via = "<p>" + String.format(res.getString(R.string.shared_via), _deviceUtils.getApplicationLabel()) + "</p>";
        // From API 24 the overload with a mode flag is used; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml("<br>" + title + abstr + url + "<p>--</p>" + via, Html.FROM_HTML_MODE_LEGACY);
        }
        else {
            return Html.fromHtml("<br>" + title + abstr + url + "<p>--</p>" + via);
        }
    }

    /*
     * Build intent for social media sharing
     */
    public Intent getShareIntent(Context context, CollectionElement collectionElement, String socialShareReceiverId) {
        // Returns a chooser whose main intent is one target and whose EXTRA_INITIAL_INTENTS holds
        // all the others. If no activity resolves, it returns the bare ACTION_SEND text/plain
        // intent with no extras.
        List<Intent> targetedShareIntents;
        Intent sendIntent;
        PendingIntent pendingIntent = null;
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo;
        Resources res = context.getResources();

        ContentElement post = collectionElement.getContentElement();
        // The broadcast is limited to this app's package, and its action carries the receiver id.
        // Only API 22 and up hands its IntentSender to the chooser, as the selection callback.
        Intent intent = new Intent("social.analytics." + socialShareReceiverId);
        intent.setPackage(MainApplication.getAppContext().getPackageName());

        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        IntentSender intentSender = pendingIntent.getIntentSender();

        sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        resInfo = pm.queryIntentActivities(sendIntent, 0);
        targetedShareIntents = new ArrayList<>();

        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                Intent tmpIntent = new Intent(Intent.ACTION_SEND);
                Boolean raiseItem = false;
                String packageName = resolveInfo.activityInfo.packageName;
                String className = resolveInfo.activityInfo.name;
                tmpIntent.setType("text/plain");
                // Every target starts with generic text labelled by its class name. The branches
                // below replace this for known packages.
                tmpIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(post, collectionElement, className));
                tmpIntent.setPackage(packageName);
                tmpIntent.setClassName(packageName, className);

                if (tmpIntent.getPackage().equals("com.facebook.katana")) {
                    tmpIntent.putExtra(Intent.EXTRA_TEXT, getFacebookText(post, collectionElement));
                    raiseItem = true;
                } else if (tmpIntent.getPackage().equals("com.twitter.android")) {
                    tmpIntent.putExtra(Intent.EXTRA_TEXT, getTwitterText(post, collectionElement));
                    // Twitter's direct-message activity is relabelled "Direct Message" and keeps
                    // its resolved icon.
                    if (className.contains("DMActivity")) {
                        tmpIntent = new LabeledIntent(tmpIntent, packageName, "Direct Message", resolveInfo.icon);
                    }
                    raiseItem = true;
                } else if (tmpIntent.getPackage().equals("com.pinterest")) {
                    tmpIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(post, collectionElement, "Pinterest"));
                    raiseItem = true;
                } else if (tmpIntent.getPackage().equals("com.google.android.apps.plus")) {
                    tmpIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(post, collectionElement, "GooglePlus"));
                    raiseItem = true;
                } else if (tmpIntent.getPackage().equals("com.google.android.gm")) {
                    // Gmail gets an HTML type, a subject and the Spanned body in place of plain
                    // text.
                    tmpIntent.setType("text/html");
                    tmpIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getEmailSubject(post));
                    tmpIntent.putExtra(Intent.EXTRA_TEXT, getEmailText(post, collectionElement, res));
                    raiseItem = true;
                } else if (tmpIntent.getPackage().equals("com.google.android.apps.docs")) {
                    // Only the clipboard activity gets the URL alone and is moved to the front.
                    // Other Drive activities keep generic text and stay in query order.
                    if (className.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                        tmpIntent.putExtra(Intent.EXTRA_TEXT, getCompleteSocialShareUrl(post, collectionElement, "CopyToPasteboard"));
                        raiseItem = true;
                    }
                }

                // Raised items are inserted at index 0, so they end up in reverse resolve order.
                // All other items are appended in query order.
                if (raiseItem) {
                    targetedShareIntents.add(0, tmpIntent);
                } else {
                    targetedShareIntents.add(tmpIntent);
                }
            }

            // The last list element becomes the chooser's main target. That is the last non-raised
            // item, or, if every item was raised, the first one resolved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Lollipop MR1 signature with a callback broadcast on selection
                sendIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size()-1), res.getString(R.string.chooser_title), intentSender);
            } else {
                sendIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size()-1), res.getString(R.string.chooser_title));
                // Below API 22 there is no selection callback, so a share is tracked as "unknown"
                // as soon as the chooser is built, whatever the user picks.
                _articleEvents.trackSocialShare(collectionElement, "unknown");
            }

            // All remaining targets are shown alongside the main one.
            sendIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        }

        return sendIntent;
    }
}
