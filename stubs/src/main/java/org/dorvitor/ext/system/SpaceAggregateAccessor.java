// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.ext.system;

import java.io.InputStream;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.container.impl.Module;
import org.dorvitor.container.impl.Space;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.xml.util.XMLUtils;

/** /spaces/space with id, version and the content of the resource uri, for each space that holds it */
public class SpaceAggregateAccessor extends StandardAccessorImpl
{
	public SpaceAggregateAccessor()
	{
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		String path = aContext.getThisRequest().getArgumentValue("uri").substring("res:/".length());
		HDSBuilder b = new HDSBuilder();
		b.pushNode("spaces");
		for (Module m : ((Kernel)aContext.getKernelContext().getKernel()).getModules())
		{
			// a module's spaces share its class loader, so its public spaces answer for it
			if (m.getPublicSpaces().length == 0)
			{
				continue;
			}
			Space s = (Space)m.getPublicSpaces()[0];
			for (java.net.URL url : java.util.Collections.list(m.mLoader.getResources(path)))
			{
				if (isOwn(m, url))
				{
					try (InputStream in = url.openStream())
					{
						IHDSNode content = HDSFactory.fromDOM(XMLUtils.parse(new java.io.InputStreamReader(in, "UTF-8")));
						b.pushNode("space");
						b.addNode("id", s.mId);
						b.addNode("version", m.mVersion);
						b.importChildren(content);
						b.popNode();
					}
				}
			}
		}
		aContext.createResponseFrom(b.getRoot());
	}

	/** the resource lies beside the module's own definition */
	private static boolean isOwn(Module aModule, java.net.URL aUrl)
	{
		String src = aModule.mSource.toString();
		return aUrl.toString().startsWith(src.substring(0, src.lastIndexOf('/') + 1));
	}
}
