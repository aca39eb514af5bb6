/*
 * Maps model entities to ContentValues for database writes and rebuilds them from cursor rows.
 * toContentValues picks a private writer by the exact runtime class of the object, and fromCursor
 * picks a private reader by the requested class. Child types get a parent id, which their writers
 * store in a foreign-key column. Readers take columns by position rather than by name, so each
 * depends on the column order of the query that made the cursor and on the cursor already sitting
 * on a row. Neither entry point keeps any state between calls.
 */
package org.belrenex.android.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.belrenex.android.model.Article;
import org.belrenex.android.model.Banner;
import org.belrenex.android.model.Category;
import org.belrenex.android.model.Channel;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.Product;
import org.belrenex.android.model.ProductImage;
import org.belrenex.android.model.ReaderDictionary;
import org.belrenex.android.model.TextContent;
import org.belrenex.android.model.TranslationStatus;
import org.belrenex.android.model.User;
import org.belrenex.android.model.WordDetails;
import org.belrenex.android.service.parser.ExerciseReqInfo;
import org.belrenex.android.service.parser.StatisticsRequest;
import org.belrenex.android.util.ExampleFormatter;

/**
 * Converts model entities to ContentValues and reads them back from cursors.
 */
public class CursorBinder {

	/**
	 * Dispatch uses exact class equality, so a subclass of a listed type is not matched and falls
	 * through to the IllegalArgumentException. A null object fails at getClass with a
	 * NullPointerException. Only the product image, section, text chunk, chunk item and word info
	 * writers store parentId. statusValues receives it but does not write it, and the other
	 * writers never see it.
	 */
	public static ContentValues toContentValues(Object o, Long parentId) {
		ContentValues result = null;

		if (Category.class == o.getClass())
			result = categoryValues((Category) o);
		else if (Channel.class == o.getClass())
			result = channelValues((Channel) o);
		else if (Article.class == o.getClass())
			result = articleValues((Article) o);
		else if (TextContent.Section.TextChunk.class == o.getClass())
			result = textChunkValues((TextContent.Section.TextChunk) o, parentId);
		else if (TextContent.class == o.getClass())
			result = chapterTextValues((TextContent) o);
		else if (TextContent.Section.class == o.getClass())
			result = sectionValues((TextContent.Section) o, parentId);
		else if (TextContent.Section.TextChunk.TextItem.class == o.getClass())
			result = chunkItemValues(
					(TextContent.Section.TextChunk.TextItem) o, parentId);
		else if (ReaderDictionary.class == o.getClass())
			result = dictionaryValues((ReaderDictionary) o);
		else if (ReaderDictionary.TextItemWordInfo.class == o.getClass())
			result = textItemValues(
					(ReaderDictionary.TextItemWordInfo) o, parentId);
		else if (WordDetails.class == o.getClass())
			result = translationValues((WordDetails) o);
		else if (TranslationStatus.class == o.getClass())
			result = statusValues((TranslationStatus) o, parentId);
		else if (Product.class == o.getClass())
			result = productValues((Product) o);
		else if (ProductImage.class == o.getClass())
			result = productImageValues((ProductImage) o, parentId);
		else if (Banner.class == o.getClass())
			result = bannerValues((Banner) o);
		else if (Copyright.class == o.getClass())
			result = copyrightValues((Copyright) o);
		else
			throw new IllegalArgumentException("Can not bind entity to the bin: " + o);
		// Never null here, because every branch either assigns a writer's fresh ContentValues or
		// throws.
		return result;
	}

