// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.nkf;

public interface INKFRequestContext
{
	INKFRequestReadOnly getThisRequest();

	Object source(String aIdentifier) throws Exception;

	Object source(String aIdentifier, Class<?> aClass) throws Exception;

	INKFResponseReadOnly sourceForResponse(String aIdentifier) throws Exception;

	<T> INKFResponseReadOnly<T> sourceForResponse(String aIdentifier, Class<T> aClass) throws Exception;

	void sink(String aIdentifier, Object aPrimary) throws Exception;

	Object transrept(Object aRepresentation, Class<?> aClass) throws Exception;

	/** relative identifiers are not used here, so this sets nothing */
	void setCWU(String aIdentifier);

	String getRuntimeSourceIdentifier();

	INKFRequest createRequest(String aIdentifier);

	/** a request resolved by the id of an element rather than by grammar */
	INKFRequest createRequestToEndpoint(String aElementId);

	Object issueRequest(INKFRequest aRequest) throws Exception;

	INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws Exception;

	INKFAsyncRequestHandle issueAsyncRequest(INKFRequest aRequest) throws Exception;

	INKFResponse createResponseFrom(Object aRepresentation);

	void setNoResponse();

	INKFKernelContext getKernelContext();
}
