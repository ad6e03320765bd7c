package tools.news;

import org.dorvitor.layer0.nkf.INKFAsyncRequestListener;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Simple async accessor with fast single entry cache of the news data
 */
public class NewsDataFast extends StandardAccessorImpl
implements INKFAsyncRequestListener
    {
    
    /**
     * Single-entry cache shared by every call. It holds the last async result and is served even
     * after it expires.
     */
    INKFResponseReadOnly<Object> mLastResponse;

	public void onSource(INKFRequestContext aContext) throws Exception
		{
        //if we have something put it out the door immediately, even if stale
	    if (mLastResponse != null)
	        {
	        aContext.createResponseFrom(mLastResponse);
	        }
        else
            {
            //otherwise just send out a valid empty feed
            String emptyFeed = "<atom:feed xmlns:atom='http://www.w3.org/2005/Atom'/>";
            // The empty feed expires after 10 seconds so callers ask again soon and pick up the
            // cached data once the background fetch lands.
            INKFResponse response = aContext.createResponseFrom(emptyFeed);
            //make it expire after 10 seconds
            response.setExpiry(INKFResponse.EXPIRY_ABSOLUTE, System.currentTimeMillis()+10000);
            }
		
        //refresh asynchronously if we don't have anything yet
        //or if it has expired

        if (mLastResponse == null || mLastResponse.isExpired())
            {
            // Issued after the response is already set, so the caller never waits for it. Every
            // call that finds the cache empty or expired starts another fetch.
            INKFRequest req = aContext.createRequest("res:/tools/newsData");
            aContext.issueAsyncRequest(req).setListener(this);
            }
		}

    /**
     * Replaces the cache with the newest result.
     */
    public void receiveResponse(INKFResponseReadOnly aResponse, INKFRequestContext aContext) throws Exception
        {
        //capture the data for next onSource invocation
        mLastResponse = aResponse;
        //we have no response to send 
        //so get out the door and leave the listener living in the background
        aContext.setNoResponse();
        }

    /**
     * The previous cached response stays in place, so stale data keeps being served and the next
     * onSource tries again.
     */
    public void receiveException(NKFException aException, INKFRequest aRequest, INKFRequestContext aContext) throws Exception
        {
        //if something fails just ignore it
        aContext.setNoResponse();
        }
    
    }
