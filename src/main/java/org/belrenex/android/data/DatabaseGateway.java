/*
 * Reads and writes the app's local SQLite data: feed categories, channels and articles, reading
 * texts and their reader dictionaries, products and banners, stored user credentials, and the
 * per-translation learning status rows in the "ts" table. Reads go either through the
 * ContentResolver, using URIs from RssUriMatcher, or straight to the database from
 * VocabDatabaseHelper. Either way the cursor is handed to readOne or readAll, which close it,
 * return null on an empty cursor, and let DefaultCursorProcessor map rows to model objects with
 * CursorBinder. Most writes run inside runInTransaction callbacks; the save*, syncStatuses and
 * deleteStaleArticles methods instead use a database the caller passes in. Status rows carry
 * flags: TO_BE_ADDED stays 1 until applyCreated stores server ids, TO_BE_SYNCED marks changed
 * statistics until markSynced clears it, and st_new holds a pending status that commitNewStatus
 * copies into st.
 */
package org.belrenex.android.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.util.ExampleFormatter;
import org.belrenex.android.util.Logger;
import org.belrenex.android.model.ActivityType;
import org.belrenex.android.model.Banner;
import org.belrenex.android.model.Category;
import org.belrenex.android.model.Channel;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.KnowledgeStats;
import org.belrenex.android.model.KnowledgeStatusEntry;
import org.belrenex.android.model.Marker;
import org.belrenex.android.model.Product;
import org.belrenex.android.model.ProductImage;
import org.belrenex.android.model.ReaderDictionary;
import org.belrenex.android.model.TextContent;
import org.belrenex.android.model.TranslationStatus;
import org.belrenex.android.model.User;
import org.belrenex.android.model.WordDetails;
import org.belrenex.android.model.Article;
import org.belrenex.android.provider.DatabaseCallback;
import org.belrenex.android.provider.RssContract;
import org.belrenex.android.provider.RssUriMatcher;
import org.belrenex.android.provider.VocabDatabaseHelper;
import org.belrenex.android.service.parser.ExerciseReqInfo;
import org.belrenex.android.service.parser.StatisticsRequest;
import org.belrenex.android.service.parser.TSCreateResponse;

public class DatabaseGateway {

    /**
     * Shared by every read that is not given a processor; one instance serves all calls because
     * the processor keeps no fields.
     */
    private static final DefaultCursorProcessor cursorProcessor = new DefaultCursorProcessor();


    /**
     * Passes checkShouldBeReloaded as false, so the TO_BE_RELOADED check in loadResource is
     * skipped. The result is null when no row matches or the class has no branch in loadResource.
     * Elapsed milliseconds are logged after each call.
     */
    public static <T>T getResource(Class<T> resource, Long id){
        long started = System.currentTimeMillis();
        T r = loadResource(resource, id, false);
        Logger.debug("___ PERF: Method getResource( "+resource.getSimpleName()+") took ["+(System.currentTimeMillis()- started)+"]");
        return  r;
    }


    /**
     * Fetches only the _id column and returns whether the cursor has at least one row; the cursor
     * is closed before returning.
     */
    public static boolean exists(Uri item) {
        ContentResolver c = VocabApplication.getInstance().getContentResolver();
        Cursor m = c.query(item, new String[]{"_id"}, null, null, null);
        boolean ret = m.moveToFirst();
        m.close();
        return ret;
    }

