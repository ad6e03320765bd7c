// Stand-in for the host kernel: the system module's HTML to DOM service, on TagSoup.
package org.dorvitor.ext.system;

import java.io.StringReader;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;

import org.ccil.cowan.tagsoup.Parser;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** active:tagSoup: the HTML text in operand, parsed by TagSoup into a DOM document (XHTML namespace) */
public class TagSoupAccessor extends StandardAccessorImpl
{
	public TagSoupAccessor()
	{
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		String html = (String)aContext.source("arg:operand", String.class);
		aContext.createResponseFrom(parse(html));
	}

	public static Document parse(String aHtml) throws Exception
	{
		Parser parser = new Parser();
		DOMResult result = new DOMResult();
		TransformerFactory.newInstance().newTransformer().transform(new SAXSource(parser, new InputSource(new StringReader(aHtml))), result);
		return (Document)result.getNode();
	}
}
