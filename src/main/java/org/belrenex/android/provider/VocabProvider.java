/*
 * Content provider that serves the SQLite database from VocabDatabaseHelper. Each operation asks
 * RssUriMatcher for the URI's code and switches on it to choose a table and, for URIs that carry
 * an id, a where clause. Insert and query cover most tables, while update and delete handle only a
 * few. Every write calls notifyChange on the request URI, and every query cursor registers for
 * notifications on its URI, so observers and cursors on that URI learn of changes made through
 * this provider.
 */
package org.belrenex.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.belrenex.android.util.Logger;

import java.io.FileNotFoundException;
import java.util.List;

public class VocabProvider extends ContentProvider {
    /**
     * Set in onCreate; the helper opens the database lazily, on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private VocabDatabaseHelper dbHelper;

    /**
     * Shared matcher whose codes every switch below is compared against.
     */
    private static final RssUriMatcher uriMatcher = RssUriMatcher
            .getInstance();

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int dcount = 0;

        switch (uriMatcher.match(uri)) {
            case RssUriMatcher.WEB_TRANSACTION_ID:
            case RssUriMatcher.WEB_TRANSACTION_WITH_ID:
                dcount = database.delete("web_transaction",
                        "_id= ?", RssUriMatcher.getIdArgs(uri));
                break;
            case RssUriMatcher.BUNDLE_ID:
            case RssUriMatcher.BUNDLE_WITH_ID:
                // bundle has no _id column, so rows are matched on SQLite's implicit rowid.
                dcount = database.delete("bundle", "rowid= ?",
                        RssUriMatcher.getIdArgs(uri));
                break;

        }
        // Observers are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return dcount;
    }

    @Override
    public String getType(Uri uri) {
        uriMatcher.match(uri);
        return null;
    }

    /**
     * Each supported URI, with or without an id, inserts a new row into its table, and the id in
     * the path is not used. insertOrThrow raises SQLException on a failed insert, such as a
     * foreign-key violation. rss_category, channel, article and other unlisted URIs throw
     * IllegalArgumentException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = 0;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int match = uriMatcher.match(uri);

        switch (match) {
            case RssUriMatcher.UCIDS_ID:
            case RssUriMatcher.UCIDS_WITH_ID:
                id = database
                        .insertOrThrow("user_credentials", null, values);
                break;

            case RssUriMatcher.CHAPTER_TEXT_ID:
            case RssUriMatcher.CHAPTER_TEXT_WITH_ID:
                id = database.insertOrThrow("chapterText", null, values);
                break;
            case RssUriMatcher.SECTION_ID:
            case RssUriMatcher.SECTION_WITH_ID:
                id = database.insertOrThrow("section", null, values);
                break;
            case RssUriMatcher.TEXT_CHUNK_ID:
            case RssUriMatcher.TEXT_CHUNK_WITH_ID:
                id = database.insertOrThrow("textChunk", null, values);
                break;
            case RssUriMatcher.ITEM_ID:
            case RssUriMatcher.ITEM_WITH_ID:
                id = database.insertOrThrow("item", null, values);
                break;
            case RssUriMatcher.READER_DICTIONARY_ID:
            case RssUriMatcher.READER_DICTIONARY_WITH_ID:
                id = database.insertOrThrow("readerDictionary", null,
                        values);
                break;
            case RssUriMatcher.TEXT_ITEM_WORD_INFO_ID:
            case RssUriMatcher.TEXT_ITEM_WORD_INFO_WITH_ID:
                id = database.insertOrThrow("textItemWordInfo", null,
                        values);
                break;
            case RssUriMatcher.WORD_DETAILS_ID:
            case RssUriMatcher.WORD_DETAILS_WITH_ID:
                id = database.insertOrThrow("worddetails", null, values);
                break;

            case RssUriMatcher.TS_ID:
            case RssUriMatcher.TS_WITH_ID:
                id = database.insertOrThrow("ts", null, values);
                break;

            case RssUriMatcher.WEB_TRANSACTION_ID:
            case RssUriMatcher.WEB_TRANSACTION_WITH_ID:
                id = database.insertOrThrow("web_transaction", null,
                        values);
                break;

            case RssUriMatcher.BUNDLE_ID:
            case RssUriMatcher.BUNDLE_WITH_ID:
                // The returned id is the new row's rowid, since bundle has no _id column.
                id = database.insertOrThrow("bundle", null, values);
                break;
            case RssUriMatcher.PRODUCT_ID:
            case RssUriMatcher.PRODUCT_WITH_ID:
                id = database.insertOrThrow("product", null, values);
                break;
            case RssUriMatcher.BANNER_ID:
            case RssUriMatcher.BANNER_WITH_ID:
                id = database.insertOrThrow("banner", null, values);
                break;
            case RssUriMatcher.COPYRIGHT_ID:
            case RssUriMatcher.COPYRIGHT_WITH_ID:
                id = database.insertOrThrow("copyright", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The new id is appended to the request URI: inserting into .../ts and getting row 57
        // returns .../ts/57, while an id URI such as .../ts/3 would give .../ts/3/57.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public boolean onCreate() {
        if (Logger.isDebugEnabled()){
            Logger.debug("Creating VOCAB Provider");
        }
        // Only fetches the shared helper; no database file is opened here, and returning true
        // reports that the provider loaded.
        dbHelper = VocabDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        return null;
    }

    /**
     * Picks a table from the URI code, adds a where clause for codes that carry an id, and binds
     * the path ids as the arguments. SQLiteQueryBuilder joins the appended where clause and the
     * caller's selection with AND.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Queries never write, so the readable connection is enough.
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        int match = uriMatcher.match(uri);
        // Whole-table codes set only the table; the caller's selection and arguments are used as
        // given.
        switch (match) {
            case RssUriMatcher.UCIDS_ID:
                builder.setTables("user_credentials");
                break;
            case RssUriMatcher.CHAPTER_TEXT_ID:
                builder.setTables("chapterText");
                break;
            case RssUriMatcher.SECTION_ID:
                builder.setTables("section");
                break;
            case RssUriMatcher.TEXT_CHUNK_ID:
                builder.setTables("textChunk");
                break;
            case RssUriMatcher.ITEM_ID:
                builder.setTables("item");
                break;
            case RssUriMatcher.READER_DICTIONARY_ID:
                builder.setTables("readerDictionary");
                break;
            case RssUriMatcher.TEXT_ITEM_WORD_INFO_ID:
                builder.setTables("textItemWordInfo");
                break;
            case RssUriMatcher.WORD_DETAILS_ID:
                builder.setTables("worddetails");
                break;
            case RssUriMatcher.TS_ID:
                builder.setTables("ts");
                break;
            case RssUriMatcher.PRODUCT_ID:
                builder.setTables("product");
                break;
            case RssUriMatcher.BANNER_ID:
                builder.setTables("banner");
                break;
            case RssUriMatcher.PRODUCT_IMAGE_ID:
                builder.setTables("product_image");
                break;
            case RssUriMatcher.COPYRIGHT_ID:
                builder.setTables("copyright");
                break;
            case RssUriMatcher.RSS_CATEGORY_ID:
                builder.setTables("rss_category");
                break;
            case RssUriMatcher.CHANNEL_ID:
                builder.setTables("channel");
                break;
            case RssUriMatcher.ARTICLE_ID:
                builder.setTables("article");
                break;
            case RssUriMatcher.BUNDLE_ID:
                builder.setTables("bundle");
                break;

            case RssUriMatcher.UCIDS_WITH_ID:
                builder.setTables("user_credentials");
                // The ? is filled from the last path segment by the binding step after the switch.
                builder.appendWhere("_id=?");
                break;
            case RssUriMatcher.CHAPTER_TEXT_WITH_ID:
                builder.setTables("chapterText");
                builder.appendWhere("_id=?");
                break;
            case RssUriMatcher.SECTION_WITH_ID:
                builder.setTables("section");
                builder.appendWhere("_id=?");
                break;
            case RssUriMatcher.TEXT_CHUNK_WITH_ID:
                builder.setTables("textChunk");
                builder.appendWhere("_id=?");
                break;
            case RssUriMatcher.ITEM_WITH_ID:
                builder.setTables("item");
                builder.appendWhere("_id=?");
                break;
            case RssUriMatcher.READER_DICTIONARY_WITH_ID:
                builder.setTables("readerDictionary");
                builder.appendWhere("_id=?");
                break;
            case RssUriMatcher.TEXT_ITEM_WORD_INFO_WITH_ID:
                builder.setTables("textItemWordInfo");
                builder.appendWhere("_id=?");
                break;
            case RssUriMatcher.WORD_DETAILS_WITH_ID:
                builder.setTables("worddetails");
                builder.appendWhere("_id=?");
                break;
            case RssUriMatcher.TS_WITH_ID:
                builder.setTables("ts");
                builder.appendWhere("_id=?");
                break;
            case RssUriMatcher.WEB_TRANSACTION_WITH_ID:
                builder.setTables("web_transaction");
                builder.appendWhere("_id=?");
                break;
            case RssUriMatcher.BUNDLE_WITH_ID:
                builder.setTables("bundle");
                // bundle rows are addressed by rowid, matching delete.
                builder.appendWhere("rowid=?");
                break;

            case RssUriMatcher.PRODUCT_WITH_ID:
                builder.setTables("product");
                builder.appendWhere("_id=?");
                break;
            case RssUriMatcher.COPYRIGHT_WITH_ID:
                builder.setTables("copyright");
                builder.appendWhere("_id=?");
                break;
            case RssUriMatcher.RSS_CATEGORY_WITH_ID:
                builder.setTables("rss_category");
                builder.appendWhere("_id=?");
                break;
            case RssUriMatcher.CHANNEL_WITH_ID:
                builder.setTables("channel");
                builder.appendWhere("_id=?");
                break;
            case RssUriMatcher.ARTICLE_WITH_ID:
                builder.setTables("article");
                builder.appendWhere("_id=?");
                break;
            case RssUriMatcher.CHANNEL_BY_CATEGORY:
                builder.setTables("channel");
                // Filters by parent category: channel/rss_category/7 lists the channels with
                // PARENT 7.
                builder.appendWhere("PARENT=?");
                break;
            case RssUriMatcher.ARTICLES_BY_CHANNEL:
                builder.setTables("article");
                builder.appendWhere("PARENT=?");
                break;

            case RssUriMatcher.ARTICLE_BY_CHANNEL_WITH_ID:
                builder.setTables("article");
                // Two ? marks, bound in order to the channel id and the article id taken from the
                // last two segments.
                builder.appendWhere("PARENT=? and  _id=?");

                break;
            default:
                throw new IllegalArgumentException("The URI '" + uri
                        + "' is not implemented.");
        }
        // URIs with ids take their arguments from the path: the last segment,
        // or the last two for an article inside a channel
        String[] newSelectionArgs = selectionArgs;
        // Only ARTICLE_BY_CHANNEL_WITH_ID (3022) exceeds 3000. article/channel/5/42 has the
        // segments [article, channel, 5, 42], so the arguments become {"5", "42"} for PARENT and
        // _id.
        if (match > RssUriMatcher.SINGLE_DOUBLE_ITEM_MATCH) {
            List<String> segments = uri.getPathSegments();
            int i = segments.size();
            newSelectionArgs = new String[]{segments.get(i-2), segments.get(i-1)};
        } else if (match >= RssUriMatcher.SINGLE_ITEM_MATCH) {
            // Codes from 999 to 3000 bind just the last segment, so product/8 gives {"8"}, while
            // whole-table codes below 999 keep the caller's selectionArgs. For codes that carry an
            // id, the caller's arguments are replaced, so a selection passed with them must not
            // contain its own ? marks.
            newSelectionArgs = new String[]{uri.getLastPathSegment()};
        }
        // No group-by or having is used; the caller's sortOrder is passed through unchanged.
        Cursor cursor = builder.query(database, projection, selection,
                newSelectionArgs, null, null, sortOrder);
        // Ties the cursor to the request URI, so a later notifyChange on that URI from insert,
        // update or delete tells it that its data changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Handles only two cases: user_credentials by the caller's selection, and web_transaction by
     * the id in the path, where the caller's selection is ignored. Anything else throws
     * IllegalArgumentException before any row is written.
     */
    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        int uCount;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case RssUriMatcher.UCIDS_ID:
                // A null selection here updates every credentials row.
                uCount = database.update("user_credentials", values,
                        selection, selectionArgs);
                break;
            case RssUriMatcher.WEB_TRANSACTION_ID:
            case RssUriMatcher.WEB_TRANSACTION_WITH_ID:
                uCount = database.update("web_transaction", values,
                        "_id= ?", RssUriMatcher
                        .getIdArgs(uri));
                break;

            default:
                throw new IllegalArgumentException("The URI '" + uri
                        + "' is not implemented.");
        }
        // Observers are notified even if uCount is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return uCount;

    }
}
