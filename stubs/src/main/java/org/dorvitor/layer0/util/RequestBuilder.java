// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a request from its XML form: <request><identifier/><verb/><argument name=""/>
 * <representation/></request>. An argument whose text names one of the given Arguments is passed
 * by value; others by reference.
 */
public class RequestBuilder
{
	public static class Arguments
	{
		private final Map<String, Object> mValues = new HashMap<String, Object>();

		public void addArgumentByValue(String aName, Object aValue)
		{
			mValues.put(aName, aValue);
		}
	}

	private final Element mRequest;

	public RequestBuilder(Document aRequest, Logger aLogger)
	{
		mRequest = aRequest.getDocumentElement();
	}

	public INKFRequest buildRequest(INKFRequestContext aContext, Arguments aArguments, ClassLoader aLoader) throws Exception
	{
		INKFRequest req = null;
		for (Node n = mRequest.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && ((Element)n).getTagName().equals("identifier"))
			{
				req = aContext.createRequest(n.getTextContent().trim());
			}
		}
		for (Node n = mRequest.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element))
			{
				continue;
			}
			Element e = (Element)n;
			String text = e.getTextContent().trim();
			switch (e.getTagName())
			{
			case "argument":
				if (aArguments != null && aArguments.mValues.containsKey(text))
				{
					req.addArgumentByValue(e.getAttribute("name"), aArguments.mValues.get(text));
				}
				else
				{
					req.addArgument(e.getAttribute("name"), text);
				}
				break;
			case "verb":
				req.setVerb(text.equals("SINK") ? INKFRequest.VERB_SINK : INKFRequest.VERB_SOURCE);
				break;
			case "representation":
				req.setRepresentationClass(Class.forName(text, true, aLoader != null ? aLoader : getClass().getClassLoader()));
				break;
			default:
			}
		}
		return req;
	}
}
