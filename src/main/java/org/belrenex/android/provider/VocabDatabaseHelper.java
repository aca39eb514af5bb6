/*
 * Creates, upgrades and opens the app's SQLite database through one shared SQLiteOpenHelper. A
 * fresh install gets the full schema from createTables. An older file is brought to version 2 by
 * onUpgrade, which falls back to dropping every table and recreating the schema if an upgrade
 * statement fails. Every create and drop statement goes through executeStatements, which logs and
 * skips failures, while runInTransaction wraps caller work in one transaction and returns its
 * result. onOpen turns on foreign-key enforcement, which the ON DELETE CASCADE clauses in the
 * schema rely on.
 */
package org.belrenex.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import org.belrenex.android.util.Logger;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class VocabDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, with the stored
     * version as oldVersion. The upgrade steps and createTables must stay in step so that both
     * paths give the same schema.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "org.belrenex.android.db";
    private static VocabDatabaseHelper instance;

    /**
     * Lazily creates one helper that every caller shares; the provider gets its database
     * connections through it.
     */
    public static VocabDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VocabDatabaseHelper(context);
        }
        return instance;
    }

    private VocabDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info("Upgrade database from version " + oldVersion + " to "
                + newVersion);
        // A version-1 file runs upgradeToVersion2. Any SQLiteException from it discards all data
        // by dropping and recreating the tables, and the return skips the later steps.
        if (oldVersion < 2) {
            try {
                upgradeToVersion2(db);
                oldVersion = 2;
            } catch (SQLiteException e) {
                Logger.warn("Error during upgrade database from version " + oldVersion + " to " + newVersion + ". " + e.getMessage() + " Recreating database...");
                dropTables(db);
                onCreate(db);
                return;
            }
        }
        // Each later step checks the version left by the step before it, so a new step must follow
        // them in ascending order.
        if (oldVersion == 2) {
            oldVersion++;
        }
        if (oldVersion == 3) {
            oldVersion++;
        }
    }

    /**
     * Uses db.execSQL directly rather than executeStatements, so a failing statement throws and
     * lets onUpgrade fall back to recreating the database. The added columns are the ones
     * createTables already declares for new installs.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE readerDictionary ADD COLUMN audio_base_url text;");
        db.execSQL("ALTER TABLE worddetails ADD COLUMN audio_file text;");
        db.execSQL("ALTER TABLE user_credentials ADD COLUMN new_acc_psswd text;");
        // Order matters: old type 2 becomes 0 before old type 5 becomes 2, so rows just moved to 2
        // are not moved again to 0.
        db.execSQL("UPDATE ts SET type='0' WHERE type='2'");
        db.execSQL("UPDATE ts SET type='1' WHERE type='4'");
        db.execSQL("UPDATE ts SET type='2' WHERE type='5'");
        // Copies a dictionary id into every credentials row. The scalar subquery yields one
        // readerDictionary row's dict_id if there are several, or NULL when that table is empty.
        db.execSQL("UPDATE user_credentials SET dict_id= ( SELECT dict_id FROM readerDictionary)");
    }

    /**
     * Every table statement uses if not exists, so running this over an existing schema leaves the
     * tables already present, and their rows, untouched.
     */
    public void createTables(SQLiteDatabase db) {
        if (Logger.isInfoEnabled()) {
            Logger.info("Creating the database");
        }
        executeStatements(
                db,
                "create table if not exists user_credentials (_id integer primary key autoincrement, usr_name text, usr_psswd text, dict_id text, usr_email text, new_acc_psswd text);");

        executeStatements(
                db,
                "create table if not exists rss_category (_id integer primary key autoincrement, name text,icon_name string  );");
        // Deleting a category cascades to its channels, and through article's own key to their
        // articles, but only while foreign_keys is on (see onOpen).
        executeStatements(
                db,
                "create table if not exists channel (_id integer primary key autoincrement, name text, icon_name string, PARENT integer, FOREIGN KEY(PARENT) REFERENCES rss_category(_id) ON DELETE CASCADE );");

        executeStatements(
                db,
                "create table if not exists article (_id integer primary key autoincrement, name text, link text, PARENT integer, desc text, TIMESTAMP integer, IND integer, LOCKED integer default 0, FOREIGN KEY(PARENT) REFERENCES channel(_id) ON DELETE CASCADE );");

        executeStatements(
                db,
                "create table if not exists chapterText (_id integer primary key);");

        executeStatements(
                db,
                "create table if not exists section (_id integer primary key, sctn_pos_start integer, sctn_pos_end integer, sctn_time_start integer, sctn_time_end integer, chtext_id integer, FOREIGN KEY(chtext_id) REFERENCES chapterText(_id) ON DELETE CASCADE );");

        executeStatements(
                db,
                "create table if not exists textChunk (_id integer primary key autoincrement, pos_start integer, pos_end integer, text text, time_start integer, time_end integer, cht_id integer, FOREIGN KEY(cht_id) REFERENCES section(_id) ON DELETE CASCADE );");

        // item declares no primary key, so several rows may share an _id.
        executeStatements(db,
                "create table if not exists item (_id integer, pos_start integer, pos_end integer, tc_id integer, FOREIGN KEY(tc_id) REFERENCES textChunk(_id) ON DELETE CASCADE );");

        executeStatements(db,
                "create table if not exists readerDictionary (_id integer primary key, dict_id integer, dict_name text,audio_base_url text);");

        executeStatements(
                db,
                "create table if not exists textItemWordInfo (_id integer primary key, item_id integer, rd_id integer, FOREIGN KEY(rd_id) REFERENCES readerDictionary(_id) ON DELETE CASCADE );");
        // Speeds up lookups of word info filtered by item_id.
        executeStatements(db, "CREATE INDEX idx_item_id ON textItemWordInfo(item_id)");

        executeStatements(
                db,
                "create table if not exists worddetails (_id integer primary key autoincrement, b_form text, definition text, dic_id integer, example text, inflection text, lexeme_id integer, partfspeech text, translation text, tr_def text, tr_ex text, tr_mean text, tr_id integer, audio_file text );");

        executeStatements(
                db,
                "create table if not exists text_item_to_worddetails (_id integer primary key autoincrement, TEXT_ITEM_ID integer, WORD_DETAIL_ID integer, FOREIGN KEY(TEXT_ITEM_ID) REFERENCES textItemWordInfo(_id ) ON DELETE CASCADE, FOREIGN KEY(WORD_DETAIL_ID) REFERENCES worddetails(_id ) ON DELETE CASCADE );");

        executeStatements(db,
                "create table if not exists ts (_id integer primary key, server_id integer default 0, st integer default 0, st_view_count integer default 0, st_c_value integer default 0, type text, lex_id integer, st_new integer default 0, TO_BE_SYNCED integer default 0, TO_BE_ADDED integer default 0, timestamp integer default 0);");

        executeStatements(db,
                "create table if not exists web_transaction (_id integer primary key, state integer default 0, timestamp datetime, action text, uuid text, msg text );");

        // bundle has no _id column; its rows are addressed by SQLite's implicit rowid, which is
        // why the provider uses rowid for this table.
        executeStatements(db,
                "create table if not exists bundle (key text, value text, tr_id integer, FOREIGN KEY(tr_id) REFERENCES web_transaction(_id) ON DELETE CASCADE );");
        executeStatements(
                db,
                "create table if not exists product (_id integer primary key autoincrement, app_id text, title text, type text, author text, difficulty text, category text, length text, pages text, desc_short text, desc_full text, price text, currency text, url text, publisher text, year text, edition text, retold_by text, icon_ref integer, FOREIGN KEY(icon_ref) REFERENCES product_image(_id) ON DELETE CASCADE );");

        executeStatements(
                db,
                "create table if not exists product_image (_id integer primary key autoincrement, prod_ref integer, small text, medium text, large text, elarge text, FOREIGN KEY(prod_ref) REFERENCES product(_id) ON DELETE CASCADE );");


        executeStatements(
                db,
                "create table if not exists banner (_id integer primary key autoincrement, app_id text, url text, image_ref integer,  FOREIGN KEY(image_ref) REFERENCES product_image(_id) ON DELETE CASCADE );");

        executeStatements(
                db,
                "create table if not exists copyright (_id integer , copyright_info text);");
    }

    /**
     * Used by onUpgrade before recreating the schema; if exists makes each drop a no-op for a
     * table that was never created.
     */
    public void dropTables(SQLiteDatabase db) {
        if (Logger.isInfoEnabled()) {
            Logger.info("Dropping the database");
        }
        executeStatements(db,
                "drop table if exists user_credentials");
        executeStatements(db, "drop table if exists rss_category");
        executeStatements(db, "drop table if exists channel");
        executeStatements(db,
                "drop table if exists article");
        executeStatements(db, "drop table if exists chapterText");
        executeStatements(db,
                "drop table if exists section");
        executeStatements(db, "drop table if exists textChunk");
        executeStatements(db, "drop table if exists item");
        executeStatements(db, "drop table if exists readerDictionary");
        executeStatements(db, "drop table if exists textItemWordInfo");
        executeStatements(db, "drop table if exists worddetails");
        executeStatements(db, "drop table if exists text_item_to_worddetails");
        executeStatements(db,
                "drop table if exists ts");
        executeStatements(db, "drop table if exists web_transaction");
        executeStatements(db, "drop table if exists bundle");
        executeStatements(db,
                "drop table if exists product");
        executeStatements(db, "drop table if exists product_image");
        executeStatements(db,
                "drop table if exists banner");
        executeStatements(db, "drop table if exists copyright");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Foreign keys are off by default in SQLite, and the setting applies per connection, so it
        // is set on each writable open. Read-only connections cannot delete rows, so cascades
        // never apply to them.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Runs each statement in turn and logs it at debug level. A statement that throws is logged
     * and skipped so the rest still run, which means a failed create leaves that table missing
     * with only a log entry.
     */
    private final void executeStatements(SQLiteDatabase db,
                                         String... statements) {
        List<String> statementList = Arrays.asList(statements);
        Iterator<String> it = statementList.iterator();
        while (it.hasNext()) {
            String statement = it.next();
            if(Logger.isDebugEnabled()) {
                Logger.debug(statement);
            }
            try {
                db.execSQL(statement);
            }catch(RuntimeException e) {
                Logger.logThrowable(e);
            }

        }
    }

    /**
     * Opens the writable database and runs the callback in one transaction. If the callback
     * throws, the exception is logged, the transaction rolls back because setTransactionSuccessful
     * was never reached, and null is returned. Callers therefore cannot tell a failure from a
     * callback that returned null.
     */
    public <T> T runInTransaction(DatabaseCallback<T> callback) {
        SQLiteDatabase db = getWritableDatabase();
        T result = null;
        try {
            db.beginTransaction();
            result = callback.execute(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logThrowable(e);
        } finally {
            // endTransaction runs on both the success and the failure path, so no transaction is
            // left open after the callback.
            db.endTransaction();
        }
        return result;
    }
}