	/**
	 * The unchecked warning comes from the final cast to T, which erasure cannot check at runtime.
	 * The caller must position the cursor before the call. Long, String and Integer requests read
	 * column 0 as a single scalar; for example, fromCursor(c, Long.class) on a one-column row
	 * returns c.getLong(0) boxed.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromCursor(Cursor c, Class<T> clazz) {
		Object result = null;

		// Tested first so that a null cursor returns null instead of reaching any reader that
		// would dereference it.
		if (c == null)
			result = null;
		else if (Category.class == clazz)
			result = readCategory(c);
		else if (Article.class == clazz)
			result = readArticle(c);
		else if (Channel.class == clazz)
			result = readChannel(c);
		else if (TextContent.Section.TextChunk.class == clazz)
			result = readTextChunk(c);
		else if (TextContent.class == clazz)
			result = readChapterText(c);
		else if (TextContent.Section.class == clazz)
			result = readSection(c);
		else if (TextContent.Section.TextChunk.TextItem.class == clazz)
			result = readChunkItem(c);
		else if (ReaderDictionary.class == clazz)
			result = readDictionary(c);
		else if (ReaderDictionary.TextItemWordInfo.class == clazz)
			result = readTextItem(c);
		else if (WordDetails.class == clazz)
			result = readTranslation(c);
		else if (TranslationStatus.class == clazz)
			result = readStatus(c);
		else if (Product.class == clazz)
			result = readProduct(c);
		else if (ProductImage.class == clazz)
			result = readProductImage(c);
		else if (Banner.class == clazz)
			result = readBanner(c);
		else if (StatisticsRequest.Items.class.equals(clazz))
			result = readStatisticsItems(c);
		else if (Long.class.isAssignableFrom(clazz))
			result = c.getLong(0);
		else if (String.class.isAssignableFrom(clazz))
			result = c.getString(0);
		else if (Integer.class.isAssignableFrom(clazz))
			result = c.getInt(0);
		else if (Copyright.class == clazz)
			result = readCopyright(c);
		else if (ExerciseReqInfo.class.equals(clazz))
			result = readExerciseReq(c);
		else if (User.class.equals(clazz))
			result = readUser(c);
		else {
			// Reached for any class with no reader, including entity types that have a writer but
			// no reader, such as Article and Channel.
			throw new IllegalArgumentException("Can not unbind entity : " + clazz + " to the bean.");
		}

		return (T) result;
	}

	/**
	 * Column 0 is skipped. Columns 1 to 5 fill name, password, dictionary id, email and
	 * new-account password, in that order.
	 */
	private static User readUser(Cursor c) {
		User user = new User();

		user.setName(c.getString(1));
		user.setPassword(c.getString(2));
		user.setDictionaryId(c.getString(3));
		user.setEmail(c.getString(4));
		user.setNewAccountPassword(c.getString(5));
		
		return user;
	}
	
	/**
	 * Binding methods.
	 */

	// Category <--> ContentValues

	private static ContentValues categoryValues(Category anEntity) {
		// Writes _id, name and icon_name. readCategory expects them back at positions 0, 1 and 2.
		ContentValues cv = new ContentValues();

		cv.put("_id", anEntity.getId());
		cv.put("name", anEntity.getName());
		String iconName = anEntity.getIconUrl();

		cv.put("icon_name", iconName);

		return cv;
	}

	private static Category readCategory(Cursor c) {
		Category result = new Category();

		result.setId(c.getLong(0));
		result.setName(c.getString(1));
		result.setIconUrl(c.getString(2));

		return result;
	}

	private static ContentValues bannerValues(Banner anEntity) {
		ContentValues cv = new ContentValues();

		cv.put("_id", anEntity.getId());
		cv.put("app_id", anEntity.getApplicationid());
		cv.put("url", anEntity.getPurchaseurl());
		cv.put("image_ref", anEntity.getImageRef());

		return cv;
	}

	/**
	 * Column 3, the image reference, is read as a long to match the numeric image_ref written by
	 * bannerValues.
	 */
	private static Banner readBanner(Cursor c) {
		Banner result = new Banner();

		result.setId(c.getLong(0));
		result.setApplicationid(c.getString(1));
		result.setPurchaseurl(c.getString(2));
		result.setImageRef(c.getLong(3));

		return result;
	}

	// Product <--> ContentValues

