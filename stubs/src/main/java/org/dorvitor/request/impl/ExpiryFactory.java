// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.request.impl;

import org.dorvitor.layer0.nkf.impl.NKFResponseReadOnlyImpl;
import org.dorvitor.request.IExpiry;

public class ExpiryFactory
{
	private static final String[] TYPES = { "ALWAYS", "ABSOLUTE", "NEVER", "DEPENDENT" };

	/** the expiry as an XML document: its type and, when absolute, its time */
	public static String toString(IExpiry aExpiry)
	{
		NKFResponseReadOnlyImpl r = (NKFResponseReadOnlyImpl)aExpiry;
		String time = r.getExpiryType() == 1 ? "<time>" + new java.util.Date(r.getExpiryTime()) + "</time>" : "";
		return "<expiry><type>" + TYPES[r.getExpiryType()] + "</type>" + time + "</expiry>";
	}
}
