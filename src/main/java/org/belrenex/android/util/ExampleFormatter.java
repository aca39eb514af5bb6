package org.belrenex.android.util;

import java.util.List;

/**
 * Joins the examples of a word into one stored text.
 */
public class ExampleFormatter
{
	public static String format(List<String> examples)
	{
		StringBuilder result = new StringBuilder();
		if (examples != null)
		{
			for (String example : examples)
			{
				if (result.length() > 0)
				{
					result.append("<br/>");
				}
				result.append(example);
			}
		}
		return result.toString();
	}
}
