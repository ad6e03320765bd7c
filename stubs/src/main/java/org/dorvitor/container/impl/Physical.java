// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.urii.IEndpoint;

/** a physical endpoint: one instance, that one or more elements of a space map to */
public class Physical extends Meta implements IPhysicalEndpointMeta
{
	public String mId;
	public IEndpoint mEndpoint;
	public Space mSpace;
	public Element mElement;

	@SuppressWarnings("unchecked")
	public Class<IEndpoint> getImplementation()
	{
		return (Class<IEndpoint>)mEndpoint.getClass();
	}

	public IRequestResponseFields getAdditionalFields()
	{
		final Object space = mElement == null ? null : mElement.getDelegated();
		return new IRequestResponseFields()
		{
			public int size()
			{
				return space == null ? 0 : 1;
			}

			public String getKey(int aIndex)
			{
				return "space";
			}

			public Object getValue(int aIndex)
			{
				return space;
			}

			public Object getValue(String aKey)
			{
				return "space".equals(aKey) ? space : null;
			}
		};
	}

	public void addFields(HDSBuilder aBuilder)
	{
		aBuilder.addNode("id", mId);
		aBuilder.addNode("class", mEndpoint.getClass().getName());
	}
}
