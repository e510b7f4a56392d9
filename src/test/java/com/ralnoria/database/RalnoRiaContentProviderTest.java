/*
 * Exercises the content provider through ContentResolver: each test writes with insert,
 * bulkInsert, update or delete and reads back through rows, which returns the json column ordered
 * by _id. seed and row store explicit key values, so a uri ending in "/2" addresses a known row in
 * every table, and keyOf picks the column that number matches. Several tests loop over all seven
 * tables, so each rule is checked in each one.
 */
package com.ralnoria.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.ralnoria.Flavours;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Calls the provider through the app's ContentResolver, as the app's other components do. */
@RunWith(RobolectricTestRunner.class)
public class RalnoRiaContentProviderTest {

	private static final Uri PROFILE = RalnoRiaContentProvider.CONTENT_URI_PROFILE;
	private static final Uri SUMMARIES = RalnoRiaContentProvider.CONTENT_URI_PROFILE_SUMMARIES;
	private static final Uri CHAT = RalnoRiaContentProvider.CONTENT_URI_CHAT_MESSAGE;
	private static final Uri ASSOCIATION = RalnoRiaContentProvider.CONTENT_URI_ASSOCIATION_PROFILE;
	/**
	 * Lists all seven tables the provider serves; a table added to the provider must be added here
	 * to be covered by the looping tests.
	 */
	private static final Uri[] TABLES = { PROFILE, SUMMARIES, RalnoRiaContentProvider.CONTENT_URI_MY_PROFILE,
			RalnoRiaContentProvider.CONTENT_URI_CONVERSATIONS, CHAT,
			RalnoRiaContentProvider.CONTENT_URI_NOTIFICATION_MESSAGE, ASSOCIATION };

	private ContentResolver resolver;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@Test
	public void insertStoresARowInEachTable() {
		for (Uri table : TABLES) {
			// The first row in an empty table gets _id 1, so the returned uri is the table uri
			// with "1" appended.
			assertEquals(Uri.withAppendedPath(table, "1"), resolver.insert(table, json("a")));
			assertEquals(List.of("a"), rows(table, null));
		}
	}

	@Test
	public void queryReadsATableOrTheRowsItsNumberAddresses() {
		for (Uri table : TABLES) {
			Uri second = seed(table, keyOf(table));
			assertEquals(List.of("a", "b"), rows(table, null));
			assertEquals(table.toString(), List.of("b"), rows(second, null));
			// Row 2 holds "b", so adding json=? with "a" yields nothing: the selection narrows the
			// numbered match rather than replacing it.
			assertEquals(List.of(), rows(second, "json=?", "a"));
		}
	}

	@Test
	public void updateChangesATableOrTheRowsItsNumberAddresses() {
		for (Uri table : TABLES) {
			Uri second = seed(table, keyOf(table));
			assertEquals(table.toString(), 1, resolver.update(second, json("c"), null, null));
			assertEquals(List.of("a", "c"), rows(table, null));
			// With no number and no selection, update touches every row, here both.
			assertEquals(2, resolver.update(table, json("d"), null, null));
			assertEquals(List.of("d", "d"), rows(table, null));
		}
	}

	@Test
	public void deleteRemovesATableOrTheRowsItsNumberAddresses() {
		for (Uri table : TABLES) {
			// Profile rows are seeded by profile_id here because a profile number in delete
			// matches that column, not _id.
			Uri second = seed(table, table.equals(PROFILE) ? "profile_id" : keyOf(table));
			assertEquals(table.toString(), 1, resolver.delete(second, null, null));
			assertEquals(List.of("a"), rows(table, null));
			assertEquals(1, resolver.delete(table, null, null));
			assertEquals(List.of(), rows(table, null));
		}
	}

	@Test
	public void bulkInsertSkipsNullEntriesButCountsThem() {
		// The count is the array length, 3, even though the null entry stores nothing.
		assertEquals(3, resolver.bulkInsert(CHAT, new ContentValues[] { json("a"), null, json("b") }));
		assertEquals(List.of("a", "b"), rows(CHAT, null));
	}