    /**
     * Builds the collection URI for the class and appends the id when one is given, e.g. id 42
     * turns the class URI into ".../42". With a null id the whole collection is queried and only
     * its first row is used.
     */
    private static <T> T loadResource(Class<T> resource, Long resourceId, boolean checkShouldBeReloaded) {
        T result = null;
        ContentResolver c = VocabApplication.getInstance().getContentResolver();
        Uri nodeUri = RssUriMatcher.getInstance().getUriForClass(resource);
        if(resourceId!=null)
            nodeUri = ContentUris.withAppendedId(nodeUri, resourceId.longValue());

        Cursor nodeCursor=null;

        // For Marker types a row whose TO_BE_RELOADED is 1 yields null, exactly as if the row did
        // not exist. The check queries that single column and closes its cursor before the full
        // query below.
        if(checkShouldBeReloaded && Marker.class.isAssignableFrom(resource)){
            nodeCursor  = c.query(nodeUri, new String[]{"TO_BE_RELOADED"},null, null, null);
            try {
                if(!nodeCursor.moveToFirst())  //item not in db
                    return result;
                if(nodeCursor.getInt(0)==1) // has marker
                    return result;
            }finally{
               nodeCursor.close();
            }
        }
        // Second query with all columns; an empty result closes the cursor and leaves result null.
        nodeCursor=  c.query(nodeUri, null,null, null, null);
        if(!nodeCursor.moveToFirst())
            nodeCursor.close(); //empty node

        else{ // node exists
            try{

                if(Category.class==resource){
                    Category cat = readOne(nodeCursor, cursorProcessor, Category.class);
                    if(cat!=null){ //load channel list
                        // A category's channels come from loadChannels, which selects rows whose
                        // PARENT is the category id, sorted by name.
                        cat.setChannels(loadChannels(cat.getId()));
                    }
                    result = (T)cat;
                }else
                if(Channel.class == resource){
                    Channel ch = readOne(nodeCursor, cursorProcessor, Channel.class);
                    // nodeCursor is reassigned here: readOne has already closed the channel
                    // cursor, and readAll below closes this article cursor. Articles are those
                    // whose PARENT is the channel id, newest TIMESTAMP first; setArticles gets
                    // null when the channel has none.
                    nodeCursor = c.query(RssContract.ArticleUris.contentUri, null, "PARENT=?",  new String[]{String.valueOf(ch.getId())}, "TIMESTAMP desc");
                    List<Article> articleList = readAll(nodeCursor, cursorProcessor, Article.class);  //list of articles
                    ch.setArticles(articleList);
                    result = (T)ch;
                }else
                if(Article.class==resource){
                    // Same default processor, through the public overload.
                    result = (T)readOne(nodeCursor, Article.class);
                }else
                if(TextContent.class==resource){

                    TextContent content = readOne(nodeCursor, cursorProcessor, TextContent.class);
                    if(content!=null){
                        // Sections of the text are selected by chtext_id and ordered by
                        // sctn_pos_start, so they come back in reading order.
                        nodeCursor = c.query(RssContract.SectionUris.contentUri, null, "chtext_id=?",  new String[]{String.valueOf(content.getId())}, "sctn_pos_start");
                        List<TextContent.Section> sectionList = readAll(nodeCursor, cursorProcessor, TextContent.Section.class);
                        if(sectionList!=null)
                            for(TextContent.Section s : sectionList){

                               // Each section costs one query for its chunks plus one per chunk
                               // for its items, so a long text issues many queries.
                               s.setTextChunk(getTextChunks(s.getId()));
                            }
                        content.setSectionList(sectionList);
                    }
                    result=(T)content;

                }else
                if(TextContent.Section.class==resource){
                    result=(T)readOne(nodeCursor, cursorProcessor, TextContent.Section.class);
                    if(result!=null){ //has section
                        ((TextContent.Section)result).setTextChunk(getTextChunks(((TextContent.Section)result).getId()));
                    }
                }else
                if(TranslationStatus.class == resource){
                    // No cast is needed because resource is already Class<T>; ReaderDictionary
                    // below works the same way.
                    result = readOne(nodeCursor, cursorProcessor, resource);
                }else
                if(Product.class==resource){
                    Product prod = readOne(nodeCursor, cursorProcessor, Product.class);
                    if(prod!=null) {
                        // Fills in the icon and the image list; see loadProductDetails.
                        loadProductDetails(c, prod);
                    }
                    result=(T)prod;

                }else
                if(Copyright.class==resource){
                    result=(T)readOne(nodeCursor, cursorProcessor, Copyright.class);
                }else
                if(ReaderDictionary.class==resource){
                    result = readOne(nodeCursor, cursorProcessor, resource);
                }
            }finally{
                // Closes whichever cursor nodeCursor refers to at this point. readOne and readAll
                // normally close it already, and the isClosed check keeps a second close from
                // happening.
                if(!nodeCursor.isClosed()) {
                    nodeCursor.close();
                }
            }
        }
        // A class with no branch above returns null even when its row exists.
        return result;
    }


    /**
     * Returns null, not an empty list, when the table is empty or the class has no branch here;
     * callers must check for null.
     */
    public static <T> List<T> getAll(Class<T> resource){
        List result=null;
        ContentResolver c = VocabApplication.getInstance().getContentResolver();
        Uri nodeUri = RssUriMatcher.getInstance().getUriForClass(resource);
        Cursor nodeCursor=c.query(nodeUri, null,null, null, null);
        if(!nodeCursor.moveToFirst())
            nodeCursor.close(); //empty node

        else{ // node exists
            try {
                if( Category.class==resource){
                    result = readAll(nodeCursor, cursorProcessor, Category.class);
                }else
                if( Channel.class==resource){
                    // Same default processor, through the public overload.
                    result = readAll(nodeCursor, Channel.class);
                }else
                if(Product.class == resource){
                    result = readAll(nodeCursor, cursorProcessor, Product.class);
                    if(result!=null){
                        for(Product p:(List<Product>)result){
                            // Each product triggers an image query and, if it has an icon
                            // reference, an icon query.
                            loadProductDetails(c,p);
                        }

                    }
                }
                else if(Banner.class == resource){
                    result = readAll(nodeCursor, cursorProcessor, Banner.class);
                    if(result!=null){
                        for(Banner p:(List<Banner>)result){
                            if(p.getImageRef()!=null){
                                // Looks up the banner's image by its _id; banners without an image
                                // reference keep no product image.
                                nodeCursor  = c.query(RssContract.ProductImageUris.contentUri, null, "product_image._id="+p.getImageRef(),null,null);
                                ProductImage pi = readOne(nodeCursor, cursorProcessor, ProductImage.class);
                                p.setProductimage(pi);
                            }
                        }
                    }
                }
            }finally{
                // Same closing rule as in loadResource: nodeCursor may now be an image cursor that
                // readOne has already closed.
                if(!nodeCursor.isClosed()) {
                    nodeCursor.close();
                }
            }
        }
        return result;
    }

