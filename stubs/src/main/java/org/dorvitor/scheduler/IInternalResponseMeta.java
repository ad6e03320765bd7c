// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.scheduler;

import org.dorvitor.request.IResponseMeta;

public interface IInternalResponseMeta extends IResponseMeta
{
	/** requests issued to compute the response, itself included */
	int getTotalCost();
}
