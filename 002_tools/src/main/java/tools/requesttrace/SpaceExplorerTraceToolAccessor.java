/*
 * Redirects to the request trace page for one space. It splits the entityId argument at the first
 * slash to get the module, and URL-encodes both the module and the full value. It answers with an
 * empty body and a redirect header whose empty uri and action1 make the form open without running
 * a trace.
 */
package tools.requesttrace;

import java.net.URLEncoder;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class SpaceExplorerTraceToolAccessor extends StandardAccessorImpl {

	public SpaceExplorerTraceToolAccessor() {
        // The thread-safe declaration holds because onSource keeps no instance state.
        this.declareThreadSafe();
    }

	@Override
	public void onSource(INKFRequestContext aContext) throws Exception
	{
        String spaceHash = aContext.getThisRequest().getArgumentValue("entityId");
        String moduleHash = URLEncoder.encode(spaceHash.split("/")[0], "UTF-8");
        spaceHash = URLEncoder.encode(spaceHash, "UTF-8");
        INKFResponse resp = aContext.createResponseFrom("");
        resp.setHeader("httpResponse:/redirect", "/tools/requesttrace?module=" +
                   moduleHash +
                   "&space=" +
                   spaceHash +
                   "&uri=&verb=1&action1=");
	}
}