    /**
     * The icon is read only when getIconRef is non-null. The images are all product_image rows
     * whose prod_ref equals the product id; setImages receives null, not an empty list, when there
     * are none.
     */
    private static void loadProductDetails(ContentResolver c, Product prod) {
        Cursor nodeCursor;
        if(prod.getIconRef()!=null){

                 nodeCursor  = c.query(RssContract.ProductImageUris.contentUri, null, "product_image._id="+prod.getIconRef(),null,null);
                 ProductImage pi = readOne(nodeCursor, cursorProcessor, ProductImage.class);
                 prod.setIcon(pi);
        }
        nodeCursor  = c.query(RssContract.ProductImageUris.contentUri, null, "product_image.prod_ref=" + prod.getId(), null, null);
        List<ProductImage> images = readAll(nodeCursor, cursorProcessor, ProductImage.class);
        prod.setImages(images);
    }

    /**
     * Public entry that uses the shared default processor.
     */
    public static <T> T readOne(Cursor c, Class<T> objectClass){
        return readOne(c, cursorProcessor, objectClass);
    }

    /**
     * Returns null for a null or empty cursor and closes the cursor on every path. Only the first
     * row is mapped and any further rows are ignored, so existence checks such as hasTs rely only
     * on null versus non-null.
     */
    private static <T> T readOne(Cursor c, CursorProcessor processor, Class<T> objectClass){
        T ret = null;
        if(c!=null){
            if(!c.moveToFirst()) //empty node
                c.close();
            else{
                    ret=null;
                try {

                    if(c.moveToFirst()){
                        // Maps the current row, which is the first, to an object of the requested
                        // class.
                        ret = processor.readOne(c, objectClass);
                    }

                }finally{
                    c.close();
                }
            }
        }
        return ret;
    }

    /**
     * Public entry that uses the shared default processor.
     */
    public static <T> List<T> readAll(Cursor ct, Class<T> resourceClass){
        return readAll(ct, cursorProcessor, resourceClass);
    }

    /**
     * Unlike readOne there is no null check, so the cursor must be non-null. An empty cursor gives
     * null rather than an empty list, and the cursor is closed on both paths.
     */
    private static <T> List<T> readAll(Cursor ct,  CursorProcessor processor, Class<T> resourceClass){
        List<T> result;
        if(!ct.moveToFirst()){
            ct.close(); //empty node
            result=null;
        }else
        {
            try{
                result = processor.readAll(ct, resourceClass);
            }finally{
                ct.close();
            }
        }
        return result;
    }

    /**
     * Channels whose PARENT equals the given id, ordered by name; null when there are none.
     */
    private static List<Channel> loadChannels(Long id){
        ContentResolver c = VocabApplication.getInstance().getContentResolver();
        Cursor ct = c.query( RssContract.ChannelUris.contentUri, null, "PARENT=?",  new String[]{String.valueOf(id)}, "name");

        return DatabaseGateway.readAll(ct, Channel.class);
    }

    /**
     * Maps cursor rows to objects; readOne works on the current row and readAll on every row.
     */
    private interface CursorProcessor{

        public <T> T readOne(Cursor c, Class<T>resourceClass);
        public <T> List<T> readAll(Cursor c, Class<T> resourceClass);
    }

    private static final class DefaultCursorProcessor implements CursorProcessor{

        @Override
        public <T> T readOne(Cursor c, Class<T> resourceClass) {
            return CursorBinder.fromCursor(c, resourceClass);
        }

        @Override
        public <T> List<T> readAll(Cursor c, Class<T> resourceClass) {
            // Visits positions 0 to count-1 regardless of where the cursor was, so the list has
            // exactly getCount entries in cursor order.
            List<T> resultList=new ArrayList<T>();
            final int count = c.getCount();

            for(int i=0;i<count;i++){
                c.moveToPosition(i);
                //copy
                resultList.add(CursorBinder.fromCursor(c, resourceClass));
            }
                return resultList;
             }
    }

