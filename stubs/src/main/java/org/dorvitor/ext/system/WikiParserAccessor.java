// Stand-in for the host kernel: the system module's wiki text to XHTML service.
package org.dorvitor.ext.system;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * active:wikiParser/XHTML: operand is wiki text, the reply one XHTML div. The subset: "= h1 =" to
 * "====== h6 ======", paragraphs split by blank lines, "* " and "# " list lines, "----", lines
 * starting with a space as pre, [[name]] and [[name|text]] (to ./wiki/name), [http://url text],
 * '''bold''' and ''italic''. Argument base is accepted; wiki links stay relative.
 */
public class WikiParserAccessor extends StandardAccessorImpl
{
	private static final Pattern HEADING = Pattern.compile("^(={1,6})\\s*(.*?)\\s*\\1\\s*$");
	private static final Pattern WIKI_LINK = Pattern.compile("\\[\\[([^\\]|]+?)\\s*(?:\\|([^\\]]*))?\\]\\]");
	private static final Pattern URL_LINK = Pattern.compile("\\[((?:https?|ftp|mailto):[^\\s\\]]+)(?:\\s+([^\\]]*))?\\]");
	private static final Pattern BOLD = Pattern.compile("'''(.+?)'''");
	private static final Pattern ITALIC = Pattern.compile("''(.+?)''");

	public WikiParserAccessor()
	{
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		String text = (String)aContext.source("arg:operand", String.class);
		aContext.createResponseFrom(toXHTML(text)).setMimeType("text/html");
	}

	/** the wiki text as one well-formed div */
	public static String toXHTML(String aText)
	{
		StringBuilder out = new StringBuilder("<div class=\"wiki\">");
		String open = null;
		for (String line : (aText == null ? "" : aText).replace("\r\n", "\n").replace('\r', '\n').split("\n"))
		{
			Matcher h = HEADING.matcher(line);
			String block;
			String content;
			if (line.trim().isEmpty())
			{
				open = close(out, open);
				continue;
			}
			else if (h.matches())
			{
				open = close(out, open);
				int level = h.group(1).length();
				out.append("<h").append(level).append('>').append(inline(h.group(2))).append("</h").append(level).append('>');
				continue;
			}
			else if (line.trim().matches("-{4,}"))
			{
				open = close(out, open);
				out.append("<hr/>");
				continue;
			}
			else if (line.startsWith("*") || line.startsWith("#"))
			{
				block = line.startsWith("*") ? "ul" : "ol";
				content = "<li>" + inline(line.replaceFirst("^[*#]+\\s*", "")) + "</li>";
			}
			else if (line.startsWith(" "))
			{
				block = "pre";
				content = escape(line.substring(1)) + "\n";
			}
			else
			{
				block = "p";
				content = inline(line.trim());
			}
			if (!block.equals(open))
			{
				close(out, open);
				out.append('<').append(block).append('>');
				open = block;
			}
			else if (block.equals("p"))
			{
				out.append('\n');
			}
			out.append(content);
		}
		close(out, open);
		return out.append("</div>").toString();
	}

	private static String close(StringBuilder aOut, String aOpen)
	{
		if (aOpen != null)
		{
			aOut.append("</").append(aOpen).append('>');
		}
		return null;
	}

	/** escapes the text, then makes links, bold and italic */
	private static String inline(String aText)
	{
		String s = escape(aText);
		Matcher m = WIKI_LINK.matcher(s);
		StringBuffer b = new StringBuffer();
		while (m.find())
		{
			String name = m.group(1).trim();
			String label = m.group(2) == null || m.group(2).trim().isEmpty() ? name : m.group(2).trim();
			m.appendReplacement(b, Matcher.quoteReplacement("<a href=\"./wiki/" + name + "\">" + label + "</a>"));
		}
		m.appendTail(b);
		m = URL_LINK.matcher(b.toString());
		b = new StringBuffer();
		while (m.find())
		{
			String label = m.group(2) == null || m.group(2).trim().isEmpty() ? m.group(1) : m.group(2).trim();
			m.appendReplacement(b, Matcher.quoteReplacement("<a href=\"" + m.group(1) + "\">" + label + "</a>"));
		}
		m.appendTail(b);
		s = BOLD.matcher(b.toString()).replaceAll("<b>$1</b>");
		return ITALIC.matcher(s).replaceAll("<i>$1</i>");
	}

	public static String escape(String aText)
	{
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
