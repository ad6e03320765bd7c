/*
 * Builds the explorer's detail panel for one deployed entity named by the hash argument, or
 * returns a static title page when no hash is given. onSource looks up the entity's metadata in
 * the module list, turns it into DOM and feeds a single active:xslt request. Depending on the
 * entity it adds optional arguments: rendered human-readable documentation, the javadoc of a
 * representation class, prototype and state-plugin details of a physical endpoint, the instances
 * of a prototype, or the endpoints that reference a space. getResourceSpaceHash chooses the space
 * the documentation is requested in, and getPlugins holds the explorer plugins representation
 * between calls until it expires.
 */
package tools.explorer;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.ext.system.representation.impl.ProtoMap;
import org.dorvitor.ext.system.representation.impl.SpaceGraph;
import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;
import org.dorvitor.layer0.meta.IPrototypeMeta;
import org.dorvitor.layer0.meta.IRepresentationMeta;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;
import org.dorvitor.xml.xda.DOMXDA;
import org.dorvitor.xml.xda.IXDAIterator;
import org.w3c.dom.Document;

public class DetailPanelAccessor extends StandardAccessorImpl
    {

    /**
     * Last response from active:explorerPlugins, shared by every request to this accessor;
     * getPlugins replaces it only when it is absent or expired.
     */
    private INKFResponseReadOnly<ExplorerPluginsRepresentation> mPluginsResponse;

    public void onSource(INKFRequestContext context) throws Exception
        {
        INKFRequestReadOnly reqIn = context.getThisRequest();
        String hash = reqIn.getArgumentValue("hash");
        Object rep = null;
        if (hash != null)
            {
            String moduleHash = reqIn.getArgumentValue("module");
            String spaceHash = reqIn.getArgumentValue("space");

            IRepDeployedModules deployedModules = (IRepDeployedModules)context.source("active:moduleList", IRepDeployedModules.class);

            // A result of "none" here later suppresses the documentation step.
            String resourceSpaceHash = getResourceSpaceHash(moduleHash, spaceHash, deployedModules);
            IMetaRepresentation meta = deployedModules.metadataForHash(hash);
            // An unknown hash fails the whole request with an NKFException carrying that hash.
            if (meta == null)
                {
                throw new NKFException("Explorer entity not found", hash);
                }

            // this is a meta in DOM format with some help for the xslt
            int slashIndex = hash.lastIndexOf('/');
            // For example, hash "mod/space/ep" gives parentHash "mod/space"; a hash with no '/'
            // gives an empty parent.
            String parentHash = slashIndex >= 0 ? hash.substring(0, slashIndex) : "";
            Document metaDoc = (Document)context.transrept(meta, Document.class);

            context.setCWU(context.getRuntimeSourceIdentifier());
            INKFRequest req = context.createRequest("active:xslt");
            req.addArgument("operator", "res:/tools/explorer/styleMeta2.xsl");
            req.addArgumentByValue("resourceSpaceHash", resourceSpaceHash);
            req.addArgumentByValue("parentHash", parentHash);
            req.addArgumentByValue("operand", metaDoc);
            // Passed by identifier rather than by value, so the stylesheet sources the module list
            // document itself.
            req.addArgument("deployed", "active:moduleListDoc");
            IIdentifier id = meta.getHumanReadableDocumentation();
            // Documentation is rendered only when the entity declares some and a resource space
            // was resolved. Any failure in this block is printed and the panel is still produced,
            // just without the hrd argument.
            if (id != null && !"none".equals(resourceSpaceHash))
                {
                try
                    {
                    INKFRequest req2 = context.createRequest(id.toString());
                    // HRDs are allowed to access resources private to their space
                    ISpace resourceSpace = (ISpace)deployedModules.componentForHash(resourceSpaceHash);
                    IRequestScopeLevel hrdRctx = RequestScopeLevelImpl.createNonDurableScopeLevel(resourceSpace, context.getKernelContext().getThisKernelRequest().getRequestScope());
                    // the above emulates the request scope that the hrd is usually issued under
                    req2.setRequestScope(hrdRctx);
                    req2.setRepresentationClass(String.class);
                    INKFResponseReadOnly hrdResp = context.issueRequestForResponse(req2);
                    // The documentation source arrives as a String and is converted to XHTML with
                    // links based at "/".
                    INKFRequest docReq = context.createRequest("active:wikiParser/XHTML");
                    docReq.addArgumentByValue("operand", hrdResp.getRepresentation());
                    docReq.setRepresentationClass(String.class);
                    docReq.addArgument("base", "/");
                    String hrdString = (String)context.issueRequest(docReq);
                    Map<String, String> bookmap = (Map<String, String>)context.source("active:documentBookMap");
                    // now rewrite links to local space doc's
                    final Pattern pattern = Pattern.compile("./wiki/(.*?)\\\"");
                    // Each match is a link of the form ./wiki/name" with the name captured up to
                    // the first quote. A name that is a space element of a deployed module links
                    // to its explorer page, such as /tools/explore2/<hash>". A name mapped to book
                    // id b in the book map becomes ../b/name", and any other name becomes ./name".
                    Matcher m = pattern.matcher(hrdString);
                    int start = 0;
                    while (m.find(start))
                        {
                        String doc2 = m.group(1);
                        String sub = null;
                        // for documentation in ASE's use SE3 links to dedicated doc pane
                        String docHash = deployedModules.hashForSpaceElement(doc2);
                        if (docHash != null)
                            {
                            sub = "/tools/explore2/" + docHash + "\"";
                            }
                        else
                            {
                            // for other documentation use nkse links for support modules
                            String lbookid = bookmap.get(doc2);
                            if (lbookid == null)
                                {
                                sub = "./" + doc2 + "\"";
                                }
                            else
                                {
                                sub = "../" + lbookid + "/" + doc2 + "\"";
                                }
                            }
                        // replaceFirst rebuilds the whole string. m.start() still gives where the
                        // replaced link began, so after reset on the new string the search resumes
                        // from that offset rather than from the beginning.
                        hrdString = m.replaceFirst(sub);
                        start = m.start();
                        m.reset(hrdString);
                        }
                    req.addArgumentByValue("hrd", hrdString);
                    }
                catch (Exception e)
                    {
                    System.out.println(Utils.throwableToString(e));
                    }
                }

            // For a representation, the fully qualified implementation class name is searched
            // among javadoc entries; for class com.x.Foo the query is title:(com.x.Foo) AND
            // category:javadoc.
            if (meta instanceof IRepresentationMeta)
                {
                IRepresentationMeta rm = (IRepresentationMeta)meta;
                String implName = rm.getImplementation().getName();
                INKFRequest req2 = context.createRequest("active:nkseSearch");
                String search = "title:(" + implName + ") AND category:javadoc";
                req2.addArgumentByValue("operand", search);
                req2.setRepresentationClass(IHDSNode.class);
                IHDSNode sr = (IHDSNode)context.issueRequest(req2);
                IHDSNode firstHit = sr.getFirstNode("/hits/hit");
                if (firstHit != null)
                    {
                    float score = Float.parseFloat(firstHit.getFirstValue("score").toString());
                    // A top hit scoring 1.0 or less counts as no match, and no javadoc argument is
                    // added.
                    if (score > 1.0f)
                        {
                        // we take the top hit as an OK match. It is NOT guaranteed to be the *same* version.
                        String documentID = null;
                        String resolverID = null;
                        for (IHDSNode field : firstHit.getNodes("field"))
                            {
                            String name = (String)field.getFirstValue("name");
                            if (name.equals("documentID"))
                                {
                                documentID = (String)field.getFirstValue("value");
                                }
                            else if (name.equals("resolverID"))
                                {
                                resolverID = (String)field.getFirstValue("value");
                                }
                            }
                        // Both fields are needed to resolve the hit to a resource path; if either
                        // is missing the javadoc is skipped.
                        if (documentID != null && resolverID != null)
                            {
                            req2 = context.createRequest("active:nkseSearchResolver");
                            req2.addArgumentByValue("documentID", documentID);
                            req2.addArgumentByValue("resolverID", resolverID);
                            req2.setRepresentationClass(String.class);
                            String path = (String)context.issueRequest(req2);
                            INKFResponseReadOnly resp = context.sourceForResponse("res:" + path);
                            // apparently the javadoc has to be HTML parsed
                            req2 = context.createRequest("active:tagSoup");
                            req2.addArgumentFromResponse("operand", resp);
                            req2.setRepresentationClass(Document.class);
                            Document d = (Document)context.issueRequest(req2);
                            DOMXDA xda = new DOMXDA(d, true);
                            // The namespace is stripped from /html so that the unprefixed //a path
                            // below can match the anchors.
                            xda.removeNS("/html", "");
                            // rewrite the links from the javadoc in so they actually work
                            int lastSlash = path.lastIndexOf("/");
                            // Hrefs are prefixed with the directory of the resolved page: path
                            // /api/org/x/Foo.html gives base /api/org/x/, so href Bar.html becomes
                            // /api/org/x/Bar.html.
                            String javadocBase = path.substring(0, lastSlash + 1);
                            IXDAIterator i = xda.iterator("//a");
                            while (i.hasNext())
                                {
                                i.next();
                                try
                                    {
                                    // An anchor whose href can't be read or set is left as it is.
                                    String href = i.getText("@href", false);
                                    i.setText("@href", javadocBase + href);
                                    }
                                catch (Exception e)
                                    {
                                    // ignore 
                                    }
                                }
                            req.addArgumentByValue("javadoc", xda.getDocument());
                            }
                        }
                    }
                }
            // The endpoint and prototype branches exclude each other, while the representation
            // check above and the space check below run independently of them.
            if (meta instanceof IPhysicalEndpointMeta)
                {
                Class<IEndpoint> impl = ((IPhysicalEndpointMeta)meta).getImplementation();
                ProtoMap protoMap = (ProtoMap)context.source("active:moduleListProtoMap", ProtoMap.class);
                // A null prototype hash skips both the proto argument and the state plugin.
                String protoHash = protoMap.getPrototypeHashFor(impl);
                if (protoHash != null)
                    {
                    IPrototypeMeta protoMeta = (IPrototypeMeta)deployedModules.metadataForHash(protoHash);
                    HDSBuilder b = new HDSBuilder();
                    b.pushNode("proto");
                    b.addNode("name", protoMeta.getName());
                    b.addNode("hash", protoHash);
                    req.addArgumentByValue("proto", b.getRoot());

                    // plugins representation is reused until it expires
                    ExplorerPluginsRepresentation plugins = getPlugins(context);
                    // Null when no viewer plugin is configured for the prototype, in which case no
                    // statePlugin argument is added.
                    Object statePluginView = plugins.generatePhysicalEndpointView(context, deployedModules, protoHash, hash);
                    if (statePluginView != null)
                        {
                        req.addArgumentByValue("statePlugin", statePluginView);
                        }
                    }
                }
            else if (meta instanceof IPrototypeMeta)
                {
                ProtoMap protoMap = (ProtoMap)context.source("active:moduleListProtoMap", ProtoMap.class);
                Class<IEndpoint> implClass = ((IPrototypeMeta)meta).getImplementation();
                String locatedHash = protoMap.getPrototypeHashFor(implClass);
                // Instances are grouped under mod nodes by the part of their hash before the first
                // '/', so every instance hash must contain a '/'. A new mod node starts whenever
                // that prefix changes: m1/a, m1/b, m2/c give mod m1 with two inst nodes and mod m2
                // with one. A module whose instances are not adjacent gets one mod node per run.
                String[] epInstanceHashes = protoMap.getEndpointInstancesOf(locatedHash);
                HDSBuilder b = new HDSBuilder();
                b.pushNode("proto");
                String lastModHash = "";
                for (int i = 0; i < epInstanceHashes.length; i++)
                    {
                    String instHash = epInstanceHashes[i];
                    int instSlash = instHash.indexOf('/');
                    String modHash = instHash.substring(0, instSlash);
                    if (!modHash.equals(lastModHash))
                        {
                        // The empty starting lastModHash means no mod node is open yet, so nothing
                        // is popped before the first one.
                        if (lastModHash.length() > 0)
                            {
                            b.popNode();
                            }
                        lastModHash = modHash;
                        b.pushNode("mod");
                        b.addNode("hash", modHash);
                        IModuleMeta modMeta = (IModuleMeta)deployedModules.metadataForHash(modHash);
                        b.addNode("name", modMeta.getName());
                        }
                    b.pushNode("inst");
                    b.addNode("hash", instHash);
                    Object instance = deployedModules.componentForHash(instHash);
                    b.addNode("toString", instance.toString());
                    b.popNode();
                    }
                req.addArgumentByValue("proto", b.getRoot());
                }

            if (meta instanceof ISpaceMeta)
                {
                SpaceGraph sg = (SpaceGraph)context.source("active:moduleListSpaceGraph", SpaceGraph.class);
                // When getEdgesIn returns null, no refs argument is added.
                SpaceGraph.Edge[] edges = sg.getEdgesIn(hash);
                if (edges != null)
                    {
                    HDSBuilder b = new HDSBuilder(); // allocate a builder!

                    b.pushNode("refs"); // create a node called 'refs'

                    for (SpaceGraph.Edge edge : edges) // each edge references this space from an endpoint
                        {
                        String epHash = edge.getPhysicalEndpointHash();
                        String spHash = edge.getSpaceHash();

                        Object ep = deployedModules.componentForHash(epHash);
                        Object sp = deployedModules.componentForHash(spHash);

                        b.pushNode("ref"); // create ref node
                        b.addNode("epHash", epHash); // add endpoint hash to ref node
                        b.addNode("ep", ep.toString()); // add endpoint toString to ref node
                        b.addNode("spHash", spHash); // add space hash to ref node
                        b.addNode("sp", sp.toString()); // add space toString to ref node
                        b.popNode(); // pop ref node
                        }

                    req.addArgumentByValue("refs", b.getRoot()); // add results to argument 'refs'
                    }
                }

            // By this point every optional argument is attached, and the stylesheet result becomes
            // the panel.
            rep = context.issueRequest(req);
            }
        else
            {
            // Default panel requested.
            context.setCWU(context.getRuntimeSourceIdentifier());
            rep = context.source("res:/tools/explorer/title.xml", Document.class);
            }
        // no caching for these resources
        context.createResponseFrom(rep).setExpiry(INKFResponse.EXPIRY_ALWAYS);
        }

    /**
     * Resolves the space to request documentation in. With an explicit space, module m1 and space
     * s2 give "m1/s2". Otherwise the module's first public space is used, and "none" is returned
     * when the module hash names no module or the module has no public spaces.
     */
    private String getResourceSpaceHash(String aModule, String aSpace, IRepDeployedModules aDeployedModules)
        {
        String result; // explicitly scoped resource
        if (aSpace != null)
            {
            result = aModule + '/' + aSpace;
            }
        // or count on default scoping behaviour (first space returned by getPublicSpaces)
        else
            {
            result = "none";
            IModule module = (IModule)aDeployedModules.componentForHash(aModule);
            if (module != null)
                {
                ISpace[] spaces = module.getPublicSpaces();
                if (spaces.length > 0)
                    {
                    result = aDeployedModules.hashForComponent(spaces[0]);
                    }
                }
            }
        return result;
        }

    private ExplorerPluginsRepresentation getPlugins(INKFRequestContext aContext) throws Exception
        {
        // The field is read once into a local, so the expiry check and the returned representation
        // refer to the same response even if another call replaces the field meanwhile.
        INKFResponseReadOnly<ExplorerPluginsRepresentation> lastPluginsResponse = mPluginsResponse;
        if (lastPluginsResponse == null || lastPluginsResponse.isExpired())
            {
            lastPluginsResponse = aContext.sourceForResponse("active:explorerPlugins", ExplorerPluginsRepresentation.class);
            mPluginsResponse = lastPluginsResponse;
            }
        return lastPluginsResponse.getRepresentation();
        }
    }
