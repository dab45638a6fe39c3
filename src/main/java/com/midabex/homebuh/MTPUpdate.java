package com.midabex.homebuh;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;

/**
 * Makes a written file visible over MTP by having the media scanner index it. For a folder, the
 * folder and the files directly in it are scanned.
 */
public class MTPUpdate {

	public static void updateFile(Context ctx, String path) {
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(path);
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile())
					paths.add(f.getAbsolutePath());
			}
		}
		MediaScannerConnection.scanFile(ctx, paths.toArray(new String[paths.size()]), null, null);
	}
}
