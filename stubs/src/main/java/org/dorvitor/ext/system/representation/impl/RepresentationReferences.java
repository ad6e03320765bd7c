// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.ext.system.representation.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.dorvitor.container.impl.DeployedModules;
import org.dorvitor.container.impl.Element;
import org.dorvitor.container.impl.Space;

/** the logical endpoints that return each representation */
public class RepresentationReferences
{
	private final DeployedModules mDeployed;

	public RepresentationReferences(DeployedModules aDeployed)
	{
		mDeployed = aDeployed;
	}

	/** logical hashes of the endpoints whose representation is the one at aRepHash, or null */
	public String[] getReferencesTo(String aRepHash)
	{
		List<String> result = new ArrayList<String>();
		for (Element e : mDeployed.getElements())
		{
			Element rep = e.mRep == null ? null : DeployedModules.origin(e.mSpace, e.mRep, new HashSet<Space>());
			if (rep != null && (rep.mSpace.mHash + "/" + e.mRep).equals(aRepHash))
			{
				result.add(e.mSpace.mHash + "/" + e.mIdentifier);
			}
		}
		return result.isEmpty() ? null : result.toArray(new String[0]);
	}
}
