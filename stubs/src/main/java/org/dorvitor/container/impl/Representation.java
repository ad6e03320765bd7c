// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import org.dorvitor.layer0.meta.IRepresentationMeta;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.urii.IEndpoint;

/** a representation class a space declares; it stands as its own element's endpoint */
public class Representation extends Meta implements IRepresentationMeta, IEndpoint
{
	public String mId;
	public Class<?> mClass;
	public Space mSpace;

	public Class<?> getImplementation()
	{
		return mClass;
	}

	public void addFields(HDSBuilder aBuilder)
	{
		aBuilder.addNode("id", mId);
		aBuilder.addNode("class", mClass.getName());
	}

	public String toString()
	{
		return "representation " + mId;
	}
}
