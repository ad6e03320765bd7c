// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public class Utils
{
	public static String throwableToString(Throwable aThrowable)
	{
		StringWriter w = new StringWriter();
		aThrowable.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	/** rows of at most aMaxRowLength characters, each broken just after one of aBreakChars where one falls in the row */
	public static List<String> splitIntoRows(String aText, int aMaxRowLength, String aBreakChars)
	{
		if (aMaxRowLength < 1)
		{
			throw new IllegalArgumentException("aMaxRowLength must be at least 1");
		}
		List<String> rows = new ArrayList<>();
		String rest = aText == null ? "" : aText;
		while (rest.length() > aMaxRowLength)
		{
			int cut = aMaxRowLength;
			for (int i = aMaxRowLength - 1; i >= 0; i--)
			{
				if (aBreakChars.indexOf(rest.charAt(i)) >= 0)
				{
					cut = i + 1;
					break;
				}
			}
			rows.add(rest.substring(0, cut));
			rest = rest.substring(cut);
		}
		rows.add(rest);
		return rows;
	}

	/** bytes of a string of hex digit pairs, e.g. "0834C3" */
	public static byte[] fromHexString(String aHex)
	{
		return HexFormat.of().parseHex(aHex);
	}
}
