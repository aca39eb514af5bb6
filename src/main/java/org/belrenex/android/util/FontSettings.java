/*
 * Stores the chosen font size in default shared preferences and turns WordDetails into
 * Html-formatted Spanned text. Sizes are saved as point values taken from FONT_SIZES by index and
 * mapped back to radio button ids by value. The format methods share helpers that stand in
 * defaults for a null WordDetails and add optional sections only when they have text.
 */
package org.belrenex.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;

import java.util.List;

import org.belrenex.android.model.WordDetails;
import org.belrenex.android.rss.R;

/**
 * Font size preferences and formatting of word details.
 */
public class FontSettings
{
	/**
	 * Selectable font sizes.
	 */
	private static final int[] FONT_SIZES = new int[] { 9, 12, 16 };
	
	/**
	 * Falls back to the middle entry, 12, when nothing has been saved.
	 */
	public static int getFontSize(Context context)
	{	
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("prefFontSize", FONT_SIZES[1]);
	}
	
	/**
	 * Returns the radio button id for the current font setting.
	 */
	public static int getFontSizeRadioId(Context context)
	{
		int result = 0;
		switch (getFontSize(context))
		{
			case 9:
				result = R.id.rbFontSmall;
				break;
			case 16:
				result = R.id.rbFontLarge;
				break;
			// Any stored value other than 9 or 16, including the default 12, selects the medium
			// button.
			default:
				result = R.id.rbFontMedium;
		}
		return result;
	}

	public static void setFontSize(Context context, int aFontSize)
	{
		// aFontSize is an index into FONT_SIZES.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		Logger.debug("Updating font size: " + aFontSize);
		// aFontSize must be 0, 1 or 2, or the array lookup throws; for example, 2 stores 16, which
		// getFontSizeRadioId maps to rbFontLarge.
		editor.putInt("prefFontSize", FONT_SIZES[aFontSize]);
		editor.commit();
	}
	
	public static Spanned formatHeadline(WordDetails wordDetails, int wordNumber)
	{
		String partOfSpeech = partOfSpeechOf(wordDetails);
		String translation = translationOf(wordDetails);
		// A null wordDetails gives an empty bold baseform followed by the default "noun" and
		// "Could not parse response".
		return Html.fromHtml("<b>" + (wordDetails == null ? "" : wordDetails.getBaseform()) + "</b> <i>" + partOfSpeech + "</i><br/><b>"
		        + wordNumber + ".</b> " + translation);
	}

	public static Spanned formatFullDetails(String origWord, WordDetails wordDetails)
	{
		String partOfSpeech = partOfSpeechOf(wordDetails);
		String translation = translationOf(wordDetails);
		// Without details, only the original word, the default part of speech and the fallback
		// translation are shown; no sections are added.
		if (wordDetails == null)
			return Html.fromHtml("<b>" + origWord + "</b> <i>" + partOfSpeech + "</i><br/>" + translation);
		String originalTranslation = "";
		List<String> list = wordDetails.getExample();
		if (list != null)
		{
			int i = 0;
			// Each example gets two line breaks before it; for example, ["a", "b"] gives
			// "<br/><br/>a<br/><br/>b".
			while (i < list.size())
			{
				originalTranslation += "<br/><br/>";

				originalTranslation += list.get(i++);
			}
		}
		// The order of the output is header, translation, definition, translated definition,
		// examples, then the example string in italics.
		return Html.fromHtml("<b>" + origWord + "</b> <i>" + partOfSpeech + "</i><br/>" + translation
		        + blockSection(wordDetails.getDefinition()) + blockSection(wordDetails.getTranslationdefinition())
		        + originalTranslation
		        + "<i>"
		        + blockSection(wordDetails.getExampleStr()) + "</i>");
	}

	/**
	 * Like formatFullDetails, but headed by the baseform and a bold word number; null details fall
	 * back to the plain headline.
	 */
	public static Spanned formatDetailsWithDefinitions(WordDetails wordDetails, int wordNumber)
	{
		if (wordDetails == null)
			return formatHeadline(null, wordNumber);
		String partOfSpeech = partOfSpeechOf(wordDetails);
		String translation = translationOf(wordDetails);
		String originalTranslation = "";
		List<String> list = wordDetails.getExample();
		if (list != null)
		{
			int i = 0;
			while (i < list.size())
			{
				originalTranslation += "<br/><br/>";

				originalTranslation += list.get(i++);
			}
		}
		return Html.fromHtml("<b>" + wordDetails.getBaseform() + "</b> <i>" + partOfSpeech + "</i><br/><b>"
		        + wordNumber + ".</b> " + translation + blockSection(wordDetails.getDefinition())
		        + blockSection(wordDetails.getTranslationdefinition()) + originalTranslation +
		        "<i>" + blockSection(wordDetails.getExampleStr()) + "</i>");
	}

	
	private static String blockSection(String aValue)
	{
		String result = "";
		// Null or empty values add nothing, so missing sections leave no stray line breaks.
		if (aValue != null && aValue.length() > 0)
		{
			result = result + "<br/><br/>" + aValue;
		}
		return result;
	}

	
	/**
	 * Get either part of speech or default.
	 */
	private static String partOfSpeechOf(WordDetails wordDetails)
	{
		if (wordDetails == null)
		{
			return "noun";
		}
		String partOfSpeech = wordDetails.getPartfspeech();
		// The part of speech is lowercased; null details or a null value give "noun".
		return partOfSpeech != null ? partOfSpeech.toLowerCase() : "noun";
	}
	
	private static String translationOf(WordDetails wordDetails)
	{
		return wordDetails == null ? "Could not parse response" : wordDetails.getTranslation();
	}


}
