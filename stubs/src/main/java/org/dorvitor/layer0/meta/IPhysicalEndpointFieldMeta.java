// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.meta;

public interface IPhysicalEndpointFieldMeta
{
	String getName();

	boolean isSetable();

	/** the value's type; Void for a trigger */
	Class<?> getType();
}
