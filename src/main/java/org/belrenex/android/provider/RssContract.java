/*
 * Content URIs for the provider's tables, one nested interface per table, all under the authority
 * that RssUriMatcher registers. Each contentUri addresses a whole table, and appending a numeric
 * id gives the single-row form that the matcher also accepts.
 */
package org.belrenex.android.provider;

import android.net.Uri;

public interface RssContract {
    interface UserCredentialsUris {
        Uri contentUri = Uri.parse("content://org.belrenex.android.rss/user_credentials");
    }
    interface ChapterTextUris {
        Uri contentUri = Uri.parse("content://org.belrenex.android.rss/chapterText");
    }
    interface SectionUris {
        Uri contentUri = Uri.parse("content://org.belrenex.android.rss/section");
    }
    interface TextChunkUris {
        Uri contentUri = Uri.parse("content://org.belrenex.android.rss/textChunk");
    }
    interface ItemUris {
        Uri contentUri = Uri.parse("content://org.belrenex.android.rss/item");
    }
    interface ReaderDictionaryUris {
        Uri contentUri =  Uri.parse("content://org.belrenex.android.rss/readerDictionary");
    }
    interface TextItemWordInfoUris {
        Uri contentUri =  Uri.parse("content://org.belrenex.android.rss/textItemWordInfo");
    }
    interface WordDetailsUris {
        Uri contentUri =  Uri.parse("content://org.belrenex.android.rss/worddetails");
    }
    /**
     * Base URI of the ts table; getUriForClass maps TranslationStatus to it.
     */
    interface TsUris {
        Uri contentUri =  Uri.parse("content://org.belrenex.android.rss/ts");
    }
    /**
     * One of the few tables whose rows the provider also updates and deletes, each addressed by
     * the id in the path.
     */
    interface WebTransactionUris {
        Uri contentUri =  Uri.parse("content://org.belrenex.android.rss/web_transaction");
    }
    interface ProductUris {
        Uri contentUri =  Uri.parse("content://org.belrenex.android.rss/product");
    }
    interface ProductImageUris {
        Uri contentUri =  Uri.parse("content://org.belrenex.android.rss/product_image");
    }
    interface BannerUris {
        Uri contentUri =  Uri.parse("content://org.belrenex.android.rss/banner");
    }
    interface StatRequestUris {
        Uri contentUri =  Uri.parse("content://org.belrenex.android.rss/stat_request");
    }
    interface CopyrightUris {
        Uri contentUri =  Uri.parse("content://org.belrenex.android.rss/copyright");
    }
    interface RssCategoryUris {
        Uri contentUri =  Uri.parse("content://org.belrenex.android.rss/rss_category");
    }
    interface ChannelUris {
        Uri contentUri =  Uri.parse("content://org.belrenex.android.rss/channel");
        /**
         * Not used alone: a category id must be appended, as in channel/rss_category/7, which the
         * provider answers with the channels whose PARENT is 7.
         */
        Uri channelCategoryUri =  Uri.parse("content://org.belrenex.android.rss/channel/rss_category");
    }
    interface ArticleUris {
        Uri contentUri =  Uri.parse("content://org.belrenex.android.rss/article");
        /**
         * Append a channel id (article/channel/5) for that channel's articles, or a channel id and
         * then an article id (article/channel/5/42) for one of them.
         */
        Uri articleChannelUri =  Uri.parse("content://org.belrenex.android.rss/article/channel");
    }

}
