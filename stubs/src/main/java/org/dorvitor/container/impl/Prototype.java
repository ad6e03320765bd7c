// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import org.dorvitor.layer0.meta.IPrototypeMeta;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;

/** a class that elements of a space may instantiate */
public class Prototype extends Meta implements IPrototypeMeta
{
	public String mId;
	public Class<IEndpoint> mClass;
	public String mIcon;
	public Space mSpace;

	public Class<IEndpoint> getImplementation()
	{
		return mClass;
	}

	public IIdentifier getIdentifier()
	{
		return new SimpleIdentifierImpl(mId);
	}

	public IIdentifier getIcon()
	{
		return mIcon == null ? null : new SimpleIdentifierImpl(mIcon);
	}

	public String getIconPath()
	{
		return mIcon;
	}

	public void addFields(HDSBuilder aBuilder)
	{
		aBuilder.addNode("id", mId);
		aBuilder.addNode("class", mClass.getName());
	}
}
