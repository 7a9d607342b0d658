package com.lordavia.core.common.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class HelpLauncher {
    /**
     * Opens the help video in the video app, or its web page when no app takes the video intent.
     */
    public static void show(Activity activity, String videoId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
        }
        activity.startActivity(intent);
    }
}
