/*
 * Serves the calibration directory on external storage as a read-only content provider under the
 * authority "clicker". A "data" query lists file names with ids starting at 1, skipping the
 * calibration text file. A "data/#" query returns the absolute path of the file at that position
 * in a _data column, which openFile hands to openFileHelper. Ids come from the position in
 * listFiles, so they stay valid only while the directory's contents and order do not change.
 * Insert, update and delete always throw.
 */
package com.htc.clicker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class ClickerProvider extends ContentProvider {
	private static final String LOG_TAG = "ClickerProvider";

	private static final int DATABASE_VERSION = 1;
	/**
	 * Match codes returned by URL_MATCHER; anything else makes query and getType throw.
	 */
	private static final int DATA = 1;
	private static final int DATA_ID = 2;

	private static final UriMatcher URL_MATCHER;
	static {
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URL_MATCHER.addURI("clicker", "data", DATA);
		URL_MATCHER.addURI("clicker", "data/#", DATA_ID);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = null;
		final File dir = new File(Environment.getExternalStorageDirectory(), Clicker.CALIBRATION_DIR);
		// A missing directory returns a null cursor for any uri, even one that would not match.
		if (!dir.exists())
			return c;
		final File[] files = dir.listFiles();
		// Ids start at 1 and the calibration text file is skipped without using up an id.
		int rowId = 1;
		switch(URL_MATCHER.match(uri)) {
		case DATA:
			c = new MatrixCursor(new String[] {"_id", "name"});
			for (File f:files) {
				if (f.getName().contentEquals(Clicker.CALIBRATION_TEXT_FILE))
					continue;
				c.newRow().add(rowId++).add(f.getName());
			}
			break;
		case DATA_ID:
			// openFileHelper reads the file path from this _data column.
			c = new MatrixCursor(new String[] {"_id", MediaStore.MediaColumns.DATA});
			// The # pattern ensures a numeric segment; for example "data/2" selects the second
			// listed non-text file, and a number past the end gives an empty cursor.
			rowId = Integer.parseInt(uri.getLastPathSegment());
			int i = 1;
			for (File f:files) {
				if (f.getName().contentEquals(Clicker.CALIBRATION_TEXT_FILE))
					continue;
				if (i++ == rowId) {
					c.newRow().add(rowId).add(f.getAbsolutePath());
					break;
				}
			}
			break;
		default :
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("insert not support");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete not support");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update not support");
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch(URL_MATCHER.match(uri)) {
		case DATA :
			// Directory MIME type for the list uri and item type for a single file.
			type = "vnd.android.cursor.dir/vnd.htc.clicker.data";
			break;
		case DATA_ID :
			type = "vnd.android.cursor.item/vnd.htc.clicker.data";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return type;
	}
	
	@Override 
	public ParcelFileDescriptor openFile(Uri uri, String mode)
		throws FileNotFoundException {
		// openFileHelper queries this same uri and opens the path in its _data column, throwing
		// FileNotFoundException unless exactly one row comes back.
		return openFileHelper(uri, mode);
	}
}
