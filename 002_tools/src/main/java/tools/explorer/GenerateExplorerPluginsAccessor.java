/*
 * Sources ExplorerPlugins.xml aggregated across spaces as an HDS tree and wraps it in an
 * ExplorerPluginsRepresentation, which indexes the viewer plugins when it is constructed.
 */
package tools.explorer;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class GenerateExplorerPluginsAccessor extends StandardAccessorImpl
    {

    public void onSource(INKFRequestContext aContext) throws Exception
        {
        INKFRequest req = aContext.createRequest("active:spaceAggregateHDS");
        req.addArgument("uri", "res:/etc/system/ExplorerPlugins.xml");
        req.setRepresentationClass(IHDSNode.class);
        IHDSNode config = (IHDSNode)aContext.issueRequest(req);
        ExplorerPluginsRepresentation result = new ExplorerPluginsRepresentation(config);
        aContext.createResponseFrom(result);
        }

    }
