/*
 * Redirects to the space details view by appending the hash unchanged, so hash abc goes to
 * /tools/ae/view/spaceDetails/abc.
 */
package tools.explorer;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class LegacyExplorerRedirector extends StandardAccessorImpl
    {

    public void onSource(INKFRequestContext aContext) throws Exception
        {
        String hash = aContext.getThisRequest().getArgumentValue("hash");
        String url = "/tools/ae/view/spaceDetails/" + hash;
        aContext.sink("httpResponse:/redirect", url);
        }

    }
