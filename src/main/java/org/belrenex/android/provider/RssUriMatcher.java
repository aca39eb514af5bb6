/*
 * Maps the provider's content URIs to integer codes, and model classes to base URIs. One shared
 * instance registers every pattern when it is built. VocabProvider switches on the returned code
 * to pick a table, and compares the code with SINGLE_ITEM_MATCH and SINGLE_DOUBLE_ITEM_MATCH to
 * decide which path segments become query arguments. The codes are grouped by range: whole-table
 * codes run from 99 to 122, single-row codes are 999 and 1002 to 1022, parent-filtered codes sit
 * in the 2000s, and the one parent-plus-id code is above 3000. New codes must keep to these ranges
 * to be bound correctly.
 */
package org.belrenex.android.provider;

import android.content.UriMatcher;
import android.net.Uri;

import org.belrenex.android.model.Article;
import org.belrenex.android.model.Banner;
import org.belrenex.android.model.Category;
import org.belrenex.android.model.Channel;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.Product;
import org.belrenex.android.model.ReaderDictionary;
import org.belrenex.android.model.TextContent;
import org.belrenex.android.model.TranslationStatus;
import org.belrenex.android.model.WordDetails;

public class RssUriMatcher extends UriMatcher {


    /**
     * Created when the class loads, and the private constructor registers all patterns, so
     * getInstance always returns a ready matcher.
     */
    private static final RssUriMatcher INSTANCE = new RssUriMatcher();

    public static RssUriMatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Whole-table codes sit below 999, so the provider keeps the caller's selection arguments for
     * them.
     */
    static final int UCIDS_ID = 99;

    /**
     * Equal to SINGLE_ITEM_MATCH, so the provider's test uses >= to still treat this code as
     * single-row.
     */
    static final int UCIDS_WITH_ID = 999;

    // codes above this one address a single row by id
    final static int SINGLE_ITEM_MATCH = 999;

    // codes above this one address a row by parent id and id
    final static int SINGLE_DOUBLE_ITEM_MATCH = 3000;

    static final int CHAPTER_TEXT_ID = 102;

    public static final int CHAPTER_TEXT_WITH_ID = 1002;

    static final int SECTION_ID = 103;

    static final int SECTION_WITH_ID = 1003;

    static final int TEXT_CHUNK_ID = 104;

    static final int TEXT_CHUNK_WITH_ID = 1004;

    static final int ITEM_ID = 105;

    static final int ITEM_WITH_ID = 1005;

    static final int READER_DICTIONARY_ID = 106;

    public static final int READER_DICTIONARY_WITH_ID = 1006;

    static final int TEXT_ITEM_WORD_INFO_ID = 107;

    static final int TEXT_ITEM_WORD_INFO_WITH_ID = 1007;

    static final int WORD_DETAILS_ID = 108;

    static final int WORD_DETAILS_WITH_ID = 1008;

    public static final int TS_ID = 110;

    static final int TS_WITH_ID = 1010;

    static final int WEB_TRANSACTION_ID = 111;

    static final int WEB_TRANSACTION_WITH_ID = 1011;

    static final int BUNDLE_ID = 112;

    static final int BUNDLE_WITH_ID = 1012;


    public static final int PRODUCT_ID = 115;

    public static final int PRODUCT_WITH_ID = 1015;

    static final int PRODUCT_IMAGE_ID = 116;

    public static final int BANNER_ID = 117;

    static final int BANNER_WITH_ID = 1017;

    public static final int STAT_REQUEST_ID = 118;


    static final int COPYRIGHT_ID = 119;

    public static final int COPYRIGHT_WITH_ID = 1019;

    public static final int RSS_CATEGORY_ID = 120;

    static final int RSS_CATEGORY_WITH_ID = 1020;

    static final int CHANNEL_ID = 121;

    static final int CHANNEL_WITH_ID = 1021;
    /**
     * Lies between the two thresholds, so the provider binds the last path segment, a category id,
     * to PARENT.
     */
    public static final int CHANNEL_BY_CATEGORY = 2021;




    static final int ARTICLE_ID = 122;

    static final int ARTICLE_WITH_ID = 1022;

    public static final int ARTICLES_BY_CHANNEL = 2022;
    /**
     * The only code above SINGLE_DOUBLE_ITEM_MATCH; its URI carries two ids, which are bound in
     * path order.
     */
    static final int ARTICLE_BY_CHANNEL_WITH_ID = 3022;

    private RssUriMatcher() {
        // Unregistered URIs return NO_MATCH (-1), a code that no provider case uses.
        super(UriMatcher.NO_MATCH);
        registerUris();
    }

