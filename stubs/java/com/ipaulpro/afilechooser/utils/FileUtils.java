/*
 * Stand-in for aFileChooser's FileUtils (served by no registry): the file a file Uri names.
 */
package com.ipaulpro.afilechooser.utils;

import android.net.Uri;

import java.io.File;

public class FileUtils {

	/** The file of a "file" Uri, or null for any other Uri. */
	public static File getFile(Uri uri) {
		if (uri != null && "file".equals(uri.getScheme()))
			return new File(uri.getPath());
		return null;
	}
}
