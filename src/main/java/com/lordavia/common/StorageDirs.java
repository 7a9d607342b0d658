/*
 * Resolves the app's temp directory under the location StorageUtils returns, and the Audios and
 * Videos folders under a shared lordavia tree in external storage, creating each level when it is
 * absent.
 */
package com.lordavia.common;

import android.content.Context;
import android.os.Environment;

import com.lordavia.audiofitplus.R;
import com.lordavia.core.util.storage.StorageUtils;

import java.io.File;

public class StorageDirs {

	public static File getTempDir(Context context){
		File tempDir = new File(StorageUtils.getDir(context, "recorderDir"), "temp");
		// mkdir creates only one level and its result isn't checked, so the returned File may not
		// exist if the parent is missing or creation fails.
		if (!tempDir.exists() || !tempDir.isDirectory()) {
			tempDir.mkdir();
		}
		return tempDir;
	}

	/**
	 * Builds lordavia/<app name>/Audios under external storage one level at a time, creating each
	 * level only when it is missing.
	 */
	public static File getAudiosDir(Context context){
		Environment.getExternalStorageState();
		File parentDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "lordavia");
		// Intermediate levels are checked only for existence, while the leaf must also be a
		// directory. A plain file at an intermediate path is left in place.
		if (!parentDir.exists()) {
			parentDir.mkdir();
		}
		File appDir = new File(parentDir, context.getResources().getString(R.string.app_name_common));
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		File audiosDir = new File(appDir, "Audios");
		if (!audiosDir.exists() || !audiosDir.isDirectory()) {
			audiosDir.mkdir();
		}
		return audiosDir;
	}

	/**
	 * Same chain as getAudiosDir, ending in a Videos folder instead of Audios.
	 */
	public static File getVideosDir(Context context){
		Environment.getExternalStorageState();
		File parentDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "lordavia");
		if (!parentDir.exists()) {
			parentDir.mkdir();
		}
		File appDir = new File(parentDir, context.getResources().getString(R.string.app_name_common));
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		File video = new File(appDir, "Videos");
		if (!video.exists() || !video.isDirectory()) {
			video.mkdir();
		}
		return video;
	}
}
