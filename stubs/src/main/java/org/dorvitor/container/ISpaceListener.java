// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container;

public interface ISpaceListener
{
	/** called when a module is deployed or removed */
	void spaceChanged();
}
