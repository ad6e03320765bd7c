// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.ext.system.representation.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.container.impl.DeployedModules;
import org.dorvitor.container.impl.Module;
import org.dorvitor.container.impl.Physical;
import org.dorvitor.container.impl.Prototype;
import org.dorvitor.container.impl.Space;

/** prototypes and the endpoints made from them */
public class ProtoMap
{
	private final DeployedModules mDeployed;

	public ProtoMap(DeployedModules aDeployed)
	{
		mDeployed = aDeployed;
	}

	/** the hash of the prototype implemented by the class, or null */
	public String getPrototypeHashFor(Class<?> aImplementation)
	{
		for (Module m : mDeployed.getModules())
		{
			for (Space s : m.mSpaces)
			{
				for (Prototype p : s.mPrototypes)
				{
					if (p.mClass == aImplementation)
					{
						return s.mHash + "/" + p.mId;
					}
				}
			}
		}
		return null;
	}

	/** the hashes of the physical endpoints of the prototype's class, module by module */
	public String[] getEndpointInstancesOf(String aPrototypeHash)
	{
		Prototype proto = (Prototype)mDeployed.componentForHash(aPrototypeHash);
		List<String> result = new ArrayList<String>();
		for (Module m : mDeployed.getModules())
		{
			for (Space s : m.mSpaces)
			{
				for (Physical p : s.mPhysicals)
				{
					if (proto != null && p.mEndpoint.getClass() == proto.mClass)
					{
						result.add(s.mHash + "/" + p.mId);
					}
				}
			}
		}
		return result.toArray(new String[0]);
	}
}
