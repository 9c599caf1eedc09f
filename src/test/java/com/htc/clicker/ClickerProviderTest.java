package com.htc.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClickerProviderTest {
	private static final Uri DATA = Uri.parse("content://clicker/data");
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private final File dir = new File(Environment.getExternalStorageDirectory(), Clicker.CALIBRATION_DIR);

	@Test
	public void listsAndOpensTheRecordings() throws Exception {
		dir.mkdirs();
		// The calibration text file sits in the same directory, and the count of 1 below shows
		// that the list leaves it out.
		Files.write(new File(dir, Clicker.CALIBRATION_TEXT_FILE).toPath(), "text".getBytes());
		Files.write(new File(dir, "12-15-10-00-00.txt").toPath(), "recording".getBytes());

		try (Cursor list = resolver.query(DATA, null, null, null, null)) {
			assertEquals(1, list.getCount());
			assertTrue(list.moveToFirst());
			// Ids start at 1, so the only recording gets id 1 and "1" is the path segment that
			// picks it out below.
			assertEquals(1, list.getInt(list.getColumnIndexOrThrow("_id")));
			assertEquals("12-15-10-00-00.txt", list.getString(list.getColumnIndexOrThrow("name")));
		}
		final Uri item = Uri.withAppendedPath(DATA, "1");
		try (Cursor one = resolver.query(item, null, null, null, null)) {
			assertTrue(one.moveToFirst());
			// The item row exposes the file's absolute path in the _data column, which is also
			// what lets openInputStream below read the same bytes.
			assertEquals(new File(dir, "12-15-10-00-00.txt").getAbsolutePath(), one.getString(one.getColumnIndexOrThrow("_data")));
		}
		try (InputStream in = resolver.openInputStream(item)) {
			assertEquals("recording", new String(in.readAllBytes()));
		}
		// An id past the last recording yields an empty cursor rather than an exception.
		try (Cursor none = resolver.query(Uri.withAppendedPath(DATA, "2"), null, null, null, null)) {
			assertFalse(none.moveToFirst());
		}
		// The list path and a numbered item get the directory and item MIME types of the same
		// vnd.htc.clicker.data subtype.
		assertEquals("vnd.android.cursor.dir/vnd.htc.clicker.data", resolver.getType(DATA));
		assertEquals("vnd.android.cursor.item/vnd.htc.clicker.data", resolver.getType(item));
	}

	@Test
	public void refusesUnknownUrisAndChanges() {
		dir.mkdirs();
		final Uri unknown = Uri.parse("content://clicker/other");
		assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
		assertThrows(UnsupportedOperationException.class, () -> resolver.insert(DATA, null));
		assertThrows(UnsupportedOperationException.class, () -> resolver.update(DATA, null, null, null));
		assertThrows(UnsupportedOperationException.class, () -> resolver.delete(DATA, null, null));
	}

	@Test
	public void givesNoCursorBeforeAnyRecording() {
		// No directory or recording is made here, and the expected result is null rather than an
		// empty cursor.
		assertNull(resolver.query(DATA, null, null, null, null));
	}
}
