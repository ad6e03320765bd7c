// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.nkf;

public interface INKFRequestReadOnly
{
	String getIdentifier();

	/** an argument's identifier, or the text of a string passed by value; null when absent */
	String getArgumentValue(String aName);

	boolean argumentExists(String aName);

	Class<?> getRepresentationClass();
}