    /**
     * Inserts a new credentials row without removing older ones; getUser returns the one with the
     * lowest _id. Email and new-account password are left out of the insert when null.
     */
    public static void saveUser(final User u) {
        VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
            @Override
            public Object execute(SQLiteDatabase db) {
                ContentValues v = new ContentValues();
                v.put("usr_name", u.getName());
                v.put("usr_psswd", u.getPassword());
                v.put("dict_id", u.getDictionaryId());
                if (u.getEmail() != null) {
                    v.put("usr_email", u.getEmail());
                }

                if (u.getNewAccountPassword() != null) {
                    v.put("new_acc_psswd", u.getNewAccountPassword());
                }

                db.insert("user_credentials", null, v);
                return null;
            }
        });
    }

    /**
     * Reads every credentials row ordered by _id and keeps only the first; null when the table is
     * empty.
     */
    public static User getUser() {
        User userData = null;
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        Cursor c = db.query("user_credentials", null, null, null, null, null, "_id");

        List<User> userList = DatabaseGateway.readAll(c, User.class);
        if (userList != null && userList.size() > 0) {
            userData = userList.get(0);
        }
        return userData;
    }

    /**
     * Long.valueOf throws NumberFormatException for a non-numeric id before any update runs. The
     * row is matched on usr_name equal to the given user id.
     */
    public static void updateDictionary(final String dictionaryId, final String userId){
        VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
            @Override
            public Object execute(SQLiteDatabase db) {
                ContentValues v = new ContentValues();
                v.put("dict_id", Long.valueOf(dictionaryId));
                db.update("user_credentials", v, "usr_name=?", new String[]{userId});
                return null;
            }
        });
    }

    /**
     * Matches the row by usr_email and writes the email into usr_name as well, so afterwards the
     * user name equals the email.
     */
    public static void updatePassword(final String email, final String newPassword) {
        VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
            @Override
            public Object execute(SQLiteDatabase db) {
                ContentValues v = new ContentValues();
                v.put("usr_name", email);
                v.put("usr_psswd", newPassword);
                db.update("user_credentials", v, "usr_email=?", new String[]{email});
                return null;
            }
        });
    }

    /**
     * Passing null as the where clause removes every credentials row.
     */
    public static void deleteUser() {
        VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
            @Override
            public Object execute(SQLiteDatabase db) {
                db.delete("user_credentials", null, null);
                return null;
            }
        });
    }

    /**
     * Chunks are selected by cht_id and items by tc_id, both ordered by pos_start. The result is
     * null when the section has no chunks, and a chunk with no items gets a null item list.
     */
    private static List<TextContent.Section.TextChunk> getTextChunks(Long id) {
        ContentResolver c = VocabApplication.getInstance().getContentResolver();
        Cursor cu = c.query(RssContract.TextChunkUris.contentUri,null, "cht_id=?", new String[]{String.valueOf(id)}, "pos_start");
        List<TextContent.Section.TextChunk> sectionTc = DatabaseGateway.readAll(cu, TextContent.Section.TextChunk.class);

        if(sectionTc!=null){
            for(TextContent.Section.TextChunk l : sectionTc){
                cu = c.query(RssContract.ItemUris.contentUri,null, "tc_id=?", new String[]{String.valueOf(l.getId())}, "pos_start");
                l.setItem(DatabaseGateway.readAll(cu, TextContent.Section.TextChunk.TextItem.class));
            }
        }
        return sectionTc;
    }

    /**
     * Reads dict_id from the first credentials row. Only a positive value is returned, as a
     * string: 17 gives "17", while 0, a missing row or a null value gives null.
     */
    public static String getDictionaryId() {
        String dict_id = null;
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        Cursor c = db.query("user_credentials", new String[]{"dict_id"}, null, null, null, null, null, null);
        Integer id = DatabaseGateway.readOne(c, Integer.class);
        // readOne has already closed the cursor, so this check only guards the close call.
        if (!c.isClosed()) {
            c.close();
        }
        if (id != null && id.intValue() > 0) {
            dict_id = id.toString();
        }
        return dict_id;
    }

    /**
     * Marks the row with TO_BE_SYNCED so that buildStatisticsRequest picks it up later. A null
     * cvalue throws when it is unboxed.
     */
    public static void updateStatistics(final Long tsId, final Integer cvalue, final Integer viewcount, final Integer status) {
        VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
            @Override
            public Object execute(SQLiteDatabase db) {
                ContentValues v = new ContentValues();
                // Caps the stored value at 3: 5 is saved as 3, while 2 stays 2.
                v.put("st_c_value", Math.min(cvalue.intValue(), 3));
                v.put("st_view_count", viewcount);
                v.put("st_new", status);
                v.put("TO_BE_SYNCED", 1);
                db.update("ts", v, "_id=?", new String[]{String.valueOf(tsId)});
                return null;
            }
        });

    }

    /**
     * Collects rows flagged TO_BE_SYNCED, skipping those whose server_id is -1, with the columns
     * StatisticsRequest.Items is bound from. Returns null instead of an empty request when nothing
     * matches.
     */
    public static StatisticsRequest buildStatisticsRequest() {
        StatisticsRequest sreq = null;
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        String where = "TO_BE_SYNCED= 1 and server_id <> -1";

        Cursor c = db.query("ts", new String[]{"server_id", "st_new", "st", "st_c_value", "st_view_count"}, where,
                null, null, null, null);
        List<StatisticsRequest.Items> items = DatabaseGateway.readAll(c, StatisticsRequest.Items.class);
        if (items != null && items.size() > 0) {
            sreq = new StatisticsRequest();
            sreq.setItems(items);
        }
        return sreq;
    }

    public static void markSynced(final StatisticsRequest req) {
        VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
            @Override
            public Object execute(SQLiteDatabase db) {
                // One compiled statement is reused for every item, rebinding only the server id
                // before each run, and closed after the loop.
                SQLiteStatement st = db.compileStatement("update ts set TO_BE_SYNCED = 0 where server_id = ?");

                for (StatisticsRequest.Items items : req.getItems()) {
                    // getTs of each item is compared against the server_id column, the same column
                    // buildStatisticsRequest read it from.
                    st.bindLong(1, items.getTs());
                    st.execute();
                }
                st.close();
                return null;
            }
        });
    }

    /**
     * For each created translation, updates its three rows, selected by lex_id and activity type.
     * TO_BE_ADDED 0 stays in the shared ContentValues while server_id is overwritten before each
     * update: direct id for passive, backward for active, fill-in-blank for fib.
     */
    public static void applyCreated(final TSCreateResponse createResponse) {
        VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
            @Override
            public Object execute(SQLiteDatabase db) {
                if (createResponse.getCreated() != null) {
                    for (TSCreateResponse.CreatedTSList l : createResponse.getCreated()) {
                        ContentValues v = new ContentValues();
                        v.put("TO_BE_ADDED", 0);
                        v.put("server_id", l.getDirect());

                        db.update("ts", v, "lex_id=? and type=?",  new String[]{String.valueOf(l.getTranslationId()), String.valueOf(ActivityType.passive.getCode())});

                        v.put("server_id", l.getBackward());

                        db.update("ts", v, "lex_id=? and type=?",  new String[]{String.valueOf(l.getTranslationId()), String.valueOf(ActivityType.active.getCode())});

                        v.put("server_id", l.getFillinblank());
                        db.update("ts", v, "lex_id=? and type=?",  new String[]{String.valueOf(l.getTranslationId()), String.valueOf(ActivityType.fib.getCode())});
                    }
                }
                return null;
            }
        });

    }

    /**
     * Distinct query on _id; null when the word detail is not stored.
     */
    public static WordDetails getWordDetail(Long tsId) {
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        Cursor c = db.query(true, "worddetails", null, "_id=?", new String[]{String.valueOf(tsId)}, null, null, null, null);
        return DatabaseGateway.readOne(c, cursorProcessor, WordDetails.class);
    }

    /**
     * First finds the text-item word row for this item and reader-dictionary word (rd_id is the
     * word id), then the word details linked to that row through text_item_to_worddetails. Null
     * when either step finds nothing.
     */
    public static List<WordDetails> getWordDetails( Long wordID, Long textItem) {
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        ReaderDictionary.TextItemWordInfo w = DatabaseGateway.readOne(db.query(true, "textItemWordInfo", null, "item_id=? and "
                + "rd_id=?", new String[]{String.valueOf(textItem), String.valueOf(wordID)}, null, null, null, null), cursorProcessor, ReaderDictionary.TextItemWordInfo.class);
        List<WordDetails> wd = null;
        if(w != null) {
            wd = DatabaseGateway.readAll(db.rawQuery("select * from worddetails where _id in( select WORD_DETAIL_ID from text_item_to_worddetails where TEXT_ITEM_ID=? )", new String[]{String.valueOf(w.get_id())}  ), cursorProcessor, WordDetails.class);
        }
        return wd;
    }

    /**
     * Counts rows whose pending status st_new is 1 while the committed st differs, that is rows
     * that reached status 1 since the last commitNewStatus.
     */
    public static Integer countNewItems() {
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("select count(*) from ").append("ts").append( " where st_new <> st and st_new = 1");
        return DatabaseGateway.readOne(
                db.rawQuery(sql.toString(),
                        null),cursorProcessor, Integer.class);
    }

    /**
     * Copies st_new into st for every row, after which countNewItems returns 0 until statuses
     * change again.
     */
    public static void commitNewStatus() {
        VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
            @Override
            public Object execute(SQLiteDatabase db) {
                SQLiteStatement st = db.compileStatement("update ts set st = st_new");
                st.execute();
                st.close();
                return null;
            }
        });
    }

    /**
     * Item ids of every text item that refers to the given reader-dictionary word; null when there
     * are none.
     */
    public static List<Integer> getItemIds(Long wordID) {
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        return DatabaseGateway.readAll(
                db.query("textItemWordInfo",
                        new String[] {"item_id"},
                        "rd_id=?",
                        new String[]{String.valueOf(wordID)},null,null,null,null), cursorProcessor, Integer.class);
    }

    /**
     * True when at least one status row still has TO_BE_ADDED set.
     */
    public static Boolean hasUnadded() {
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();

        return DatabaseGateway.readOne(
                db.query(true, "ts", new String[]{"_id"}, "TO_BE_ADDED= 1", null, null, null,
                        null, null), Long.class) != null ;
    }

    /**
     * dict_id of the first reader-dictionary row, or null when the table is empty.
     */
    public static Integer getReaderDictionaryId() {
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        return DatabaseGateway.readOne(db.query(true, "readerDictionary", new String[]{"dict_id"}, null, null, null, null, null, null), Integer.class);
    }

    /**
     * Replaces all status rows of a translation: first deletes them, then inserts one row per
     * ActivityType constant. The inserted rows have TO_BE_ADDED 1 and no server_id until
     * applyCreated fills it in.
     */
    public static void resetTranslation(final Long translationId) {
        VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
            @Override
            public Object execute(SQLiteDatabase db) {

                db.delete("ts", "lex_id=?", new String[]{String.valueOf(translationId)});
                long now = new Date().getTime();

                // one status row per activity type
                ContentValues cv = new ContentValues();
                    // lex_id, TO_BE_ADDED and timestamp are set once and shared by every inserted
                    // row; only type changes inside the loop.
                    cv.put("lex_id", translationId);
                    cv.put("TO_BE_ADDED", 1);
                    cv.put("timestamp", now);
                    for (ActivityType a : ActivityType.values()) {
                    cv.put("type", a.getCode());
                    db.insert("ts", null, cv);
                }
                return null;
            }
        });
    }

    /**
     * Grouping by lex_id yields one entry per translation even though each has a row per activity
     * type. The timestamp comes from one row of the group; rows inserted by resetTranslation share
     * the same timestamp.
     */
    public static List<ExerciseReqInfo> getPendingExercises() {
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        return DatabaseGateway.readAll(db.query("ts", new String[]{"lex_id", "timestamp"},
                "TO_BE_ADDED= 1", null, "lex_id", null, null, null), ExerciseReqInfo.class);
    }

    /**
     * PARENT of the channel row; null when the channel is not stored.
     */
    public static Long getChannelParent(Long chid) {
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        Cursor c = db.query("channel", new String[]{"PARENT"}, "_id=?", new String[]{String.valueOf(chid)}, null, null, null);
        return DatabaseGateway.readOne(c, Long.class);
    }

    /**
     * True when the status table has any row at all.
     */
    public static boolean hasTs() {
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        return DatabaseGateway.readOne(db.query(true, "ts", new String[]{"_id"}, null, null, null, null, null, null), Long.class) != null;
    }

    /**
     * The timestamp column is compared with epoch milliseconds, the unit resetTranslation stores.
     */
    public static boolean hasTsAfter(Date timestamp) {
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        return DatabaseGateway.readOne(db.query(true, "ts", new String[]{"_id"}, "timestamp>?", new String[]{String.valueOf(timestamp.getTime())},
                null, null, null, null), Long.class) != null;
    }

    /**
     * A null type checks every row; otherwise only rows of that activity type. Rows are unlearned
     * when st_new is not 1.
     */
    public static boolean hasUnlearned(ActivityType type) {
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        StringBuilder where = new StringBuilder();
        where.append("st_new<>1");
        String[] params = null;
        if (type != null) {
            where.append(" and type=?");
            params = new String[]{String.valueOf(type.getCode())};
        }
        return DatabaseGateway.readOne(
                db.query(true, "ts", new String[]{"_id"}, where.toString(), params, null, null, null, null), Long.class) != null;
    }

    /**
     * type must be non-null because its code is read unconditionally. With afterTimestamp 0, type
     * fib and onlyUnlearned true, the query returns every fib row whose st_new is not 1. Null when
     * nothing matches.
     */
    public static List<TranslationStatus> getExercises(long afterTimestamp, ActivityType type, boolean onlyUnlearned) {
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        StringBuilder where = new StringBuilder();
        where.append("timestamp").append(">?")
                .append(" and ").append("type").append("=?");
                if(onlyUnlearned){
                    where.append(" and st_new<>1");
                }
        String[] params = new String[]{String.valueOf(afterTimestamp), type.getCode().toString()};
        return DatabaseGateway.readAll(db.query("ts", null,
                where.toString(), params, null, null, null, null), TranslationStatus.class);
    }

    /**
     * The channel is taken from the first incoming article, so the list is assumed to hold one
     * channel. Cached articles of that channel that are not in the incoming list, compared with
     * Article.equals, are deleted unless LOCKED is set.
     */
    public static void deleteStaleArticles(List<Article> articleList, SQLiteDatabase db) {
        if(articleList == null || articleList.size() == 0) {return;}
        List<Article> articles = DatabaseGateway.readAll(db.query("article", null, "PARENT=?", new String[]{String.valueOf(articleList.get(0).getChannelId())}, null, null, null), Article.class);
        if(articles == null || articles.size() == 0) {return;}
        // Whatever remains in articles after this loop is the deletion candidate list.
        for (Article a : articleList) articles.remove(a);
        Logger.debug("Deleting [" + articles.size() + "] articles from cache");
        int i = 0;
        for (Article a : articles) {
            Long id = a.getId();
            // Only unlocked rows are removed, so i counts real deletions. For example, 10 cached
            // and 8 still incoming leave 2 candidates; if one is locked, the log reports 1.
            i += db.delete("article", "_id=? and LOCKED=0", new String[]{String.valueOf(id)});
            // Reader-dictionary and text rows with the same id are removed only when no article
            // row with that id remains, so a locked article keeps its dictionary and text.
            db.delete("readerDictionary", "_id=? and _id not in (select _id from article)", new String[]{String.valueOf(id)});
            db.delete("chapterText", "_id=? and _id not in (select _id from article)", new String[]{String.valueOf(id)});
        }
        Logger.debug("Deleted [" + i + "] articles from cache");
    }


    /**
     * Inserts the category only when no row has its _id; an existing row is not updated.
     */
    public static void saveCategory(Category category, SQLiteDatabase db) {
        Long id = DatabaseGateway.readOne(db.query("rss_category", new String[]{"_id"}, "_id=?", new String[]{String.valueOf(category.getId())}, null, null, null), Long.class);
        if (id == null) {
            db.insert("rss_category", null, CursorBinder.toContentValues(category, Long.valueOf(0L)));
        }
    }

    /**
     * Insert-if-absent on _id, like saveCategory.
     */
    public static void saveChannel(Channel channel, SQLiteDatabase db) {
        Long id = DatabaseGateway.readOne(db.query("channel", new String[]{"_id"}, "_id=?", new String[]{String.valueOf(channel.getId())}, null, null, null), Long.class);
        if (id == null) {
            db.insert("channel", null, CursorBinder.toContentValues(channel, null));
        }
    }

    /**
     * Existence is checked on IND and PARENT rather than _id, so an article with the same index in
     * the same channel is not inserted again.
     */
    public static void saveArticle(Article a, SQLiteDatabase db) {
        Long id = DatabaseGateway.readOne(db.query("article", new String[]{"_id"}, "IND=? and PARENT=?",
                new String[]{String.valueOf(a.getIndex()), String.valueOf(a.getChannelId())}, null, null, null), Long.class);
        if (id == null) {
            db.insert("article", null, CursorBinder.toContentValues(a, null));
        }
    }

    /**
     * Inserts the dictionary row, then each non-null text-item word row with the dictionary id as
     * parent. The row id returned by that insert links the word details through
     * text_item_to_worddetails.
     */
    public static void saveReaderDictionary(ReaderDictionary readerDictionary, SQLiteDatabase db) {
        db.insert("readerDictionary", null, CursorBinder.toContentValues(readerDictionary, Long.valueOf(0L)));

        List<ReaderDictionary.TextItemWordInfo> textItemWordInfoList = readerDictionary.getTextItemWordInfo();
        if (textItemWordInfoList != null) {

            for (ReaderDictionary.TextItemWordInfo textItemWordInfo : textItemWordInfoList) {

                if (textItemWordInfo != null) {
                    long textItemWordInfoId = db.insert("textItemWordInfo", null, CursorBinder.toContentValues(textItemWordInfo, readerDictionary.getId()));
                    List<WordDetails> wordDetails = textItemWordInfo.getWorddetails();
                    if (wordDetails != null) {
                        for (final WordDetails worddetail : wordDetails) {
                            if (worddetail != null) {

                                // "insert or ignore" keeps a word detail already stored under the
                                // same _id, the translation id, but the link row below is still
                                // inserted. A new statement is compiled and closed for each word
                                // detail.
                                SQLiteStatement st = db.compileStatement("insert or ignore into worddetails (_id,b_form,definition,dic_id,example,inflection,lexeme_id,partfspeech,translation,tr_def,tr_ex,tr_mean,audio_file) values(?,?,?,?,?,?,?,?,?,?,?,?,?) ");
                                st.bindLong(1, worddetail.getTranslationId());
                                // bindString rejects null, so every string field bound here must
                                // be non-null; buildAudioUrl returns "" rather than null for that
                                // reason.
                                st.bindString(2, worddetail.getBaseform());
                                st.bindString(3, worddetail.getDefinition());
                                st.bindLong(4, worddetail.getDictionaryId().intValue());
                                st.bindString(5, ExampleFormatter.format(worddetail.getExample()));
                                st.bindString(6, worddetail.getInflection());
                                st.bindLong(7, worddetail.getLexemeId());
                                st.bindString(8, worddetail.getPartfspeech());
                                st.bindString(9, worddetail.getTranslation());
                                st.bindString(10, worddetail.getTranslationdefinition());
                                st.bindString(11, worddetail.getTranslationexample());
                                st.bindString(12, worddetail.getTranslationmeaning());
                                st.bindString(13, buildAudioUrl(readerDictionary.getBaseAudioURL(), worddetail.getAudioFile()));
                                st.execute();
                                st.close();
                                ContentValues cv = new ContentValues();
                                cv.put("TEXT_ITEM_ID", textItemWordInfoId);
                                cv.put("WORD_DETAIL_ID", worddetail.getTranslationId());
                                db.insert("text_item_to_worddetails", null, cv);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns "" when either part is null or blank. Otherwise it joins them with exactly one
     * slash: "media" and "w.mp3" give "media/w.mp3", and "media/" gives the same result.
     */
    private static String buildAudioUrl(String baseAudioURL, String audioFile) {

        if (baseAudioURL == null || baseAudioURL.trim().length() == 0) {

            Logger.debug("AudioHelper.getAudioFileUrl() baseAudioURL is empty");
            return "";
        }

        if (audioFile == null || audioFile.trim().length() == 0) {

            Logger.debug("AudioHelper.getAudioFileUrl() audioFule is empty");
            return "";
        }

        Logger.debug("AudioHelper.getAudioFileUrl() end baseAudioURL=" + baseAudioURL + " audioFile=" + audioFile);
        if (baseAudioURL.endsWith("/")) {
            return baseAudioURL + audioFile;
        } else {
            return baseAudioURL + "/" + audioFile;
        }

    }

    /**
     * Finds the text-item word rows for the reader-dictionary word whose items lie in chunks of
     * the given text, then takes the highest st_new among the status rows of each row's linked
     * word details. Returns an empty list, not null, when nothing matches.
     */
    public static List<KnowledgeStatusEntry> getTextItemStatuses(Long wordId, Long itemId) {
        List<KnowledgeStatusEntry> repr = new ArrayList<KnowledgeStatusEntry>();
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();

        List<ReaderDictionary.TextItemWordInfo> textItemWordInfoIds = DatabaseGateway.readAll(db.rawQuery("select * from textItemWordInfo where rd_id=? and item_id in( select _id from item where tc_id in ( select _id from textChunk where cht_id=?))",
                new String[]{String.valueOf(wordId), String.valueOf(itemId)}), ReaderDictionary.TextItemWordInfo.class);
        if (textItemWordInfoIds == null) {
            return repr;
        }

        for (ReaderDictionary.TextItemWordInfo textItemWordInfo : textItemWordInfoIds) {

            Integer statusValue = DatabaseGateway.readOne(db.rawQuery("select max( st_new) from ts where lex_id in ( select WORD_DETAIL_ID from text_item_to_worddetails where TEXT_ITEM_ID=?)", new String[]{String.valueOf(textItemWordInfo.get_id())}), Integer.class);
            // Only items for which a status value was read produce an entry.
            if (statusValue != null) {
                repr.add(new KnowledgeStatusEntry(textItemWordInfo.getTextItemId(), statusValue));
            }
        }
        return repr;
    }

    /**
     * A null article id leaves the where clause null, so the lock flag is set on every article.
     */
    public static void setArticleLocked(final Long articleID, final boolean locked) {
        VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).runInTransaction(new DatabaseCallback<Object>() {
            @Override
            public Object execute(SQLiteDatabase db) {
                ContentValues v = new ContentValues();
                v.put("LOCKED", locked ? 1 : 0);
                String where = null;
                String[] params = null;
                if (articleID != null) {
                    where = "_id=?";
                    params = new String[]{String.valueOf(articleID)};
                }
                db.update("article", v, where, params);
                return null;
            }
        });
    }

    /**
     * Three separate counts over the status table: all rows, rows whose st_new is the my-knowledge
     * status, and rows whose st_new is the repetition status.
     */
    public static KnowledgeStats getStats() {
        KnowledgeStats res = new KnowledgeStats();
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        StringBuilder t = new StringBuilder();
        t.append("select count(*) from ").append("ts");
        Cursor c = db.rawQuery(t.toString(), null);
        Integer total = DatabaseGateway.readOne(c, Integer.class);

        //MY KNOWLEDGE
        StringBuilder myKnowledge = new StringBuilder();
        myKnowledge.append("select count(*) from ").append("ts").append(" where st_new=?");
        Cursor c2 = db.rawQuery(myKnowledge.toString(), new String[]{String.valueOf(TranslationStatus.StatusInfo.STATUS_MY_KNOWLEDGE)});
        Integer mine = DatabaseGateway.readOne(c2, Integer.class);



        //REPETITION
        StringBuilder repetition = new StringBuilder();
        repetition.append("select count(*) from ").append("ts").append(" where st_new=?");
        Cursor c3 = db.rawQuery(repetition.toString(), new String[]{String.valueOf(TranslationStatus.StatusInfo.STATUS_REPETITION)});
        Integer repeted = DatabaseGateway.readOne(c3, Integer.class);

        res.setTotal(total);
        res.setMyknowledge(mine);
        res.setRepetition(repeted);

        return res;
    }

    /**
     * Counts rows whose st_new is the my-knowledge status; the result is unboxed, so a null count
     * would throw.
     */
    public static int countLearned() {
        SQLiteDatabase db = VocabDatabaseHelper.getInstance(VocabApplication.getInstance()).getReadableDatabase();
        StringBuilder myKnowledge = new StringBuilder();
        myKnowledge.append("select count(*) from ").append("ts").append(" where st_new=?");
        Cursor c2 = db.rawQuery(myKnowledge.toString(), new String[]{String.valueOf(TranslationStatus.StatusInfo.STATUS_MY_KNOWLEDGE)});
        Integer mine = DatabaseGateway.readOne(c2, Integer.class);
        return mine.intValue();
    }

    /**
     * Applies server statuses to local rows matched by server_id, updating a match and inserting
     * otherwise. st and st_new both get the server status, so these rows are not counted by
     * countNewItems.
     */
    public static void syncStatuses(List<TranslationStatus> statuses, SQLiteDatabase db) {
        for (TranslationStatus s : statuses) {
           // A missing status defaults to not learnt with a cValue and view count of 0.
           if(s.getStatus() == null) {
               TranslationStatus.StatusInfo info = new TranslationStatus.StatusInfo();
               info.setcValue(0);
               info.setStatus(TranslationStatus.StatusInfo.STATUS_NOT_LEARNT);
               info.setViewCount(0);
               s.setStatus(info);
           }

            ContentValues v = new ContentValues();
            v.put("st", s.getStatus().getStatus());
            v.put("st_new", s.getStatus().getStatus());
            v.put("st_view_count", s.getStatus().getViewCount());
            v.put("st_c_value", Math.min(s.getStatus().getcValue().intValue(), 3));
            // The variable holds the local _id of the row whose server_id equals the status id,
            // not a server id.
            Long serverId = DatabaseGateway.readOne(db.query("ts", new String[]{"_id"}, "server_id=?", new String[]{String.valueOf(s.getId())}, null, null, null), Long.class);
            if(serverId != null) {
                db.update("ts",  v, "_id=?", new String[]{String.valueOf(serverId)});
            } else {
                // New rows get their server id, type, translation and timestamp; TO_BE_ADDED and
                // TO_BE_SYNCED are not set.
                v.put("server_id", s.getId());
                v.put("type", s.getType());
                v.put("lex_id", s.getTranslationId());
                v.put("timestamp", s.getTimestamp());
                db.insert("ts", null, v);
            }
        }
    }

}