	private static ContentValues productValues(Product anEntity) {
		// Writes nineteen named columns. readProduct reads positions 0 to 18 in the same order as
		// these puts, so adding or moving a column here needs the same change in the reader and in
		// the query.
		ContentValues cv = new ContentValues();

		cv.put("_id", anEntity.getId());
		cv.put("app_id", anEntity.getApplicationid());
		cv.put("title", anEntity.getTitle());
		cv.put("type", anEntity.getType());
		cv.put("author", anEntity.getAuthor());
		cv.put("difficulty", anEntity.getDifficulty());
		cv.put("category", anEntity.getCategory());
		cv.put("length", anEntity.getLength());
		cv.put("pages", anEntity.getPages());
		cv.put("desc_short", anEntity.getShortdescription());
		cv.put("desc_full", anEntity.getFulldescription());
		cv.put("price", anEntity.getPrice());
		cv.put("currency", anEntity.getCurrency());
		cv.put("url", anEntity.getPurchaseurl());
		cv.put("publisher", anEntity.getPublisher());
		cv.put("year", anEntity.getYear());
		cv.put("edition", anEntity.getEdition());
		cv.put("retold_by", anEntity.getRetoldBy());
		cv.put("icon_ref", anEntity.getIconRef());

		return cv;
	}

	/**
	 * Price, year, length and pages come back as strings, and only the id and icon reference are
	 * read as longs.
	 */
	private static Product readProduct(Cursor c) {
		Product result = new Product();

		result.setId(c.getLong(0));
		result.setApplicationid(c.getString(1));
		result.setTitle(c.getString(2));
		result.setType(c.getString(3));
		result.setAuthor(c.getString(4));
		result.setDifficulty(c.getString(5));
		result.setCategory(c.getString(6));
		result.setLength(c.getString(7));
		result.setPages(c.getString(8));
		result.setShortdescription(c.getString(9));
		result.setFulldescription(c.getString(10));
		result.setPrice(c.getString(11));
		result.setCurrency(c.getString(12));
		result.setPurchaseurl(c.getString(13));
		result.setPublisher(c.getString(14));
		result.setYear(c.getString(15));
		result.setEdition(c.getString(16));
		result.setRetoldBy(c.getString(17));
		result.setIconRef(c.getLong(18));

		return result;
	}

	/**
	 * _id is put only when the entity has one, so an image without an id leaves that column out of
	 * the values entirely. The parent id becomes prod_ref.
	 */
	private static ContentValues productImageValues(ProductImage anEntity, Long parent) {
		ContentValues cv = new ContentValues();

		if (anEntity.getId() != null)
			cv.put("_id", anEntity.getId());
		cv.put("prod_ref", parent);
		cv.put("small", anEntity.getSmall());
		cv.put("medium", anEntity.getMedium());
		cv.put("large", anEntity.getLarge());
		cv.put("elarge", anEntity.getExtraLarge());

		return cv;
	}

	private static ProductImage readProductImage(Cursor c) {
		ProductImage result = new ProductImage();

		result.setId(c.getLong(0));
		// skip product ref
		result.setSmall(c.getString(2));
		result.setMedium(c.getString(3));
		result.setLarge(c.getString(4));
		result.setExtraLarge(c.getString(5));

		return result;
	}

	// Article <--> ContentValues

	private static ContentValues articleValues(Article article) {
		// No _id is written for articles, unlike channels. readArticle still expects the id at
		// position 0, followed by name, link, parent, description, timestamp and index.
		ContentValues contentValue = new ContentValues();

		contentValue.put("name", article.getName());
		contentValue.put("link", article.getLink());
		contentValue.put("PARENT", article.getChannelId());
		contentValue.put("desc", article.getDescription());
		contentValue.put("TIMESTAMP", article.getTimestamp());
		contentValue.put("IND", article.getIndex());

		return contentValue;
	}

	// Channel <--> ContentValues

	private static ContentValues channelValues(Channel channel) {
		// Put order does not matter because ContentValues is keyed by name. readChannel, however,
		// expects the icon at position 2 and the parent at 3, which is the order the query must
		// select them in.
		ContentValues contentValue = new ContentValues();

		contentValue.put("_id", channel.getId());
		contentValue.put("name", channel.getName());
		contentValue.put("PARENT", channel.getCategoryId());

		String iconName = channel.getIconUrl();

		contentValue.put("icon_name", iconName);

		return contentValue;
	}

