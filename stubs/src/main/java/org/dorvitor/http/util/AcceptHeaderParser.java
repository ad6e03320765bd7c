// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.http.util;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

public class AcceptHeaderParser
{
	/** /headers/Accept/entry with value (the media range) and q, one per range */
	public static IHDSNode getAcceptHeaderState(HttpServletRequest aRequest)
	{
		HDSBuilder b = new HDSBuilder();
		b.pushNode("headers");
		b.pushNode("Accept");
		for (String header : Collections.list(aRequest.getHeaders("Accept")))
		{
			for (String range : header.split(","))
			{
				String[] parts = range.trim().split(";");
				if (parts[0].isEmpty())
				{
					continue;
				}
				String q = "1";
				for (int i = 1; i < parts.length; i++)
				{
					if (parts[i].trim().startsWith("q="))
					{
						q = parts[i].trim().substring(2);
					}
				}
				b.pushNode("entry");
				b.addNode("value", parts[0].trim());
				b.addNode("q", q);
				b.popNode();
			}
		}
		return b.getRoot();
	}
}
