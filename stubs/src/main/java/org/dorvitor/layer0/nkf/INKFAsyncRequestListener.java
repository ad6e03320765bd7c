// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.nkf;

public interface INKFAsyncRequestListener
{
	void receiveResponse(INKFResponseReadOnly aResponse, INKFRequestContext aContext) throws Exception;

	void receiveException(NKFException aException, INKFRequest aRequest, INKFRequestContext aContext) throws Exception;
}
