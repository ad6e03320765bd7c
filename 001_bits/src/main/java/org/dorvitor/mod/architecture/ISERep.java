package org.dorvitor.mod.architecture;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNodeList;

/**
 * The space explorer's configuration: the views declared for each kind of entity.
 */
public interface ISERep
{
	/**
	 * The views of a type, each with its "id" and the "prototype" it is for.
	 */
	IHDSNodeList getViewsFor(String aType);

	/**
	 * Issues the view for the entity with the hash, and returns its response.
	 */
	INKFResponseReadOnly generateView(String aViewId, String aHash, INKFRequestContext aContext) throws Exception;
}
