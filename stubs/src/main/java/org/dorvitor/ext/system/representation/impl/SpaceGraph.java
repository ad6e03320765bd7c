// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.ext.system.representation.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.container.impl.DeployedModules;
import org.dorvitor.container.impl.Element;
import org.dorvitor.container.impl.Space;

/** which endpoints import (or overlay) which spaces */
public class SpaceGraph
{
	public static class Edge
	{
		private final String mPhysicalEndpointHash;
		private final String mSpaceHash;

		Edge(String aPhysicalEndpointHash, String aSpaceHash)
		{
			mPhysicalEndpointHash = aPhysicalEndpointHash;
			mSpaceHash = aSpaceHash;
		}

		public String getPhysicalEndpointHash()
		{
			return mPhysicalEndpointHash;
		}

		/** the space that holds the importing endpoint */
		public String getSpaceHash()
		{
			return mSpaceHash;
		}
	}

	private final DeployedModules mDeployed;

	public SpaceGraph(DeployedModules aDeployed)
	{
		mDeployed = aDeployed;
	}

	/** the edges into the space, or null when nothing imports it */
	public Edge[] getEdgesIn(String aSpaceHash)
	{
		List<Edge> edges = new ArrayList<Edge>();
		for (Element e : mDeployed.getElements())
		{
			Space d = e.getDelegated();
			if (d != null && d.mHash.equals(aSpaceHash))
			{
				edges.add(new Edge(e.mSpace.mHash + "/" + e.mPhysical.mId, e.mSpace.mHash));
			}
		}
		return edges.isEmpty() ? null : edges.toArray(new Edge[0]);
	}
}
