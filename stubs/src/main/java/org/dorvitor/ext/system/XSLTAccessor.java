// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.ext.system;

import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;

/**
 * active:xslt on the JDK: operator is the stylesheet, operand the input, and every other argument
 * a parameter: a string, or a document that the stylesheet reads as document($name). As
 * active:xrl2 it hands its template back unchanged.
 */
public class XSLTAccessor extends StandardAccessorImpl
{
	public XSLTAccessor()
	{
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		if ("xrl2".equals(aContext.getThisRequest().getArgumentValue("type")))
		{
			aContext.createResponseFrom(aContext.source("arg:template"));
			return;
		}
		Document operator = (Document)aContext.source("arg:operator", Document.class);
		Document operand = (Document)aContext.source("arg:operand", Document.class);
		Transformer t = TransformerFactory.newInstance().newTransformer(new DOMSource(operator));
		Map<String, Object> documents = new java.util.HashMap<String, Object>();
		t.setURIResolver((href, base) -> href.startsWith("arg:") ? new DOMSource((org.w3c.dom.Node)documents.get(href.substring(4))) : null);
		for (Map.Entry<String, Object> arg : ((NKFRequestImpl)aContext.getThisRequest()).getArguments().entrySet())
		{
			String name = arg.getKey();
			if (name.equals("operator") || name.equals("operand"))
			{
				continue;
			}
			Object value = aContext.source("arg:" + name);
			if (value instanceof String && ((String)value).trim().startsWith("<"))
			{
				// markup given as text, such as rendered documentation, goes in as a document
				try
				{
					value = aContext.transrept(value, Document.class);
				}
				catch (Exception e)
				{
					// not well-formed: it stays text
				}
			}
			if (!(value instanceof String))
			{
				documents.put(name, aContext.transrept(value, Document.class));
				value = "arg:" + name;
			}
			t.setParameter(name, value);
		}
		DOMResult result = new DOMResult();
		t.transform(new DOMSource(operand), result);
		aContext.createResponseFrom(result.getNode()).setMimeType("text/html");
	}
}
