/*
 * Builds and launches text-sharing intents through a chooser: SMS, email through a mailto URI, and
 * a generic ACTION_SEND of text/plain. When no app handles them, the SMS and email paths fall back
 * to the generic share, and the generic share only logs. The per-app methods build the generic
 * intent, ask the package manager which activities handle it, and pick the first listed package
 * among them. They then restrict the intent to that package, or leave it open when none matches.
 */
package ru.yandex.dictation.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.yandex.dictation.R;

public class ShareUtil {

    private static final String LOG_TAG = ShareUtil.class.getSimpleName();

    /**
     * Positional arguments: 1 is the address, 2 the encoded subject and 3 the encoded body.
     */
    private static final String MAIL_TO_FORMAT = "mailto:%1$s?subject=%2$s&body=%3$s";

    private static final String[] FACEBOOK_PACKAGES = {"com.facebook.katana", "com.facebook.orca"};
    private static final String[] VK_PACKAGES = {"com.vkontakte.android"};
    private static final String[] TWITTER_PACKAGES = {"com.twitter.android"};
    private static final String[] GOOGLE_PLUS_PACKAGES = {"com.google.android.apps.plus"};
    private static final String[] ODNOKLASSNIKI_PACKAGES = {"ru.ok.android"};

    public static void shareSms(Context context, String body) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // Uses the mms-sms directory type, with the text carried in the sms_body extra rather
            // than in a URI.
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            sendIntent.putExtra("sms_body", body);
            context.startActivity(Intent.createChooser(sendIntent, context.getResources()
                    .getText(R.string.share_sms)));
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "Can't share data to SMS app. No app found to handle intent.");
            // The fallback carries only the body; the SMS-specific type and extra are dropped.
            share(context, body);
        }
    }

    public static void shareEmail(Context context, String email, String subject, String body) {
        try {
            String url = String.format(MAIL_TO_FORMAT, email, Uri.encode(subject), Uri.encode(body));

            // Subject and body are encoded for the mailto URI, and spaces of the address escaped.
            // The same address, subject and body also go in the extras.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url.replace(" ", "%20")));
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped in one.
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);

            context.startActivity(
                    Intent.createChooser(sendIntent, context.getResources().getText(R.string.share_email)));
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "Can't share data to email app. No app found to handle intent.");
            // Only the body reaches the fallback; the address and the subject are lost.
            share(context, body);
        }
    }

    public static void shareViaYandexDisk(Context context, String body) {
        // The package name comes from a string resource rather than from a constant array like the
        // others.
        String[] packages = new String[]{context.getString(R.string.yandex_disk_package)};
        shareViaPackage(context, body, packages);
    }

    public static void shareViaFacebook(Context context, String body) {
    }

    public static void shareViaVK(Context context, String body) {
        shareViaPackage(context, body, VK_PACKAGES);
    }

    public static void shareViaTwitter(Context context, String body) {
        shareViaPackage(context, body, TWITTER_PACKAGES);
    }

    public static void shareViaGooglePlus(Context context, String body) {
        shareViaPackage(context, body, GOOGLE_PLUS_PACKAGES);
    }

    public static void shareViaOdnoklassniki(Context context, String body) {
        shareViaPackage(context, body, ODNOKLASSNIKI_PACKAGES);
    }

    /**
     * If none of the packages handles the intent, the empty result leaves the intent unrestricted,
     * and the chooser lists every handler.
     */
    public static void shareViaPackage(Context context, String body, String[] packages) {
        Intent intent = buildShareIntent(body);
        String packageName = findFirstPackage(context, intent, packages);
        share(context, packageName, intent);
    }

    public static void share(Context context, String body) {
        share(context, null, body);
    }

    public static void share(Context context, String subject, String body) {
        Intent intent = buildShareIntent(subject, body);
        share(context, null, intent);
    }

    /**
     * The given intent is changed in place by setPackage, so a caller reusing it keeps that
     * restriction.
     */
    public static void share(Context context, String packge, Intent intent) {
        if (!TextUtil.isNullOrEmpty(packge)) {
            intent.setPackage(packge);
        }

        try {
            // Wrapping the intent in a chooser means the user picks a target even when several
            // apps qualify.
            context.startActivity(Intent.createChooser(
                    intent, context.getResources().getText(R.string.share)));
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "No app found to share text data.");
        }
    }

    private static Intent buildShareIntent(String body) {
        return buildShareIntent(null, body);
    }

    private static Intent buildShareIntent(String subject, String body) {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The flags are set on the inner intent, the one the chosen app receives.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The subject extra is added only when a subject is supplied; the body is always put, even
        // if it is null.
        if (!TextUtil.isNullOrEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    /**
     * Returns the first of the given packages that can handle the intent, or an empty string.
     */
    private static String findFirstPackage(Context context, Intent targetIntent, String[] packages) {
        String packageName = null;

        // The map serves as a set for lookups; with null or empty packages it stays empty, and no
        // package can match.
        Map<String, String> packagesMap = new HashMap<String, String>();
        if (packages != null && packages.length > 0) {
            for (String p : packages) {
                packagesMap.put(p, p);
            }
        }

        // Flag 0 asks for every activity that handles the intent, not only the default ones.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(targetIntent, 0);
        if (!resInfo.isEmpty()) {
            // The match follows the package manager's order, not the order of the packages array.
            // With packages {A, B} and handlers listed as B then A, B is chosen.
            for (ResolveInfo resolveInfo : resInfo) {
                String candidate = packagesMap.get(resolveInfo.activityInfo.packageName);
                if (!TextUtil.isNullOrEmpty(candidate)) {
                    packageName = candidate;
                    break;
                }
            }
        }
        return TextUtil.emptyIfNull(packageName);
    }

    private ShareUtil() {
    }
}
