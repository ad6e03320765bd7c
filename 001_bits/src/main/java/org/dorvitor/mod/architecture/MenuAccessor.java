package org.dorvitor.mod.architecture;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

/**
 * The explorer's menus; views call it to tie their fragments into the explorer page.
 */
public class MenuAccessor
{
	/**
	 * Adds to the builder's current node what ties a view fragment into the explorer page: the
	 * entity hash when not null, the view name, and any extra text.
	 */
	public static void addExplorerTemplate(HDSBuilder aBuilder, INKFRequestContext aContext, String aHash, String aViewName, String aExtra)
	{
		// The entity attribute is left out for views not tied to one entity; the view name is
		// always added.
		if (aHash != null)
		{
			aBuilder.addNode("@entityId", aHash);
		}
		aBuilder.addNode("@view", aViewName);
		if (aExtra != null)
		{
			aBuilder.addNode("@extra", aExtra);
		}
	}
}
