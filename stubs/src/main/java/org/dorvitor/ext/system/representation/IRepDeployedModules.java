// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.ext.system.representation;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.urii.IMetaRepresentation;

/** what is deployed now, addressed by hash: "module", "module/space", "module/space/element" */
public interface IRepDeployedModules
{
	/** /modules/module with hash, id, version, name and spaces/space with hash, id, public, name */
	IHDSNode getHierarchy();

	IMetaRepresentation metadataForHash(String aHash);

	Object componentForHash(String aHash);

	String hashForComponent(Object aComponent);

	/** the logical hash of a deployed element with this identifier, or null */
	String hashForSpaceElement(String aIdentifier);

	/** the hash of the representation implemented by the class, or null */
	String hashForClass(Class<?> aClass);
}
