// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;

/** a deployed thing with a name; its fields go into its DOM <meta> */
public abstract class Meta implements IMetaRepresentation
{
	public String mName;
	public String mDesc = "";
	public String mDoc;

	public String getName()
	{
		return mName;
	}

	public String getDescription()
	{
		return mDesc;
	}

	public IIdentifier getHumanReadableDocumentation()
	{
		return mDoc == null ? null : new org.dorvitor.layer0.urii.SimpleIdentifierImpl(mDoc);
	}

	public String getIconPath()
	{
		return null;
	}

	/** adds the type's own fields */
	public abstract void addFields(HDSBuilder aBuilder);
}
