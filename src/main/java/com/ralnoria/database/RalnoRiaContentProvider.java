/*
 * Exposes seven SQLite tables through a ContentProvider under one authority. Query, insert,
 * update, delete and bulkInsert each run the URI through the shared static UriMatcher. The matcher
 * maps a bare base path to a whole-table code and a base path plus a numeric segment to a row or
 * filter code. A switch then picks the table and any extra WHERE term. Every operation uses the
 * helper built in onCreate. Writes that return normally call notifyChange on the request URI, and
 * query cursors watch that URI so observers reload; unknown URIs throw IllegalArgumentException.
 */
package com.ralnoria.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class RalnoRiaContentProvider extends ContentProvider {

	/**
	 * Created in onCreate and used by every operation; each call asks it for a writable database,
	 * query included.
	 */
	private RalnoRiaDatabaseHelper database;

	// used for the UriMatcher
	private static final int PROFILES = 10;
	/**
	 * Codes come in pairs per table: the lower one for the bare base path, the next one for the
	 * base path plus a numeric segment. The values only need to be distinct from each other.
	 */
	private static final int PROFILE_ID = 20;
	private static final int PROFILE_SUMMARIES = 30;
	private static final int PROFILE_SUMMARIES_TYPE = 40;
	private static final int MY_PROFILE_JSON = 50;
	private static final int MY_PROFILE_ID = 60;
	private static final int CONVERSATIONS = 70;
	private static final int CONVERSATIONS_ID = 80;
	private static final int CHAT_MESSAGE = 90;
	private static final int CHAT_MESSAGE_ID = 100;
	private static final int NOTIFICATION_MESSAGE = 110;
	private static final int NOTIFICATION_MESSAGE_ID = 120;
	private static final int ASSOCIATION_PROFILE = 130;
	private static final int ASSOCIATION_PROFILE_ID = 140;

	/**
	 * Used both to build the public content URIs and to register the matcher patterns, so URIs
	 * built from these constants always match. It is the same string as Flavours.AUTHORITY_URL.
	 */
	private static final String AUTHORITY = "vnd.ralnoria.onlylads.android.provider";

	/**
	 * These are URI segments only; the switch statements choose the real table, so for example
	 * chatmessage maps to the chatMessages table.
	 */
	private static final String BASE_PATH_PROFILE = "profile";
	private static final String BASE_PATH_PROFILE_SUMMARIES = "profile_summaries";
	private static final String BASE_PATH_MY_PROFILE = "myprofile";
	private static final String BASE_PATH_CONVERSATIONS = "conversations";
	private static final String BASE_PATH_CHAT_MESSAGE = "chatmessage";
	private static final String BASE_PATH_NOTIFICATION_MESSAGE = "notificationmessage";
	private static final String BASE_PATH_ASSOCIATION_PROFILE = "associationprofile";

	public static final Uri CONTENT_URI_PROFILE = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_PROFILE);
	public static final Uri CONTENT_URI_PROFILE_SUMMARIES = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_PROFILE_SUMMARIES);
	public static final Uri CONTENT_URI_CONVERSATIONS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_CONVERSATIONS);
	public static final Uri CONTENT_URI_MY_PROFILE = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_MY_PROFILE);
	public static final Uri CONTENT_URI_CHAT_MESSAGE = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_CHAT_MESSAGE);
	public static final Uri CONTENT_URI_NOTIFICATION_MESSAGE = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_NOTIFICATION_MESSAGE);
	public static final Uri CONTENT_URI_ASSOCIATION_PROFILE = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_ASSOCIATION_PROFILE);

	/**
	 * Any URI not registered below gets NO_MATCH, which falls to default in every switch and
	 * throws. The # wildcard accepts only digits, so profile/abc matches neither profile pattern.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_PROFILE, PROFILES);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_PROFILE + "/#", PROFILE_ID);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_PROFILE_SUMMARIES, PROFILE_SUMMARIES);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_PROFILE_SUMMARIES + "/#", PROFILE_SUMMARIES_TYPE);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_MY_PROFILE, MY_PROFILE_JSON);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_MY_PROFILE + "/#", MY_PROFILE_ID);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_CONVERSATIONS, CONVERSATIONS);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_CONVERSATIONS + "/#", CONVERSATIONS_ID);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_CHAT_MESSAGE, CHAT_MESSAGE);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_CHAT_MESSAGE + "/#", CHAT_MESSAGE_ID);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_NOTIFICATION_MESSAGE, NOTIFICATION_MESSAGE);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_NOTIFICATION_MESSAGE + "/#", NOTIFICATION_MESSAGE_ID);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_ASSOCIATION_PROFILE, ASSOCIATION_PROFILE);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_ASSOCIATION_PROFILE + "/#", ASSOCIATION_PROFILE_ID);
	}

	@Override
	public boolean onCreate() {
		// Only constructs the helper; each operation later obtains the database through
		// getWritableDatabase.
		this.database = new RalnoRiaDatabaseHelper(getContext());
		return false;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);

		int rowsDeleted = 0;

		SQLiteDatabase sqlDB = this.database.getWritableDatabase();

		// Row-level codes put the last path segment into the WHERE text and AND it with any caller
		// selection. With an empty selection, null is passed in place of the caller's
		// selectionArgs. Example: conversations/7 with "unread=?" and {"1"} deletes where "_id=7
		// and unread=?" with {"1"}.
		switch (uriType) {
		case PROFILES:
			// A null selection removes every row of the table.
			rowsDeleted = sqlDB.delete("profile", selection, selectionArgs);
			break;
		case PROFILE_ID:
			// For deletes, the profile id segment is compared against the profile_id column.
			String id_profile = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				rowsDeleted = sqlDB.delete("profile", "profile_id=" + id_profile, null);
			else
				rowsDeleted = sqlDB.delete("profile", "profile_id=" + id_profile + " and " + selection, selectionArgs);
			break;
		case PROFILE_SUMMARIES:
			rowsDeleted = sqlDB.delete("profile_summary", selection, selectionArgs);
			break;
		case PROFILE_SUMMARIES_TYPE:
			// Here the numeric segment is a type value, not a row id, so one call removes every
			// summary of that type, for example every row with type=3.
			String type = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				rowsDeleted = sqlDB.delete("profile_summary", "type=" + type, null);
			else
				rowsDeleted = sqlDB.delete("profile_summary", "type=" + type + " and " + selection, selectionArgs);
			break;
		case MY_PROFILE_JSON:
			rowsDeleted = sqlDB.delete("myprofile", selection, selectionArgs);
			break;
		case MY_PROFILE_ID:
			// myprofile, conversations, chatMessages and notificationMessages rows are matched on
			// _id.
			String id_my_profile = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				rowsDeleted = sqlDB.delete("myprofile", "_id=" + id_my_profile, null);
			else
				rowsDeleted = sqlDB.delete("myprofile", "_id=" + id_my_profile + " and " + selection, selectionArgs);
			break;
		case CONVERSATIONS:
			rowsDeleted = sqlDB.delete("conversations", selection, selectionArgs);
			break;
		case CONVERSATIONS_ID:
			String id_conversations = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				rowsDeleted = sqlDB.delete("conversations", "_id=" + id_conversations, null);
			else
				rowsDeleted = sqlDB.delete("conversations", "_id=" + id_conversations + " and " + selection, selectionArgs);
			break;
		case CHAT_MESSAGE:
			rowsDeleted = sqlDB.delete("chatMessages", selection, selectionArgs);
			break;
		case CHAT_MESSAGE_ID:
			String id_chat = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				rowsDeleted = sqlDB.delete("chatMessages", "_id=" + id_chat, null);
			else
				rowsDeleted = sqlDB.delete("chatMessages", "_id=" + id_chat + " and " + selection, selectionArgs);
			break;
		case NOTIFICATION_MESSAGE:
			rowsDeleted = sqlDB.delete("notificationMessages", selection, selectionArgs);
			break;
		case NOTIFICATION_MESSAGE_ID:
			String id_notification = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				rowsDeleted = sqlDB.delete("notificationMessages", "_id=" + id_notification, null);
			else
				rowsDeleted = sqlDB.delete("notificationMessages", "_id=" + id_notification + " and " + selection, selectionArgs);
			break;
		case ASSOCIATION_PROFILE:
			rowsDeleted = sqlDB.delete("association", selection, selectionArgs);
			break;
		case ASSOCIATION_PROFILE_ID:
			// For association the segment is compared with user_id, so it selects rows by user
			// rather than by _id.
			String id_association = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				rowsDeleted = sqlDB.delete("association", "user_id=" + id_association, null);
			else
				rowsDeleted = sqlDB.delete("association", "user_id=" + id_association + " and " + selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Fires even when no row was removed. Observers of this URI, and of its ancestors if they
		// registered for descendants, are told to reload.
		getContext().getContentResolver().notifyChange(uri, null);

		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		Uri returnUri = null;

		// Only whole-table codes are handled, so a row-level URI such as profile/5 falls to
		// default and throws.
		int uriType = sURIMatcher.match(uri);
		long rowId = 0;

		SQLiteDatabase sqlDB = this.database.getWritableDatabase();

		switch (uriType) {
		case PROFILES:
			// Plain insert for profile, profile_summary and myprofile: on a constraint conflict it
			// returns -1 instead of overwriting.
			rowId = sqlDB.insert("profile", null, values);
			returnUri = ContentUris.withAppendedId(CONTENT_URI_PROFILE, rowId);
			break;

		case PROFILE_SUMMARIES:
			rowId = sqlDB.insert("profile_summary", null, values);
			returnUri = ContentUris.withAppendedId(CONTENT_URI_PROFILE_SUMMARIES, rowId);
			break;

		case MY_PROFILE_JSON:
			rowId = sqlDB.insert("myprofile", null, values);
			returnUri = ContentUris.withAppendedId(CONTENT_URI_MY_PROFILE, rowId);
			break;
		case CONVERSATIONS:
			// CONFLICT_REPLACE deletes any existing row that clashes on a unique or primary key
			// and then inserts the new one. Sending the same conversation again therefore
			// overwrites it, and rowId is the id of the new row.
			rowId = sqlDB.insertWithOnConflict("conversations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			returnUri = ContentUris.withAppendedId(CONTENT_URI_CONVERSATIONS, rowId);
			break;
		case CHAT_MESSAGE:
			rowId = sqlDB.insertWithOnConflict("chatMessages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			returnUri = ContentUris.withAppendedId(CONTENT_URI_CHAT_MESSAGE, rowId);
			break;
		case NOTIFICATION_MESSAGE:
			rowId = sqlDB.insertWithOnConflict("notificationMessages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			returnUri = ContentUris.withAppendedId(CONTENT_URI_NOTIFICATION_MESSAGE, rowId);
			break;
		case ASSOCIATION_PROFILE:
			rowId = sqlDB.insertWithOnConflict("association", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			returnUri = ContentUris.withAppendedId(CONTENT_URI_ASSOCIATION_PROFILE, rowId);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Runs before the failure check, so observers are notified even when rowId is -1 and null
		// is returned.
		getContext().getContentResolver().notifyChange(uri, null);

		// insert returns -1 on failure, for example a conflict in the tables that don't replace.
		return rowId < 0 ? null : returnUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Row-level codes add their filter with appendWhere, which the builder combines as
		// (filter) AND (selection). Projection, selection, args and sortOrder pass through
		// unchanged, with no GROUP BY or HAVING.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case PROFILES:
			queryBuilder.setTables("profile");
			break;
		case PROFILE_ID:
			queryBuilder.setTables("profile");
			// Query and update match profile rows on _id.
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case PROFILE_SUMMARIES:
			queryBuilder.setTables("profile_summary");
			break;
		case PROFILE_SUMMARIES_TYPE:
			queryBuilder.setTables("profile_summary");
			// For example profile_summary/2 returns only the rows where type=2, further narrowed
			// by any caller selection.
			queryBuilder.appendWhere("type=" + uri.getLastPathSegment());
			break;
		case MY_PROFILE_JSON:
			queryBuilder.setTables("myprofile");
			break;
		case MY_PROFILE_ID:
			queryBuilder.setTables("myprofile");
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case CONVERSATIONS:
			queryBuilder.setTables("conversations");
			break;
		case CONVERSATIONS_ID:
			queryBuilder.setTables("conversations");
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case CHAT_MESSAGE:
			queryBuilder.setTables("chatMessages");
			break;
		case CHAT_MESSAGE_ID:
			queryBuilder.setTables("chatMessages");
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case NOTIFICATION_MESSAGE:
			queryBuilder.setTables("notificationMessages");
			break;
		case NOTIFICATION_MESSAGE_ID:
			queryBuilder.setTables("notificationMessages");
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case ASSOCIATION_PROFILE:
			queryBuilder.setTables("association");
			break;
		case ASSOCIATION_PROFILE_ID:
			queryBuilder.setTables("association");
			// Association rows are looked up by user_id, the same column delete and update use.
			queryBuilder.appendWhere("user_id=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// A writable handle is used for reads too. The returned cursor stays open on it, and the
		// caller must close it.
		SQLiteDatabase db = this.database.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Registers the cursor for this URI, so a later notifyChange from any write on a matching
		// URI marks it as changed.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Follows the same pattern as delete: the whole-table codes pass the selection straight
		// through, and the row-level codes add their id or type term.
		int uriType = sURIMatcher.match(uri);

		int rowsUpdated = 0;

		SQLiteDatabase sqlDB = this.database.getWritableDatabase();

		switch (uriType) {
		case PROFILES:
			// Only this case prints a failure; it then passes it on to the caller like every other
			// case.
			try {
				rowsUpdated = sqlDB.update("profile", values, selection, selectionArgs);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			break;

		case PROFILE_ID:
			String id_profile = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				rowsUpdated = sqlDB.update("profile", values, "_id=" + id_profile, null);
			else
				rowsUpdated = sqlDB.update("profile", values, "_id=" + id_profile + " and " + selection, selectionArgs);
			break;

		case PROFILE_SUMMARIES:
			rowsUpdated = sqlDB.update("profile_summary", values, selection, selectionArgs);
			break;
		case PROFILE_SUMMARIES_TYPE:
			// As with delete, the segment is a type, so one update can change many summary rows.
			String type = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				rowsUpdated = sqlDB.update("profile_summary", values, "type=" + type, null);
			else
				rowsUpdated = sqlDB.update("profile_summary", values, "type=" + type + " and " + selection, selectionArgs);
			break;
		case MY_PROFILE_JSON:
			rowsUpdated = sqlDB.update("myprofile", values, selection, selectionArgs);
			break;
		case MY_PROFILE_ID:
			String id_my_profile = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				rowsUpdated = sqlDB.update("myprofile", values, "_id=" + id_my_profile, null);
			else
				rowsUpdated = sqlDB.update("myprofile", values, "_id=" + id_my_profile + " and " + selection, selectionArgs);
			break;
		case CONVERSATIONS:
			rowsUpdated = sqlDB.update("conversations", values, selection, selectionArgs);
			break;
		case CONVERSATIONS_ID:
			String id_conversation = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				rowsUpdated = sqlDB.update("conversations", values, "_id=" + id_conversation, null);
			else
				rowsUpdated = sqlDB.update("conversations", values, "_id=" + id_conversation + " and " + selection, selectionArgs);
			break;
		case CHAT_MESSAGE:
			rowsUpdated = sqlDB.update("chatMessages", values, selection, selectionArgs);
			break;
		case CHAT_MESSAGE_ID:
			String id_chat = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				rowsUpdated = sqlDB.update("chatMessages", values, "_id=" + id_chat, null);
			else
				rowsUpdated = sqlDB.update("chatMessages", values, "_id=" + id_chat + " and " + selection, selectionArgs);
			break;
		case NOTIFICATION_MESSAGE:
			rowsUpdated = sqlDB.update("notificationMessages", values, selection, selectionArgs);
			break;
		case NOTIFICATION_MESSAGE_ID:
			String[] id_notification = { uri.getLastPathSegment() };
			// Here the id is bound as an argument. concatenateWhere yields (selection) AND
			// (_id=?), or just _id=? when selection is empty, and appendSelectionArgs adds the id
			// after the caller's args so the placeholders line up. Example: "read=?" with {"0"} on
			// notificationmessage/12 runs (read=?) AND (_id=?) with {"0","12"}.
			rowsUpdated = sqlDB.update("notificationMessages", values, DatabaseUtils.concatenateWhere(selection, "_id=?"), DatabaseUtils.appendSelectionArgs(selectionArgs, id_notification));
			break;
		case ASSOCIATION_PROFILE:
			rowsUpdated = sqlDB.update("association", values, selection, selectionArgs);
			break;
		case ASSOCIATION_PROFILE_ID:
			String id_association = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				rowsUpdated = sqlDB.update("association", values, "user_id=" + id_association, null);
			else
				rowsUpdated = sqlDB.update("association", values, "user_id=" + id_association + " and " + selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Notifies even when zero rows matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;

	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Only whole-table codes map to a table, so row-level URIs throw before the database is
		// opened.
		String tableName = "";
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case PROFILES:
			tableName = "profile";
			break;

		case PROFILE_SUMMARIES:
			tableName = "profile_summary";
			break;

		case MY_PROFILE_JSON:
			tableName = "myprofile";
			break;
		case CONVERSATIONS:
			tableName = "conversations";
			break;
		case CHAT_MESSAGE:
			tableName = "chatMessages";
			break;
		case NOTIFICATION_MESSAGE:
			tableName = "notificationMessages";
			break;
		case ASSOCIATION_PROFILE:
			tableName = "association";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase sqlDB = this.database.getWritableDatabase();
		// One transaction covers all rows. If any insert returns -1, the SQLException skips
		// setTransactionSuccessful, so endTransaction in finally rolls back every row inserted so
		// far and no notification is sent.
		sqlDB.beginTransaction();
		try {
			for (ContentValues cv : values) {
				// Null entries are skipped but still counted in the returned values.length; three
				// entries with one null insert two rows and return 3.
				if (cv == null)
					continue;
				// Every table uses CONFLICT_REPLACE here, so duplicates overwrite existing rows.
				// This includes profile, profile_summary and myprofile, which use plain insert in
				// the single-row path.
				long newID = sqlDB.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				if (newID < 0) {
					throw new SQLException("Failed to insert row into " + uri);
				}
			}
			sqlDB.setTransactionSuccessful();
			getContext().getContentResolver().notifyChange(uri, null);
			return values.length;
		} finally {
			sqlDB.endTransaction();
		}
	}
}
