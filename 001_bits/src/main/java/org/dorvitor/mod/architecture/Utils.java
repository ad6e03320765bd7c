package org.dorvitor.mod.architecture;

import java.util.concurrent.atomic.AtomicLong;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;

/**
 * Helpers shared by the architecture explorer's views.
 */
public class Utils
{
	/**
	 * Starts at the current time in milliseconds, so each process begins at a different value; the
	 * atomic increment keeps concurrent callers from getting the same id.
	 */
	private static final AtomicLong sNextId = new AtomicLong(System.currentTimeMillis());

	/**
	 * A new id on every call, so that two views on one page never share element ids.
	 */
	public static String getUniqueId()
	{
		// Base 36 keeps ids short: 1295 becomes "zz".
		return Long.toString(sNextId.incrementAndGet(), 36);
	}

	/**
	 * Follows the element at "module/space/identifier" through the spaces it is delegated to, and
	 * returns the hash of the physical endpoint that holds it, in the space where it is not
	 * delegated. Returns null when the element is not found.
	 */
	public static String findOriginatingPhysicalEndpoint(String aHash, IRepDeployedModules aDeployedModules)
	{
		int first = aHash.indexOf('/');
		int second = aHash.indexOf('/', first + 1);
		// Splits at the second slash only, so the identifier may hold slashes: "m/s/res:/x" gives
		// space "m/s" and identifier "res:/x".
		String spaceHash = aHash.substring(0, second);
		String identifier = aHash.substring(second + 1);
		while (spaceHash != null)
		{
			ISpaceElements elements = ((ISpaceMeta)aDeployedModules.metadataForHash(spaceHash)).getElements();
			String next = null;
			// Stops at the first element with that identifier.
			for (int i = 0; i < elements.size() && next == null; i++)
			{
				if (elements.getIdentifier(i) != null && identifier.equals(elements.getIdentifier(i).toString()))
				{
					if (elements.getDelegatedSpace(i) == null)
					{
						return aDeployedModules.hashForComponent(elements.getPhysicalEndpoint(i));
					}
					next = aDeployedModules.hashForComponent(elements.getDelegatedSpace(i));
				}
			}
			// A null next means no element matched in this space, which ends the walk with null.
			spaceHash = next;
		}
		return null;
	}
}
