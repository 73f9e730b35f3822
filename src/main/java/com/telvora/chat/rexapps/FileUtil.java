/*
 * Maps a URI to a filesystem path, and writes a string to a file after creating its parent
 * folders.
 */
package com.telvora.chat.rexapps;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {

	public static String convertUriToFilePath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Other schemes read the MediaStore DATA column of the first row; a null cursor or an
		// empty result gives null, and try-with-resources closes the cursor either way.
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		}
		return null;
	}

	public static void writeFile(String path, String text) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		// FileWriter replaces any existing content; an IOException is only printed, so callers
		// cannot tell that the write failed.
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
