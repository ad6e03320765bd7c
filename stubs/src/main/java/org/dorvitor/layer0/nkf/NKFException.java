// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.nkf;

/** a failed request: an id and an optional message */
public class NKFException extends Exception
{
	private final String mId;
	private final String mMessage;

	public NKFException(String aId)
	{
		this(aId, null);
	}

	public NKFException(String aId, String aMessage)
	{
		this(aId, aMessage, null);
	}

	public NKFException(String aId, String aMessage, Throwable aCause)
	{
		super(aMessage == null ? aId : aId + ": " + aMessage, aCause);
		mId = aId;
		mMessage = aMessage;
	}

	public String getId()
	{
		return mId;
	}

	public String getDeveloperMessage()
	{
		return mMessage;
	}
}
