// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

/** a logical element of a space: an endpoint's grammar, an import, an overlay or a representation */
public class Element extends Meta implements IEndpointMeta
{
	public enum Kind { ENDPOINT, IMPORT, OVERLAY, REPRESENTATION }

	public Kind mKind;
	public String mId;
	public String mIdentifier;
	public String mGrammar;
	/** fixed arguments, passed by reference */
	public final Map<String, String> mArgs = new LinkedHashMap<String, String>();
	/** the id of the representation the endpoint returns */
	public String mRep;
	public Physical mPhysical;
	public Space mSpace;
	/** an import's space id, or an overlay's inner space */
	public String mImport;
	public Space mInner;
	public Kernel mKernel;

	public Space getDelegated()
	{
		return mKind == Kind.IMPORT ? mKernel.findSpace(mImport, mSpace.mModule) : mInner;
	}

	/** the arguments the grammar captures, or null when the request does not match */
	public Map<String, String> match(NKFRequestImpl aRequest)
	{
		if (mKind != Kind.ENDPOINT)
		{
			return null;
		}
		if (aRequest.getEndpointId() != null)
		{
			return aRequest.getEndpointId().equals(mId) ? Collections.<String, String>emptyMap() : null;
		}
		String id = aRequest.getIdentifier();
		int brace = mGrammar.indexOf('{');
		if (brace >= 0 && mGrammar.endsWith("}"))
		{
			return id.startsWith(mGrammar.substring(0, brace)) && id.length() > brace
				? Collections.singletonMap(mGrammar.substring(brace + 1, mGrammar.length() - 1), id.substring(brace)) : null;
		}
		return id.equals(mGrammar) ? Collections.<String, String>emptyMap() : null;
	}

	public String getIdentifierGrammar()
	{
		return mGrammar;
	}

	public void addFields(HDSBuilder aBuilder)
	{
		aBuilder.addNode("identifier", mIdentifier);
		aBuilder.addNode("grammar", mGrammar);
		aBuilder.addNode("endpoint", mPhysical.mName);
	}

	public String toString()
	{
		return mIdentifier;
	}
}
