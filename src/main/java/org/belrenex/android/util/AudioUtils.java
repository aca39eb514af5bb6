/*
 * Gives the audio file of a WordDetails, or null when the details are null or the file value is
 * null, empty or only whitespace.
 */
package org.belrenex.android.util;

import org.belrenex.android.model.WordDetails;

/**
 * Helper class to retrieve the audio file url.
 */
public class AudioUtils
{

	public static String getAudioFileUrl(WordDetails wordDetails)
	{
		Logger.debug("AudioHelper.getAudioFileUrl() begin");
		String audioFile = null;
		if (wordDetails == null)
		{
			Logger.debug("AudioHelper.getAudioFileUrl() worddetail is null");
		}
		else
		{
			audioFile = wordDetails.getAudioFile();
			// Only the emptiness check trims; a non-blank value is returned untrimmed.
			if (audioFile == null || audioFile.trim().length() == 0)
			{
				Logger.debug("AudioHelper.getAudioFileUrl() audioFule is empty");
				audioFile = null;
			}
			else
			{
				Logger.debug("ReaderTranslateControll.getAudioFileUrl() audioFile=" + audioFile);
			}
		}
		return audioFile;
	}
}
