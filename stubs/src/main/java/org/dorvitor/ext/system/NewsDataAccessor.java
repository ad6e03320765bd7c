// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.ext.system;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/** the Atom feed at the location the setting dorvitor.news names (a URL or file); by default news.xml here */
public class NewsDataAccessor extends StandardAccessorImpl
{
	public NewsDataAccessor()
	{
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		String location = System.getProperty("dorvitor.news");
		URL url = location == null ? getClass().getResource("/news.xml")
			: location.contains(":/") ? new URL(location) : new java.io.File(location).toURI().toURL();
		try (InputStream in = url.openStream())
		{
			INKFResponse resp = aContext.createResponseFrom(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			resp.setMimeType("application/atom+xml");
			resp.setExpiry(INKFResponse.EXPIRY_ABSOLUTE, System.currentTimeMillis() + 60000);
		}
	}
}