    public void registerUris() {

        addUri("user_credentials", UCIDS_ID);
        // In UriMatcher patterns, # matches one numeric segment, so user_credentials/12 matches
        // but user_credentials/abc does not.
        addURI("org.belrenex.android.rss", "user_credentials/#", UCIDS_WITH_ID);

        addUri("rss_category", RSS_CATEGORY_ID);
        addURI("org.belrenex.android.rss", "rss_category/#", RSS_CATEGORY_WITH_ID);

        addUri("channel", CHANNEL_ID);
        addURI("org.belrenex.android.rss", "channel/#", CHANNEL_WITH_ID);
        // Three segments, so it never collides with channel/#: rss_category is not numeric, and
        // the segment counts differ.
        addURI("org.belrenex.android.rss", "channel/rss_category/#", CHANNEL_BY_CATEGORY);

        addUri("article", ARTICLE_ID);
        addURI("org.belrenex.android.rss", "article/#", ARTICLE_WITH_ID);
        addURI("org.belrenex.android.rss", "article/channel/#", ARTICLES_BY_CHANNEL);
        // Four segments: the channel id, then the article id, as in article/channel/5/42.
        addURI("org.belrenex.android.rss", "article/channel/#/#",
                ARTICLE_BY_CHANNEL_WITH_ID);

        addUri("chapterText", CHAPTER_TEXT_ID);
        addURI("org.belrenex.android.rss", "chapterText/#", CHAPTER_TEXT_WITH_ID);

        addUri("section", SECTION_ID);
        addURI("org.belrenex.android.rss", "section/#", SECTION_WITH_ID);

        addUri("textChunk", TEXT_CHUNK_ID);
        addURI("org.belrenex.android.rss", "textChunk/#", TEXT_CHUNK_WITH_ID);

        addUri("item", ITEM_ID);
        addURI("org.belrenex.android.rss", "item/#", ITEM_WITH_ID);

        addUri("readerDictionary", READER_DICTIONARY_ID);
        addURI("org.belrenex.android.rss", "readerDictionary/#", READER_DICTIONARY_WITH_ID);

        addUri("textItemWordInfo", TEXT_ITEM_WORD_INFO_ID);
        addURI("org.belrenex.android.rss", "textItemWordInfo/#", TEXT_ITEM_WORD_INFO_WITH_ID);
        addUri("worddetails", WORD_DETAILS_ID);
        addURI("org.belrenex.android.rss", "worddetails/#", WORD_DETAILS_WITH_ID);
        addUri("ts", TS_ID);
        addURI("org.belrenex.android.rss", "ts/#", TS_WITH_ID);
        addUri("web_transaction", WEB_TRANSACTION_ID);
        addURI("org.belrenex.android.rss", "web_transaction/#", WEB_TRANSACTION_WITH_ID);

        addUri("bundle", BUNDLE_ID);
        addURI("org.belrenex.android.rss", "bundle/#", BUNDLE_WITH_ID);


        addUri("product", PRODUCT_ID);
        addURI("org.belrenex.android.rss", "product/#", PRODUCT_WITH_ID);
        addUri("banner", BANNER_ID);
        addUri("product_image", PRODUCT_IMAGE_ID);
        addUri("stat_request", STAT_REQUEST_ID);

        addUri("copyright", COPYRIGHT_ID);
        addURI("org.belrenex.android.rss", "copyright/#", COPYRIGHT_WITH_ID);


    }



    /**
     * Registers a whole-table pattern under the provider authority; id patterns call addURI
     * directly.
     */
    public void addUri(String table, int id) {
        super.addURI("org.belrenex.android.rss", table, id);
    }


    /**
     * Compares classes with ==, so a subclass of a listed model does not match and ends in the
     * IllegalArgumentException.
     */
    public Uri getUriForClass(Class<? extends Object> clazz) {
        Uri  result = null;

        if (clazz == Category.class) {
            result = RssContract.RssCategoryUris.contentUri;
        } else if (clazz == Channel.class) {
            result = RssContract.ChannelUris.contentUri;
        } else if (clazz == Article.class) {
            result = RssContract.ArticleUris.contentUri;
        } else if (clazz == TextContent.class) {
            result = RssContract.ChapterTextUris.contentUri;
        } else if (clazz == TextContent.Section.class) {
            result = RssContract.SectionUris.contentUri;
        } else if (clazz == TextContent.Section.TextChunk.class) {
            result = RssContract.TextChunkUris.contentUri;
        } else if (clazz == TextContent.Section.TextChunk.TextItem.class) {
            result = RssContract.ItemUris.contentUri;
        } else if (clazz == ReaderDictionary.class) {
            result = RssContract.ReaderDictionaryUris.contentUri;
        } else if (clazz == ReaderDictionary.TextItemWordInfo.class) {
            result = RssContract.TextItemWordInfoUris.contentUri;
        } else if (clazz == WordDetails.class) {
            result = RssContract.WordDetailsUris.contentUri;
        } else if (clazz == TranslationStatus.class) {
            result = RssContract.TsUris.contentUri;
        } else if (clazz == Product.class) {
            result = RssContract.ProductUris.contentUri;
        } else if (clazz == Banner.class) {
            result = RssContract.BannerUris.contentUri;
        } else if (clazz == Copyright.class) {
            result = RssContract.CopyrightUris.contentUri;
        } else {
            throw new IllegalArgumentException("Can not match class " + clazz + " to uri");
        }
        return result;
    }

    /**
     * Returns the second path segment as a one-element argument array, so web_transaction/15 gives
     * {"15"}. The URI must have at least two segments, and for a nested path such as
     * article/channel/5 this segment is "channel", not the id.
     */
    public static final String[] getIdArgs(Uri uri) {
        return new String[]{uri.getPathSegments().get(1)};
    }
}
