// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.ext.system;

import org.dorvitor.container.impl.DeployedModules;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.ext.system.representation.impl.ProtoMap;
import org.dorvitor.ext.system.representation.impl.RepresentationReferences;
import org.dorvitor.ext.system.representation.impl.SpaceGraph;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/** the explorer's views of what is deployed now, chosen by the "type" argument */
public class ModuleListAccessor extends StandardAccessorImpl
{
	public ModuleListAccessor()
	{
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		DeployedModules deployed = new DeployedModules(((Kernel)aContext.getKernelContext().getKernel()).getModules());
		String type = aContext.getThisRequest().getArgumentValue("type");
		Object result = deployed;
		switch (type)
		{
		case "Doc":
			result = deployed.getHierarchy();
			break;
		case "ProtoMap":
			result = new ProtoMap(deployed);
			break;
		case "RepMap":
			result = new RepresentationReferences(deployed);
			break;
		case "SpaceGraph":
			result = new SpaceGraph(deployed);
			break;
		default:
		}
		aContext.createResponseFrom(result);
	}
}
