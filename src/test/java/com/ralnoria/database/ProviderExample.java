/*
 * Runs the provider end to end under Robolectric as a printed demonstration rather than an
 * assertion: run inserts rows through the resolver, then dumps each table's rows as text.
 */
package com.ralnoria.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stores two profiles and a chat message through the app's ContentResolver, and prints them back. */
@RunWith(RobolectricTestRunner.class)
public class ProviderExample {

	@Test
	public void run() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The two profiles get distinct profile_id values because that column is unique; a second
		// 7 would make insert return null.
		insert(resolver, RalnoRiaContentProvider.CONTENT_URI_PROFILE, "profile_id", 7, "{\"name\":\"Ana\"}");
		insert(resolver, RalnoRiaContentProvider.CONTENT_URI_PROFILE, "profile_id", 8, "{\"name\":\"Ben\"}");
		insert(resolver, RalnoRiaContentProvider.CONTENT_URI_CHAT_MESSAGE, "_id", 1, "{\"text\":\"Hello\"}");
		print(resolver, RalnoRiaContentProvider.CONTENT_URI_PROFILE);
		print(resolver, RalnoRiaContentProvider.CONTENT_URI_CHAT_MESSAGE);
	}

	private static void insert(ContentResolver resolver, Uri uri, String key, int value, String json) {
		ContentValues values = new ContentValues();
		values.put(key, value);
		values.put("json", json);
		// The printed uri ends in the new row's number, for example ".../1" for the first profile.
		System.out.println("inserted " + resolver.insert(uri, values));
	}

	private static void print(ContentResolver resolver, Uri uri) {
		// A null projection returns every column, ordered by _id; try-with-resources closes the
		// cursor after the dump.
		try (Cursor cursor = resolver.query(uri, null, null, null, "_id")) {
			System.out.println(uri + ":");
			System.out.print(DatabaseUtils.dumpCursorToString(cursor));
		}
	}
}