	private static Article readArticle(Cursor cursor) {
		Article article = new Article();

		article.setId(cursor.getLong(0));
		article.setName(cursor.getString(1));
		article.setLink(cursor.getString(2));
		article.setChannelId(cursor.getLong(3));
		article.setDescription(cursor.getString(4));
		article.setTimestamp(cursor.getLong(5));
		article.setIndex(cursor.getLong(6));

		return article;
	}

	private static Channel readChannel(Cursor cursor) {
		Channel channel = new Channel();

		channel.setId(cursor.getLong(0));
		channel.setName(cursor.getString(1));
		channel.setIconUrl(cursor.getString(2));
		channel.setCategoryId(cursor.getLong(3));

		return channel;
	}

	/**
	 * Only the id is stored. Sections link back to it through the chtext_id written by
	 * sectionValues.
	 */
	private static ContentValues chapterTextValues(TextContent aChapterText) {
		ContentValues result = new ContentValues();

		result.put("_id", aChapterText.getId());

		return result;
	}

	private static TextContent readChapterText(Cursor c) {
		TextContent result = new TextContent();

		result.setId(c.getLong(0));

		return result;
	}

	/**
	 * The parent id becomes chtext_id. readSection does not restore it and reads only the id,
	 * positions and times.
	 */
	private static ContentValues sectionValues(TextContent.Section aSection,
			Long aChapterTextId) {

		ContentValues result = new ContentValues();

		result.put("sctn_pos_start", aSection.getPositionStart());
		result.put("sctn_pos_end", aSection.getPositionEnd());
		result.put("sctn_time_start", aSection.getTimeStart());
		result.put("sctn_time_end", aSection.getTimeEnd());
		result.put("chtext_id", aChapterTextId);

		return result;
	}

	private static TextContent.Section readSection(Cursor c) {
		TextContent.Section result = new TextContent.Section();

		result.setId(c.getLong(0));
		result.setPositionStart(c.getInt(1));
		result.setPositionEnd(c.getInt(2));
		result.setTimeStart(c.getInt(3));
		result.setTimeEnd(c.getInt(4));

		return result;
	}

	/**
	 * The parent id becomes cht_id. readTextChunk reads positions as ints and times as longs, from
	 * columns 1 to 5.
	 */
	private static ContentValues textChunkValues(
			TextContent.Section.TextChunk aTextChunk, Long aParentId) {

		ContentValues result = new ContentValues();

		result.put("pos_start", aTextChunk.getPositionStart());
		result.put("pos_end", aTextChunk.getPositionEnd());
		result.put("text", aTextChunk.getText());
		result.put("time_start", aTextChunk.getTimeStart());
		result.put("time_end", aTextChunk.getTimeEnd());
		result.put("cht_id", aParentId);

		return result;
	}

	private static TextContent.Section.TextChunk readTextChunk(Cursor c) {
		TextContent.Section.TextChunk result = new TextContent.Section.TextChunk();

		result.setId(c.getLong(0));
		result.setPositionStart(c.getInt(1));
		result.setPositionEnd(c.getInt(2));
		result.setText(c.getString(3));
		result.setTimeStart(c.getLong(4));
		result.setTimeEnd(c.getLong(5));

		return result;
	}

	/**
	 * Stores the item's own id, its positions, and the parent chunk id as tc_id.
	 */
	private static ContentValues chunkItemValues(
			TextContent.Section.TextChunk.TextItem aItem, Long aParentId) {
		ContentValues result = new ContentValues();

		result.put("_id", aItem.getId());
		result.put("pos_start", aItem.getPositionStart());
		result.put("pos_end", aItem.getPositionEnd());
		
		result.put("tc_id", aParentId);

		return result;
	}

	private static TextContent.Section.TextChunk.TextItem readChunkItem(Cursor c) {
		TextContent.Section.TextChunk.TextItem result = new TextContent.Section.TextChunk.TextItem();

		result.setId(c.getLong(0));
		result.setPositionStart(c.getInt(1));
		result.setPositionEnd(c.getInt(2));

		return result;
	}
	
