// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.nkf.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.request.IExpiry;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IResponseMeta;
import org.dorvitor.scheduler.IInternalResponseMeta;

/** a response: representation, expiry, mime type and headers; it is its own meta */
public class NKFResponseReadOnlyImpl<T> implements INKFResponse<T>, IInternalResponseMeta, IExpiry
{
	private T mRepresentation;
	private int mExpiryType = EXPIRY_DEPENDENT;
	private long mExpiryTime;
	private final int mGeneration;
	private final java.util.function.IntSupplier mCurrentGeneration;
	private String mMimeType;
	private final Map<String, Object> mHeaders = new LinkedHashMap<String, Object>();
	private int mCost = 1;

	/** aGeneration tells the deployment's current generation, for the default expiry */
	public NKFResponseReadOnlyImpl(T aRepresentation, java.util.function.IntSupplier aGeneration)
	{
		mRepresentation = aRepresentation;
		mCurrentGeneration = aGeneration;
		mGeneration = aGeneration.getAsInt();
	}

	/** a copy of aFrom's meta around another representation */
	public NKFResponseReadOnlyImpl<Object> with(Object aRepresentation)
	{
		NKFResponseReadOnlyImpl<Object> r = new NKFResponseReadOnlyImpl<Object>(aRepresentation, mCurrentGeneration);
		r.copyMeta(this);
		return r;
	}

	public void copyMeta(INKFResponseReadOnly<?> aFrom)
	{
		NKFResponseReadOnlyImpl<?> from = (NKFResponseReadOnlyImpl<?>)aFrom;
		mExpiryType = from.mExpiryType;
		mExpiryTime = from.mExpiryTime;
		mMimeType = from.mMimeType;
		mHeaders.putAll(from.mHeaders);
		mCost = from.mCost;
	}

	public T getRepresentation()
	{
		return mRepresentation;
	}

	public boolean isExpired()
	{
		return isExpired(System.currentTimeMillis());
	}

	public boolean isExpired(long aNow)
	{
		switch (mExpiryType)
		{
		case EXPIRY_ALWAYS:
			return true;
		case EXPIRY_ABSOLUTE:
			return aNow >= mExpiryTime;
		case EXPIRY_NEVER:
			return false;
		default:
			return mCurrentGeneration.getAsInt() != mGeneration;
		}
	}

	public void setExpiry(int aType)
	{
		mExpiryType = aType;
	}

	public void setExpiry(int aType, long aTime)
	{
		mExpiryType = aType;
		mExpiryTime = aTime;
	}

	public int getExpiryType()
	{
		return mExpiryType;
	}

	public long getExpiryTime()
	{
		return mExpiryTime;
	}

	public void setHeader(String aName, Object aValue)
	{
		mHeaders.put(aName, aValue);
	}

	public Object getHeader(String aName)
	{
		return mHeaders.get(aName);
	}

	public Map<String, Object> getHeaders()
	{
		return mHeaders;
	}

	public void setMimeType(String aMimeType)
	{
		mMimeType = aMimeType;
	}

	public String getMimeType()
	{
		return mMimeType;
	}

	public IResponseMeta getMeta()
	{
		return this;
	}

	public IExpiry getExpiry()
	{
		return this;
	}

	public IRequestResponseFields getUserMetaData()
	{
		final List<String> keys = new ArrayList<String>(mHeaders.keySet());
		final List<Object> values = new ArrayList<Object>(mHeaders.values());
		if (mMimeType != null)
		{
			keys.add("mimetype");
			values.add(mMimeType);
		}
		return new IRequestResponseFields()
		{
			public int size()
			{
				return keys.size();
			}

			public String getKey(int aIndex)
			{
				return keys.get(aIndex);
			}

			public Object getValue(int aIndex)
			{
				return values.get(aIndex);
			}

			public Object getValue(String aKey)
			{
				int i = keys.indexOf(aKey);
				return i < 0 ? null : values.get(i);
			}
		};
	}

	public void addCost(int aCost)
	{
		mCost += aCost;
	}

	public int getTotalCost()
	{
		return mCost;
	}
}
