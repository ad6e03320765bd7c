// Stand-in for the host kernel: the system module's wiki text to XHTML service.
package org.dorvitor.ext.system;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/** active:wikiParser/XHTML: "== heading ==", paragraphs, [[name]], [[name|text]], '''bold''' and ''italic'' */
public class WikiParserAccessor extends StandardAccessorImpl
{
	private static final Pattern HEADING = Pattern.compile("(={1,6})\\s*(.*?)\\s*\\1\\s*");
	private static final Pattern LINK = Pattern.compile("\\[\\[([^\\]|]+)(?:\\|([^\\]]*))?\\]\\]");

	public WikiParserAccessor()
	{
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		aContext.createResponseFrom(toXHTML((String)aContext.source("arg:operand", String.class))).setMimeType("text/html");
	}

	/** the wiki text as one well-formed div */
	public static String toXHTML(String aText)
	{
		StringBuilder out = new StringBuilder("<div class=\"wiki\">");
		boolean open = false;
		for (String line : (aText == null ? "" : aText).split("\r?\n|\r"))
		{
			Matcher h = HEADING.matcher(line);
			if (!line.isBlank() && !h.matches())
			{
				out.append(open ? "\n" : "<p>").append(inline(line.trim()));
				open = true;
				continue;
			}
			if (open)
			{
				out.append("</p>");
			}
			open = false;
			if (!line.isBlank())
			{
				int level = h.group(1).length();
				out.append("<h" + level + ">").append(inline(h.group(2))).append("</h" + level + ">");
			}
		}
		return out.append(open ? "</p></div>" : "</div>").toString();
	}

	/** escapes the text, then makes links, bold and italic */
	private static String inline(String aText)
	{
		String s = LINK.matcher(escape(aText)).replaceAll(m -> Matcher.quoteReplacement("<a href=\"./wiki/" + m.group(1).trim() + "\">" + (m.group(2) == null || m.group(2).isBlank() ? m.group(1) : m.group(2)).trim() + "</a>"));
		return s.replaceAll("'''(.+?)'''", "<b>$1</b>").replaceAll("''(.+?)''", "<i>$1</i>");
	}

	public static String escape(String aText)
	{
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