	/**
	 * The loop keeps the id and name of the first info that has a non-null id. For example, with
	 * infos {id null, name A} and {id 7, name B}, the result is dict_id 7 and dict_name B. If no
	 * info has an id, dict_id is stored as null and dict_name falls back to the first info's name.
	 * With a null or empty list, neither key is put.
	 */
	private static ContentValues dictionaryValues(ReaderDictionary dictionary) {
		ContentValues result = new ContentValues();

		Long dictId = null;
		String dictName = null;
		List<ReaderDictionary.DictionaryInfo> dict = dictionary.getDictionaryInfo(); 
		if (dict != null) {
			// the first info with an id gives the dictionary id and name
			for (ReaderDictionary.DictionaryInfo info : dict) {
				if (info.getId() != null){
					dictId = info.getId().longValue();
					dictName = info.getName();
					break;
				}
			}
		}
			
		result.put("_id", dictionary.getId()); 
		// Guarding on size also keeps dict.get(0) from failing on an empty list.
		if (dict != null && dict.size() > 0){
			ReaderDictionary.DictionaryInfo dInfo = dict.get(0);
			result.put("dict_id", dictId);
			result.put("dict_name", dictId != null ? dictName : dInfo.getName());
		}
		result.put("audio_base_url", dictionary.getBaseAudioURL());

		return result;
	}
	/**
	 * Rebuilds at most one info, from columns 1 and 2, even if several were written. The info list
	 * is set only when the name in column 2 is non-null; otherwise it is null.
	 */
	private static ReaderDictionary readDictionary(Cursor c) {
		ReaderDictionary result = new ReaderDictionary();

		result.setId(c.getLong(0));
		
		if(c.getString(2) != null){
		ReaderDictionary.DictionaryInfo dInfo = new ReaderDictionary.DictionaryInfo();
		dInfo.setId(c.getInt(1));
		dInfo.setName(c.getString(2));
		List<ReaderDictionary.DictionaryInfo> infos = new ArrayList<ReaderDictionary.DictionaryInfo>();
		infos.add(dInfo);
		result.setDictionaryInfo(infos);
		} else {
			result.setDictionaryInfo(null);
		}
		result.setBaseAudioURL(c.getString(3));

		return result;
	}

	/**
	 * Only the text item id and the parent id, as rd_id, are stored.
	 */
	private static ContentValues textItemValues(ReaderDictionary.TextItemWordInfo wordInfo, Long parentId) {
		ContentValues result = new ContentValues();

		result.put("item_id", wordInfo.getTextItemId());
		result.put("rd_id", parentId);

		return result;
	}

	/**
	 * Column 0 is the row's own id and column 1 is the text item id.
	 */
	private static ReaderDictionary.TextItemWordInfo readTextItem(Cursor c) {
		ReaderDictionary.TextItemWordInfo result = new ReaderDictionary.TextItemWordInfo();

		result.set_id(c.getInt(0));
		result.setTextItemId(c.getInt(1));

		return result;
	}

	/**
	 * The translation id is written to both _id and tr_id. The example is passed through
	 * ExampleFormatter.format and stored as text, which is why readTranslation restores it with
	 * setExampleStr.
	 */
	private static ContentValues translationValues(WordDetails word) {
		ContentValues result = new ContentValues();

		result.put("_id", word.getTranslationId());
		result.put("b_form", word.getBaseform());
		result.put("definition", word.getDefinition());
		result.put("dic_id", word.getDictionaryId());
		result.put("example", ExampleFormatter.format(word.getExample()));
		result.put("inflection", word.getInflection());
		result.put("lexeme_id", word.getLexemeId());
		result.put("partfspeech", word.getPartfspeech());
		result.put("translation", word.getTranslation());
		result.put("tr_def", word.getTranslationdefinition());
		result.put("tr_ex", word.getTranslationexample());
		result.put("tr_mean", word.getTranslationmeaning());
		result.put("tr_id", word.getTranslationId());
		result.put("audio_file", word.getAudioFile());
		return result;
	}

