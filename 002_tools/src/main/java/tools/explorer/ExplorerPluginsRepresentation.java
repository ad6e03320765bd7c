/*
 * Holds the aggregated explorer plugin configuration and runs the physical endpoint views it
 * declares. The constructor indexes each PhysicalEndpointViewer plugin, in spaces that have a
 * plugins node, by its prototype value. A view is produced by building the plugin's configured
 * request with the endpoint object as arg:endpoint, then issuing it in a scope built from the
 * space that declared the plugin at its configured version. generatePhysicalEndpointView and
 * generateView both go through that step, while getViewsFor only queries the configuration.
 */
package tools.explorer;

import java.util.HashMap;
import java.util.Map;

import org.dorvitor.container.IKernel;
import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.layer0.representation.impl.HDSPredicateFactory;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.layer0.util.RequestBuilder;
import org.dorvitor.mod.architecture.ISERep;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.Version;
import org.w3c.dom.Document;

public class ExplorerPluginsRepresentation implements ISERep
    {

    /**
     * Viewer plugin nodes keyed by their prototype value; when two plugins name the same
     * prototype, the later one in the configuration replaces the earlier.
     */
    private final Map<String, IHDSNode> mPhysicalEndpointViews = new HashMap<String, IHDSNode>();

    /**
     * Whole configuration as passed in, queried again by getViewsFor and generateView.
     */
    private final IHDSNode mConfig;

    public ExplorerPluginsRepresentation(IHDSNode aConfig)
        {
        mConfig = aConfig;
        // get the spaces in the config that have plugins child nodes 
        IHDSNodeList spaces = aConfig.getNodes("/spaces/space").filter(HDSPredicateFactory.hasChild("plugins"));
        // loop through the spaces
        for (IHDSNode spaceNode : spaces)
            {
            // the space node must carry an id and a version
            spaceNode.getFirstValue("id").toString().trim();
            spaceNode.getFirstValue("version").toString().trim();
            // loop through the plugins, looking for physical endpoint views
            IHDSNode pluginsNode = spaceNode.getFirstNode("plugins");
            for (IHDSNode pluginNode : pluginsNode.getChildren())
                {
                if (pluginNode.getFirstValue("type").equals("PhysicalEndpointViewer"))
                    {
                    // get the prototype of the endpoint implementation the view is for
                    String protoId = (String)pluginNode.getFirstValue("prototype");
                    mPhysicalEndpointViews.put(protoId, pluginNode);
                    }
                }
            }
        }

    /**
     * Returns null when no viewer plugin is indexed for the prototype.
     */
    public Object generatePhysicalEndpointView(INKFRequestContext aContext, IRepDeployedModules aDeployedModules, String aProtoHash, String aEpHash) throws Exception
        {
        INKFResponseReadOnly response = generatePhysicalEndpointViewResponse(aContext, aDeployedModules, aProtoHash, aEpHash);
        return response == null ? null : response.getRepresentation();
        }

    /** state views of a prototype's instances are the PhysicalEndpointViewer plugins */
    public IHDSNodeList getViewsFor(String aType)
        {
        // Any other type is matched literally against the type child of every configured plugin.
        String type = aType.equals("prototypeInstanceState") ? "PhysicalEndpointViewer" : aType;
        return mConfig.getNodes("/spaces/space/plugins/*").filter(HDSPredicateFactory.namedChildStringEquals("type", type));
        }

    public INKFResponseReadOnly generateView(String aViewId, String aHash, INKFRequestContext aContext) throws Exception
        {
        // The view is found by id but then run through the prototype-keyed map, so the plugin
        // indexed for that prototype is the one that runs.
        IHDSNode view = mConfig.getNodes("/spaces/space/plugins/*").filter(HDSPredicateFactory.namedChildStringEquals("id", aViewId)).getFirstNode();
        IRepDeployedModules deployedModules = (IRepDeployedModules)aContext.source("active:moduleList", IRepDeployedModules.class);
        return generatePhysicalEndpointViewResponse(aContext, deployedModules, (String)view.getFirstValue("prototype"), aHash);
        }

    private INKFResponseReadOnly generatePhysicalEndpointViewResponse(INKFRequestContext aContext, IRepDeployedModules aDeployedModules, String aProtoHash, String aEpHash) throws Exception
        {
        INKFResponseReadOnly result = null;
        int slash = aProtoHash.lastIndexOf('/');
        // Only the text after the last '/' is the key: "mod/space/Proto" gives "Proto", and a hash
        // with no '/' is used whole.
        String protoId = aProtoHash.substring(slash + 1);
        IHDSNode plugin = mPhysicalEndpointViews.get(protoId);
        if (plugin != null)
            {
            IHDSNode request = plugin.getFirstNode("request");
            Document domReq = HDSFactory.toDOM(request, true);
            IKernel k = aContext.getKernelContext().getKernel();
            RequestBuilder b = new RequestBuilder(domReq, k.getLogger());
            RequestBuilder.Arguments args = new RequestBuilder.Arguments();
            Object ep = aDeployedModules.componentForHash(aEpHash);
            args.addArgumentByValue("arg:endpoint", ep);
            INKFRequest req = b.buildRequest(aContext, args, null);
            // A plugin node sits under plugins, which sits under its space, so two getParent calls
            // reach the node that supplies id and version.
            IHDSNode spaceNode = plugin.getParent().getParent();
            String spaceId = (String)spaceNode.getFirstValue("id");
            String spaceVersion = (String)spaceNode.getFirstValue("version");
            Version v = new Version(spaceVersion);
            ISpace space = k.getSpace(new SimpleIdentifierImpl(spaceId), v, v);
            // The scope is built from the plugin's own space and the current request scope, so the
            // plugin's request resolves in the space that declared it.
            IRequestScopeLevel scope = RequestScopeLevelImpl.createOrphanedRootScopeLevel(space, aContext.getKernelContext().getRequestScope());
            req.setRequestScope(scope);
            result = aContext.issueRequestForResponse(req);
            }
        return result;
        }

    }
