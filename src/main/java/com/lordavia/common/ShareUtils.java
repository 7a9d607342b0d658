/*
 * Builds and fires ACTION_SEND intents for text, images and video. The public entry points choose
 * a media type and hand off to sendIntent. sendIntent fills in the type and payload, then looks
 * for an installed activity among the packages mapped to the chosen platform and launches the
 * first match directly. When no package is mapped, none matches or the lookup throws, it falls
 * back to a system chooser, showing a warning toast unless the platform is OTHER.
 */
package com.lordavia.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.lordavia.common.util.StoreHelper;
import com.lordavia.core.util.LogUtils;
import com.lordavia.lru.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

	/**
	 * Global mutable text placed after the app name at the start of shared text. When it is null,
	 * that line is left out entirely.
	 */
	public static String extraShareText;

	public enum SharePlatform{
		SMS,EMAIL,FACEBOOK,TWITTER,GOOGLE_PLUS,YOUTUBE, SharePlatform,INSTAGRAM,OTHER
	}

	public enum ShareMediaType {
		APP,IMAGE,VIDEO,CONTENT
	}

	private static String youtubePackage = "com.google.android.youtube";
	private static String googlePlusPackage = "com.google.android.apps.plus";
	private static String facebookPackage = "com.facebook.katana";
	private static String instagramAltPackage = "com.instagram.androidfrewsvb";
	private static String instagramPackage = "com.instagram.android";

	/**
	 * Only FACEBOOK, GOOGLE_PLUS, YOUTUBE, INSTAGRAM and OTHER are accepted; any other platform,
	 * such as SMS or EMAIL, throws. path is a local file path that becomes a stream URI.
	 */
	public static void shareVideo(Context context, SharePlatform platform, String path) {
		switch (platform) {
			case FACEBOOK:
				sendIntent(context, platform, ShareMediaType.VIDEO, path);
				break;
			case GOOGLE_PLUS:
				sendIntent(context, platform, ShareMediaType.VIDEO, path);
				break;
			case YOUTUBE:
				sendIntent(context, platform, ShareMediaType.VIDEO, path);
				break;
			case INSTAGRAM:
				sendIntent(context, platform, ShareMediaType.VIDEO, path);
				break;
			case OTHER:
				sendIntent(context, platform, ShareMediaType.VIDEO, path);
				break;
			default:
				throw new RuntimeException("not supprot type:"+platform);
		}
	}

	public static void shareContent(Context context, SharePlatform platform) {

		sendIntent(context, platform, ShareMediaType.CONTENT, buildShareText(context, true));
	}

	/**
	 * With extraShareText null and addStoreUrl true, the result starts with a newline, followed by
	 * the formatted share_content string, another newline and the store URL. With extraShareText
	 * null and addStoreUrl false, it is empty.
	 */
	public static String buildShareText(Context context, boolean addStoreUrl) {
		StringBuffer shareContent = new StringBuffer();

		if(extraShareText != null){
			shareContent.append(context.getString(R.string.app_name)).append(extraShareText).append("\n");
		}
		if(addStoreUrl){
			shareContent.append("\n")
			.append(context.getString(com.lordavia.audiofitplus.R.string.share_content, context.getString(R.string.app_name)))
			.append("\n").append(StoreHelper.getStoreUrl(context));
		}
		return shareContent.toString();
	}


	private static void sendIntent(Context context, SharePlatform platform,
	                               ShareMediaType mediaType, String text) {

		Intent i = new Intent(Intent.ACTION_SEND);

		switch (mediaType){
			case APP:
			case CONTENT:
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, text);
				break;
			case IMAGE:
				i.setType("image/*");
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Uri contentUri = FileProvider.getUriForFile(context, "com.lordavia.djmixerstudio.pro2.minions.fileProvider", new File(text));
					i.setDataAndType(contentUri, "image/*");
				} else {
					i.setDataAndType(Uri.fromFile(new File(text)), "image/*");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				break;
			case VIDEO:
				i.setType("video/*");
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Uri contentUri = FileProvider.getUriForFile(context, "com.lordavia.djmixerstudio.pro2.minions.fileProvider", new File(text));
					i.putExtra(Intent.EXTRA_STREAM, contentUri);
				} else {
					i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(text)));
				}
				break;
		}
		// Null for platforms with no mapped packages, which sends the intent straight to the
		// chooser.
		List<String> packages = getPackagesForPlatform(platform);

		if (packages != null && packages.size() > 0) {
			try {
				// Resolved activities are scanned in the order the package manager returns them.
				// The first one whose package is mapped to this platform is targeted explicitly
				// and launched.
				List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(i, 0);
				for (ResolveInfo resolveInfo : resInfo) {
					String resolvedName = resolveInfo.activityInfo.packageName;
					LogUtils.debug("resolvedName:"+resolvedName);
					if (packages.contains(resolvedName)) {
						// 额外判断Google plus
						if(packages.contains(googlePlusPackage) && !resolveInfo.activityInfo.name.contains("GatewayActivity")){
							break;
						}
						i.setClassName(resolveInfo.activityInfo.packageName,
								resolveInfo.activityInfo.name);
						context.startActivity(i);
						return;
					}
				}
			} catch (Exception e) {
				// Any failure in lookup or launch is only logged, and control falls through to the
				// chooser.
				LogUtils.error("ShareUtils", "shareToByPackageName", e);
			}
		}

		// Reached only when no direct target was launched. OTHER expects the chooser, so only
		// named platforms get the unsupported-mode toast.
		if(platform != SharePlatform.OTHER) {
			Toast.makeText(context, com.lordavia.audiofitplus.R.string.not_support_share_mode,Toast.LENGTH_LONG).show();
		}
		context.startActivity(Intent.createChooser(i,"Share to"));
	}

	/**
	 * Instagram maps to two package names, either of which matches. Unmapped platforms get null
	 * rather than an empty list.
	 */
	private static List<String> getPackagesForPlatform(SharePlatform platform) {
		List<String> packages = null;
		switch (platform) {
			case FACEBOOK:
				packages = new ArrayList<>();
				packages.add(facebookPackage);
				break;
			case GOOGLE_PLUS:
				packages = new ArrayList<>();
				packages.add(googlePlusPackage);
				break;
			case YOUTUBE:
				packages = new ArrayList<>();
				packages.add(youtubePackage);
				break;
			case INSTAGRAM:
				packages = new ArrayList<>();
				packages.add(instagramAltPackage);
				packages.add(instagramPackage);
				break;
			default:
				break;
		}
		return packages;
	}
}
