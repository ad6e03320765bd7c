// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.nkf.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;

/** a request: identifier, verb, arguments, the wanted representation class and an optional scope */
public class NKFRequestImpl implements INKFRequest, IRequest
{
	/** an argument passed by reference */
	public static final class Ref
	{
		public final String mIdentifier;

		public Ref(String aIdentifier)
		{
			mIdentifier = aIdentifier;
		}

		public String toString()
		{
			return mIdentifier;
		}
	}

	private final String mIdentifier;
	private final String mEndpointId;
	private final Map<String, Object> mArguments = new LinkedHashMap<String, Object>();
	private Class<?> mRepresentationClass;
	private IRequestScopeLevel mScope;
	private int mVerb = VERB_SOURCE;
	private Object mPrimary;

	public NKFRequestImpl(String aIdentifier, String aEndpointId)
	{
		// "active:name+arg@value+arg2@value2" carries its arguments by reference
		String[] parts = aIdentifier.split("\\+");
		mIdentifier = parts[0];
		for (int i = 1; i < parts.length; i++)
		{
			int at = parts[i].indexOf('@');
			mArguments.put(parts[i].substring(0, at), new Ref(parts[i].substring(at + 1)));
		}
		mEndpointId = aEndpointId;
	}

	public NKFRequestImpl copy(String aIdentifier)
	{
		NKFRequestImpl r = new NKFRequestImpl(aIdentifier, mEndpointId);
		r.mArguments.putAll(mArguments);
		r.mRepresentationClass = mRepresentationClass;
		r.mVerb = mVerb;
		r.mPrimary = mPrimary;
		return r;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	public String getEndpointId()
	{
		return mEndpointId;
	}

	public Map<String, Object> getArguments()
	{
		return mArguments;
	}

	public String getArgumentValue(String aName)
	{
		Object v = mArguments.get(aName);
		return v == null ? null : (v instanceof Ref || v instanceof String) ? v.toString() : "pbv:" + aName;
	}

	public boolean argumentExists(String aName)
	{
		return mArguments.containsKey(aName);
	}

	public void addArgument(String aName, String aIdentifier)
	{
		mArguments.put(aName, new Ref(aIdentifier));
	}

	public void addArgumentByValue(String aName, Object aValue)
	{
		mArguments.put(aName, aValue);
	}

	public void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse)
	{
		mArguments.put(aName, aResponse.getRepresentation());
	}

	public Class<?> getRepresentationClass()
	{
		return mRepresentationClass;
	}

	public void setRepresentationClass(Class<?> aClass)
	{
		mRepresentationClass = aClass;
	}

	public IRequestScopeLevel getRequestScope()
	{
		return mScope;
	}

	public void setRequestScope(IRequestScopeLevel aScope)
	{
		mScope = aScope;
	}

	public int getVerb()
	{
		return mVerb;
	}

	public void setVerb(int aVerb)
	{
		mVerb = aVerb;
	}

	public Object getPrimary()
	{
		return mPrimary;
	}

	public void setPrimary(Object aPrimary)
	{
		mPrimary = aPrimary;
	}

	public IRequest getKernelRequest()
	{
		return this;
	}

	public String toString()
	{
		return mIdentifier;
	}
}