	/**
	 * The translation id is copied from the row id in column 0 instead of being read from its own
	 * column.
	 */
	private static WordDetails readTranslation(Cursor c) {
		WordDetails result = new WordDetails();

		result.setId(c.getLong(0));
		result.setBaseform(c.getString(1));
		result.setDefinition(c.getString(2));
		result.setDictionaryId(c.getInt(3));
		result.setExampleStr(c.getString(4));
		result.setInflection(c.getString(5));
		result.setLexemeId(c.getLong(6));
		result.setPartfspeech(c.getString(7));
		result.setTranslation(c.getString(8));
		result.setTranslationdefinition(c.getString(9));
		result.setTranslationexample(c.getString(10));
		result.setTranslationmeaning(c.getString(11));
		// column 12 is not read
		result.setTranslationId(result.getId());
		result.setAudioFile(c.getString(13));
		return result;
	}

	/**
	 * Status fields are written only when the status info is non-null. st and st_new get the same
	 * value. st_c_value is capped at 3, so a cValue of 5 is stored as 3 and a cValue of 2 stays 2.
	 * The parentId argument is not written.
	 */
	private static ContentValues statusValues(TranslationStatus translationStatus, Long parentId) {
		ContentValues result = new ContentValues();

		result.put("server_id", translationStatus.getId());
		if (translationStatus.getStatus() != null) {
			result.put("st", translationStatus.getStatus().getStatus());
			result.put("st_new", translationStatus.getStatus().getStatus());
			result.put("st_view_count", translationStatus.getStatus().getViewCount());
			result.put("st_c_value", Math.min(translationStatus
					.getStatus().getcValue(), 3));
		}
		result.put("type", translationStatus.getType());
		result.put("lex_id", translationStatus.getTranslationId());
		result.put("timestamp", translationStatus.getTimestamp());

		return result;
	}

	/**
	 * Column 1 is skipped, and columns 8 and 9 are not read. The timestamp comes from column 10.
	 */
	private static TranslationStatus readStatus(Cursor c) {
		TranslationStatus result = new TranslationStatus();

		result.setId(c.getLong(0));
		TranslationStatus.StatusInfo status = new TranslationStatus.StatusInfo();
		status.setStatus(c.getInt(2));
		status.setViewCount(c.getInt(3));
		status.setcValue(c.getInt(4));
		result.setStatus(status);
		result.setType(c.getString(5));
		result.setTranslationId(c.getLong(6));
		result.setTimestamp(c.getLong(10));

		// column 7 replaces the status read from column 2
		status.setStatus(c.getInt(7));

		return result;
	}

    private static ContentValues copyrightValues(Copyright entity) {
        ContentValues result = new ContentValues();

        result.put("_id", entity.getId());
        result.put("copyright_info", entity.getCopyright());

        return result;
    }

    private static Copyright readCopyright(Cursor c) {
		Copyright result = new Copyright();

		result.setId(c.getLong(0));
		result.setCopyright(c.getString(1));

		return result;
	}

	/**
	 * The translation comes from column 0 and the timestamp from column 1, both as longs.
	 */
	private static ExerciseReqInfo readExerciseReq(Cursor c) {
		ExerciseReqInfo result = new ExerciseReqInfo();

		result.setTranslation(c.getLong(0));
		result.setTimestamp(c.getLong(1));

		return result;
	}

	/**
	 * Builds one statistics item from columns 0 to 4: timestamp, status, a comparison value, tc
	 * and view count.
	 */
	private static StatisticsRequest.Items readStatisticsItems(Cursor c) {
		StatisticsRequest.Items item = new StatisticsRequest.Items();

		item.setTs(c.getLong(0));
		Integer status = c.getInt(1);
		item.setStatus(status);
		// True only when the status is lower than column 2. For example, status 1 against 3 gives
		// true, and 3 against 3 gives false.
		item.setNegative_factor(status < c.getInt(2));
		item.setTc(c.getInt(3));
		item.setViewcnt(c.getInt(4));
		return item;
	}
}
