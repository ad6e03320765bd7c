// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.meta;

/** an endpoint whose state can be read and set field by field */
public interface IEndpointStateMeta
{
	IPhysicalEndpointFieldMeta[] getStateMeta();

	void setState(String aField, Object aValue) throws Exception;
}