	@Test
	public void changesNotifyObserversAndCursorsCarryTheirUri() {
		List<Uri> changes = new ArrayList<>();
		resolver.registerContentObserver(PROFILE, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				changes.add(uri);
			}
		});
		Uri first = Uri.withAppendedPath(PROFILE, "1");
		resolver.insert(PROFILE, json("a"));
		resolver.update(first, json("b"), null, null);
		resolver.bulkInsert(PROFILE, new ContentValues[] { json("c") });
		resolver.delete(PROFILE, null, null);
		// Only the update used the row uri, so only it reports first; insert, bulkInsert and
		// delete used the table uri. The descendant flag set at registration lets the row uri
		// reach an observer registered on the table.
		assertEquals(List.of(PROFILE, first, PROFILE, PROFILE), changes);
		try (Cursor cursor = resolver.query(first, null, null, null, null)) {
			assertEquals(first, cursor.getNotificationUri());
		}
	}

	@Test
	public void aUriBuiltFromTheFlavourAuthorityReachesTheProvider() {
		// Passes only if Flavours.AUTHORITY_URL equals the authority inside the provider's
		// CONTENT_URI constants.
		resolver.insert(Uri.parse("content://" + Flavours.AUTHORITY_URL + "/profile"), json("a"));
		assertEquals(List.of("a"), rows(PROFILE, null));
	}

	@Test
	public void unknownUrisAreRefused() {
		Uri unknown = Uri.withAppendedPath(PROFILE, "abc");
		Uri row = Uri.withAppendedPath(PROFILE, "1");
		assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
		// Inserts are accepted only on a table uri; a numbered uri is refused rather than read as
		// a key.
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(row, json("a")));
		assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, json("a"), null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.bulkInsert(row, new ContentValues[] { json("a") }));
	}

	@Test
	public void profileNumberDeletesByProfileIdWhileQueryAndUpdateUseId() {
		resolver.insert(PROFILE, row("profile_id", 7, "a"));
		Uri byId = Uri.withAppendedPath(PROFILE, "1");
		assertEquals(List.of("a"), rows(byId, null));
		assertEquals(1, resolver.update(byId, json("b"), null, null));
		// The row has _id 1 but profile_id 7, so deleting "/1" matches no profile_id and returns
		// 0, while "/7" removes it.
		assertEquals(0, resolver.delete(byId, null, null));
		assertEquals(1, resolver.delete(Uri.withAppendedPath(PROFILE, "7"), null, null));
	}

	@Test
	public void replacingTablesOverwriteARowWithTheSameKeyWhilePlainInsertFails() {
		resolver.insert(CHAT, row("_id", 1, "a"));
		assertEquals(Uri.withAppendedPath(CHAT, "1"), resolver.insert(CHAT, row("_id", 1, "b")));
		assertEquals(List.of("b"), rows(CHAT, null));
		resolver.insert(ASSOCIATION, row("user_id", 5, "a"));
		resolver.insert(ASSOCIATION, row("user_id", 5, "b"));
		assertEquals(List.of("b"), rows(ASSOCIATION, null));
		resolver.insert(PROFILE, row("profile_id", 7, "a"));
		// Profile uses a plain insert, so the duplicate profile_id makes insert return null and
		// keeps "a". Chat and association instead replace the row that has the same key.
		assertNull(resolver.insert(PROFILE, row("profile_id", 7, "b")));
		assertEquals(List.of("a"), rows(PROFILE, null));
	}

	@Test
	public void aBulkInsertWhoseSecondRowFailsLeavesTheTableAsItWas() {
		resolver.insert(CHAT, json("a"));
		ContentValues bad = json("c");
		bad.put("no_such_column", 1);
		// The exception reaches the caller, and "b" is absent afterwards even though it was valid,
		// so the rows of one bulkInsert are all committed or none are.
		assertThrows(SQLException.class, () -> resolver.bulkInsert(CHAT, new ContentValues[] { json("b"), bad }));
		assertEquals(List.of("a"), rows(CHAT, null));
	}

	@Test
	public void aSelectionNarrowsAnIdMatchInUpdateAndDelete() {
		Uri second = seed(RalnoRiaContentProvider.CONTENT_URI_NOTIFICATION_MESSAGE, "_id");
		// The selection "a" misses row 2, which holds "b"; after the update row 2 holds "c", which
		// the last delete matches.
		assertEquals(0, resolver.update(second, json("c"), "json=?", new String[] { "a" }));
		assertEquals(1, resolver.update(second, json("c"), "json=?", new String[] { "b" }));
		assertEquals(0, resolver.delete(second, "json=?", new String[] { "a" }));
		assertEquals(1, resolver.delete(second, "json=?", new String[] { "c" }));
	}

	@Test
	public void aFailedUpdateReachesTheCaller() {
		ContentValues bad = json("a");
		bad.put("no_such_column", 1);
		assertThrows(SQLException.class, () -> resolver.update(PROFILE, bad, null, null));
		// Chat is checked as well as profile because its inserts replace on conflict; an update
		// naming an unknown column still throws there.
		assertThrows(SQLException.class, () -> resolver.update(CHAT, bad, null, null));
	}

	/** The column that "/#" matches in query and update; delete of a profile matches profile_id. */
	private static String keyOf(Uri table) {
		// Summaries are numbered by type and associations by user_id; the other five tables by
		// _id.
		return table.equals(SUMMARIES) ? "type" : table.equals(ASSOCIATION) ? "user_id" : "_id";
	}

	/** Stores "a" and "b" under key values 1 and 2, and returns the table's uri for 2. */
	private Uri seed(Uri table, String key) {
		// In an empty table these rows also get _id 1 and 2, so "/2" reaches "b" whether the
		// number matches _id or the key.
		resolver.insert(table, row(key, 1, "a"));
		resolver.insert(table, row(key, 2, "b"));
		return Uri.withAppendedPath(table, "2");
	}

	private List<String> rows(Uri uri, String selection, String... selectionArgs) {
		List<String> rows = new ArrayList<>();
		// Only json is read, sorted by _id so the lists compare in insertion order; the cursor is
		// closed before returning.
		try (Cursor cursor = resolver.query(uri, new String[] { "json" }, selection, selectionArgs, "_id")) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getString(0));
			}
		}
		return rows;
	}

	private static ContentValues row(String key, int value, String json) {
		ContentValues values = json(json);
		values.put(key, value);
		return values;
	}

	private static ContentValues json(String json) {
		ContentValues values = new ContentValues();
		values.put("json", json);
		return values;
	}
}
