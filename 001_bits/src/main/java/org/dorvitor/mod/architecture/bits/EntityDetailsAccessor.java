/*
 * Renders a details page for one explorer entity named by the slash-separated "entityId" hash,
 * which is split into module, space and element parts. onSource looks up the entity's metadata in
 * the deployed module list, turns it into a DOM document and builds a single "active:xslt" request
 * around it. Optional arguments are added to that request depending on the metadata type and on
 * whether "ref" was given: documentation, prototype details, a state plugin, a delegate space, or
 * reference lists built by writeSpaceReferences and inline loops. The XSLT output is passed
 * through "active:xrl2", and the entity's name, description and icon go into response headers.
 * getResourceSpaceHash supplies the space hash used for the stylesheet argument and for icon URLs.
 */
package org.dorvitor.mod.architecture.bits;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.ext.system.representation.impl.ProtoMap;
import org.dorvitor.ext.system.representation.impl.RepresentationReferences;
import org.dorvitor.ext.system.representation.impl.SpaceGraph;
import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.meta.IEndpointMeta;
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
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSPredicateFactory;
import org.dorvitor.mod.architecture.ISERep;
import org.dorvitor.mod.architecture.Utils;
import org.dorvitor.module.standard.endpoint.IStandardOverlay;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.xml.xda.DOMXDA;
import org.dorvitor.xml.xda.XPathLocationException;
import org.w3c.dom.Document;

/**
 * Holds no fields, so every request is handled only from its own arguments and the resources it
 * sources.
 */
public class EntityDetailsAccessor extends StandardAccessorImpl
{
    /**
     * Builds the page in a fixed order: split the hash, gather metadata, add the XSLT arguments,
     * issue XSLT and then xrl2, and finally read name, description and icon from the metadata
     * document; a missing entityId skips all of this and yields a response from a null
     * representation.
     */
    @Override
    public void onSource(INKFRequestContext context) throws Exception
    {
        INKFRequestReadOnly reqIn=context.getThisRequest();
        String hash = reqIn.getArgumentValue("entityId");
        // Only the presence of "ref" matters; its value is never read, and it switches the page
        // from documentation to reference listings.
        boolean references = (reqIn.argumentExists("ref"));
        
        // These defaults reach the headers unchanged when no hash is given, so the name header is
        // then set to null and desc to the empty string.
        String icon = null;
        String name = null;
        String desc = "";
        
        Object rep=null;
        if (hash!=null)
            {
            String moduleHash = null;
            String spaceHash = null;
            String elementHash = null;
            
            // Example: "m/s/e/x" gives module "m", space "s" and element "e/x", since everything
            // after the second slash is the element; "m/s" gives a null element; "m" alone leaves
            // both space and element null.
            int slashIndex = hash.indexOf('/');
            if (slashIndex >= 0)
                {
                moduleHash = hash.substring(0, slashIndex);
                int secondSlashIndex = hash.indexOf('/', slashIndex + 1);
                // A second slash searched from slashIndex + 1 can only be found at index 1 or
                // later, so this test just means a second slash exists.
                if (secondSlashIndex > 0)
                    {
                    spaceHash = hash.substring(slashIndex + 1, secondSlashIndex);
                    elementHash = hash.substring(secondSlashIndex + 1);
                    }
                else
                    {
                    spaceHash = hash.substring(slashIndex + 1);
                    }
                }
            else
                {
                moduleHash = hash;
                }
            
            // Sourced once and reused for every hash and metadata lookup below.
            IRepDeployedModules deployedModules = (IRepDeployedModules)context.source("active:moduleList",IRepDeployedModules.class);
            String resourceSpaceHash = getResourceSpaceHash(moduleHash, spaceHash, deployedModules);
            
            // The lookup uses the whole hash, so module, space and element entities are all
            // resolved the same way; an unknown hash ends the request with an NKFException.
            IMetaRepresentation meta = deployedModules.metadataForHash(hash);
            if (meta == null)
            {
                throw new NKFException("Explorer entity not found", hash);
            }
            
            // Example: "m/s/e" gives parent "m/s"; a bare module hash "m" has no slash and gets
            // "".
            int lastSlash = hash.lastIndexOf('/');
            String parentHash = lastSlash >= 0 ? hash.substring(0, lastSlash) : "";
            
            Document metaDoc = (Document)context.transrept(meta,Document.class);
            String pageId="ed"+Utils.getUniqueId();
            // Makes this accessor's runtime source identifier the current working URI before the
            // XSLT request is created.
            context.setCWU(context.getRuntimeSourceIdentifier());
            INKFRequest req = context.createRequest("active:xslt");
            req.addArgument("operator","res:/org/dorvitor/mod/architecture/bits/styleEntityDetails.xsl");
            req.addArgumentByValue("resourceSpaceHash",resourceSpaceHash);
            req.addArgumentByValue("parentHash",parentHash);
            req.addArgumentByValue("hash",hash);
            req.addArgumentByValue("pageId",pageId);
            req.addArgumentByValue("operand",metaDoc);
            // Passed as an identifier rather than by value, so the module list document is
            // requested by the XSLT side as part of its own evaluation.
            req.addArgument("deployed","active:moduleListDoc");
            
            // add documentation if available
            if (elementHash != null && !references) {
                String doc;
                INKFRequest searchReq = context.createRequest("active:nkseSearch");
                // The element hash is searched as a quoted phrase in the eid field; Lucene's
                // whitespace analyzer splits only on whitespace, so punctuation in the hash does
                // not break it into tokens.
                searchReq.addArgumentByValue("operand", "eid:\"" + elementHash + "\"");
                searchReq.addArgumentByValue("analyzer","org.apache.lucene.analysis.WhitespaceAnalyzer");
                searchReq.setRepresentationClass(IHDSNode.class);
                IHDSNode searchResult = (IHDSNode)context.issueRequest(searchReq);
                // A null search result adds no "hrd" argument at all, so the stylesheet then gets
                // no documentation.
                if (searchResult != null)
                {
                    IHDSNodeList fields = searchResult.getNodes("/hits/hit/field");
                    // Takes the value of the first "field" node whose name child is "documentID"
                    // across all hits; if none matches, the raw renderer branch below is used.
                    String documentID = (String)fields.filter(HDSPredicateFactory.namedChildStringEquals("name", "documentID")).getFirstValue("value");
                    if (documentID != null) {
                    // have entry in documentation index - render it directly
                        searchReq = context.createRequest("active:documentationEntry");
                        searchReq.addArgument("id", documentID);
                        Object docentry = context.issueRequest(searchReq);
                        
                        searchReq = context.createRequest("active:docRendererInner");
                        searchReq.addArgumentByValue("docentry", docentry);
                        searchReq.setRepresentationClass(String.class);
                        doc = (String)context.issueRequest(searchReq);
                        req.addArgumentByValue("hrd", doc);
                    }
                    else {
                        // no entry in documentation index - render the endpoint doc via the raw renderer
                        String docsrc="{endpoint}"+hash+"{/endpoint}";
                        searchReq = context.createRequest("active:rawDocRenderer");
                        searchReq.addArgumentByValue("docsrc", docsrc);
                        searchReq.setRepresentationClass(String.class);
                        doc = (String)context.issueRequest(searchReq);
                        req.addArgumentByValue("hrd", doc);
                    } 
                }

            }
            // Kept outside the branch because the icon fallback near the end needs the prototype's
            // hash and metadata.
            String protoHash = null;
            IPrototypeMeta protoMeta = null;
            // Because the references branch is an else-if, prototype reference lists are built
            // only for metadata that is not a physical endpoint.
            if (meta instanceof IPhysicalEndpointMeta) {
                Class <IEndpoint> impl = ((IPhysicalEndpointMeta) meta).getImplementation();
                
                ProtoMap protoMap = (ProtoMap)context.source("active:moduleListProtoMap",ProtoMap.class);
               
                protoHash = protoMap.getPrototypeHashFor(impl);
                // Without a known prototype for the implementation class, no proto, statePlugin or
                // delegateSpace arguments are added.
                if (protoHash != null) {
                    // Casts whatever metadata the prototype hash maps to; this code relies on it
                    // being prototype metadata.
                    protoMeta = (IPrototypeMeta)deployedModules.metadataForHash(protoHash);
                    HDSBuilder builder = new HDSBuilder();
                    builder.pushNode("proto") ;
                    builder.addNode("name", protoMeta.getName());
                    builder.addNode("hash", protoHash);
                    req.addArgumentByValue("proto", builder.getRoot());
                    
                    //Include a state plugin if a view is configured for this prototype
                    ISERep config = (ISERep)context.source("active:seConfig",ISERep.class);
                    String viewId = null;
                    
                    // Views are matched by comparing this identifier's string form with each
                    // view's "prototype" value.
                    String implId=protoMeta.getIdentifier().toString();
                    IHDSNodeList views = config.getViewsFor("prototypeInstanceState");
                    // The first matching view wins because of the break; later views for the same
                    // prototype are ignored.
                    for (IHDSNode view : views)
                    {
                        String prototype  = (String)view.getFirstValue("prototype");
                        if (prototype.equals(implId))
                        {
                            //match
                            viewId = (String)view.getFirstValue("id");
                            break;
                        }
                    }
                    if (viewId!=null)
                    {
                        // The view is generated for the entity hash, and its response is attached
                        // directly as the "statePlugin" argument.
                        INKFResponseReadOnly viewResponse = config.generateView(viewId, hash, context);
                        req.addArgumentFromResponse("statePlugin", viewResponse);
                    }
                    //Also add delegate space for standard overlays
                    if (IStandardOverlay.class.isAssignableFrom(impl))
                    {
                        ISpace delegateSpace = (ISpace)((IPhysicalEndpointMeta) meta).getAdditionalFields().getValue("space");
                        String delegateSpaceHash = deployedModules.hashForComponent(delegateSpace);
                        HDSBuilder delegateBuilder = new HDSBuilder();
                        delegateBuilder.pushNode("delegateSpace") ;
                        delegateBuilder.addNode("name", delegateSpace.toString());
                        delegateBuilder.addNode("hash", delegateSpaceHash);
                        req.addArgumentByValue("delegateSpace", delegateBuilder.getRoot());
                    }
                }
                
            }
            else if (references)
            {
                if (meta instanceof IPrototypeMeta) {
                    ProtoMap protoMap = (ProtoMap)context.source("active:moduleListProtoMap",ProtoMap.class);
                    Class <IEndpoint> impl = ((IPrototypeMeta) meta).getImplementation();
                   
                    String locatedHash = protoMap.getPrototypeHashFor(impl);
                    // Each returned instance hash becomes one reference; the method relies on
                    // getPrototypeHashFor finding this prototype's implementation again.
                    String[] epInstanceHashes = protoMap.getEndpointInstancesOf(locatedHash);
                    HDSBuilder builder = new HDSBuilder();
                    builder.pushNode("refs") ;
                    // Example: instance "m/s/e" gives modHash "m" and space hash "m/s"; each
                    // instance adds a "ref" node with names and an "inst" node with hash and
                    // toString as siblings under "refs".
                    for (int i = 0; i < epInstanceHashes.length; i++)
                    {
                        String instHash = epInstanceHashes[i];
                        int j;
                        j = instHash.indexOf('/');
                        String modHash = instHash.substring(0, j);
                        j = instHash.lastIndexOf('/');
                        String sHash = instHash.substring(0, j);
                        builder.pushNode("ref");
                            builder.addNode("modHash", modHash);
                            IMetaRepresentation modMeta = deployedModules.metadataForHash(modHash);
                            builder.addNode("mod", modMeta.getName());
                            builder.addNode("spHash", sHash);
                            IMetaRepresentation spaceMeta = deployedModules.metadataForHash(sHash);
                            builder.addNode("sp", spaceMeta.getName());
                            builder.addNode("epHash", instHash);
                            Object instance = deployedModules.componentForHash(instHash);
                            builder.addNode("ep", instance.toString());
                        builder.popNode();
                        builder.pushNode("inst");
                            builder.addNode("hash", instHash);
                            builder.addNode("toString", instance.toString());
                        builder.popNode();
                    }
                    req.addArgumentByValue("refs", builder.getRoot());

                }
            }

            // render logical representation references if applicable
            if (references && (meta instanceof IRepresentationMeta)) {
                // The representation's references are looked up under the space of the physical
                // endpoint it originates from rather than under its own hash.
                String originPhysicalHash = Utils.findOriginatingPhysicalEndpoint(hash, deployedModules);
                int j = originPhysicalHash.lastIndexOf('/');
                // Example: originPhysicalHash "m/s/p" gives originSpaceHash "m/s/" including the
                // slash, and with hash "x/y/r" the lookup key becomes "m/s/r".
                String originSpaceHash = originPhysicalHash.substring(0, j + 1);
                j = hash.lastIndexOf('/');
                String originRepHash = originSpaceHash + hash.substring(j + 1);
                RepresentationReferences repMap = (RepresentationReferences)context.source("active:moduleListRepMap", RepresentationReferences.class);
                String[] repInstanceHashes = repMap.getReferencesTo(originRepHash);
                HDSBuilder builder = new HDSBuilder();
                builder.pushNode("refs") ;
                // With no references recorded, an empty "refs" node is still passed to the
                // stylesheet.
                if (repInstanceHashes != null) {
                    for (int i = 0; i < repInstanceHashes.length; i++)
                    {
                        String instHash = repInstanceHashes[i];
                        // Same split as the prototype listing: module before the first slash,
                        // space before the last slash, and each referencing hash's metadata name
                        // stored as "lep".
                        j = instHash.indexOf('/');
                        String modHash = instHash.substring(0, j);
                        j = instHash.lastIndexOf('/');
                        String sHash = instHash.substring(0, j);
                        builder.pushNode("ref");
                            builder.addNode("modHash", modHash);
                            IMetaRepresentation modMeta = deployedModules.metadataForHash(modHash);
                            builder.addNode("mod", modMeta.getName());
                            builder.addNode("spHash", sHash);
                            IMetaRepresentation spaceMeta = deployedModules.metadataForHash(sHash);
                            builder.addNode("sp", spaceMeta.getName());
                            builder.addNode("lepHash", instHash);
                            IMetaRepresentation epMeta = deployedModules.metadataForHash(instHash);
                            builder.addNode("lep", epMeta.getName());
                        builder.popNode();
                    }
                }
                req.addArgumentByValue("refs", builder.getRoot());
            }
    
            // render space graph references if applicable
            if (references && (meta instanceof ISpaceMeta)) {
                HDSBuilder builder = new HDSBuilder();
                builder.pushNode("refs") ;
                
                SpaceGraph sg = (SpaceGraph)context.source("active:moduleListSpaceGraph",SpaceGraph.class);
                SpaceGraph.Edge[] edges = sg.getEdgesIn(hash);
                if (edges != null)
                {
                    writeSpaceReferences(edges, builder, deployedModules);
                }
                
                req.addArgumentByValue("refs", builder.getRoot());
            }

            // render space dependency references if applicable
            if (references && (meta instanceof IModuleMeta)) {
                IModule module = (IModule)deployedModules.componentForHash(hash);
                HDSBuilder builder = new HDSBuilder();
                builder.pushNode("refs") ;
                SpaceGraph sg = (SpaceGraph)context.source("active:moduleListSpaceGraph",SpaceGraph.class);
                if (module != null)
                {
                    ISpaceWithIdentity[] spaces = module.getPublicSpaces();
                    for (ISpaceWithIdentity identity : spaces)
                    {
                        String sh = deployedModules.hashForComponent(identity);
                        SpaceGraph.Edge[] edges = sg.getEdgesIn(sh);
                        if (edges != null)
                        {
                            writeSpaceReferences(edges, builder, deployedModules);
                        }
                    }
                }
                req.addArgumentByValue("refs", builder.getRoot());
            }
            
            // Issued only after every optional argument is in place, since the request cannot be
            // changed after this call.
            rep = context.issueRequest(req);
            
            // pass through xrl2
            req = context.createRequest("active:xrl2");
            req.addArgumentByValue("template", rep);
            rep = context.issueRequest(req);
            
           
            DOMXDA metaXDA = new DOMXDA(metaDoc,false);
            try
            {
                // A missing /meta/icon throws XPathLocationException, which is swallowed; an empty
                // path also falls through to the default icons.
                String iconPath = metaXDA.getText("/meta/icon",true);
                if (iconPath.length() > 0)
                {
                    // Example: resourceSpaceHash "m/s" and iconPath "img/a.png" give
                    // "/tools/cr/m/s/img/a.png".
                    icon = "/tools/cr/" + resourceSpaceHash + "/" + iconPath;
                }
            }
            catch (XPathLocationException e) {}
            // Checks run in order and the first matching type picks the icon, so the
            // physical-endpoint branch is reached only when the metadata matches none of the
            // earlier types; if none match at all, icon stays null and no icon header is set.
            if (icon == null)
            {
                if (meta instanceof IRepresentationMeta)
                {
                    icon = "/tools/ae/pub/images/48/Representation48.png";
                }
                else if (meta instanceof IPrototypeMeta)
                {
                    icon = "/tools/ae/pub/images/48/Prototype48.png";
                }
                else if (meta instanceof IEndpointMeta)
                {
                    icon = "/tools/ae/pub/images/48/Endpoint48.png";
                }
                else if (meta instanceof ISpaceMeta)
                {
                    icon = "/tools/ae/pub/images/48/Space48.png";
                }
                else if (meta instanceof IModuleMeta)
                {
                    icon = "/tools/ae/pub/images/48/Module48.png";
                }
                else if (meta instanceof IPhysicalEndpointMeta)
                {
                    if (protoMeta != null)
                    {
                        IIdentifier protoIcon = protoMeta.getIcon();
                        if (protoIcon != null)
                        {
                            // Example: protoHash "m/s/p" gives "m/s"; this overwrite happens after
                            // the XSLT request was issued, so it only changes the icon URL.
                            int slashPos = protoHash.lastIndexOf('/');
                            resourceSpaceHash = protoHash.substring(0, slashPos);
                            icon = "/tools/cr/" + resourceSpaceHash + "/" + protoIcon.toString();
                        }
                    }
                    if (icon == null)
                    {
                        icon = "/tools/ae/pub/images/48/Physical48.png";
                    }
                }
            }

            // Unlike icon and desc, this read is not guarded, so a missing /meta/name throws out
            // of onSource.
            name = metaXDA.getText("/meta/name",true);
            try
            {
                // When /meta/desc is missing the exception is swallowed and desc stays "".
                desc = metaXDA.getText("/meta/desc",true);
            }
            catch (XPathLocationException e) {}
        }   
        
        
        INKFResponse resp = context.createResponseFrom(rep);
        // The response expires immediately, so the page is rebuilt on every request rather than
        // served from cache.
        resp.setExpiry(INKFResponse.EXPIRY_ALWAYS);
        resp.setHeader("WrappedControlPanel", name);
        resp.setHeader("WrappedControlPanelSubtitle", desc);
        if (icon != null)
            resp.setHeader("WrappedControlPanelIcon", icon);
        
    }
    
    /**
     * Appends one "ref" node per edge with endpoint, space and module hashes and names; the module
     * hash is the space hash up to its first slash, so a space hash without a slash makes
     * substring throw.
     */
    private void writeSpaceReferences(SpaceGraph.Edge[] edges, HDSBuilder b, IRepDeployedModules deployedModules)
    {
        for (SpaceGraph.Edge edge : edges)
        {
            String epHash = edge.getPhysicalEndpointHash();
            String spHash = edge.getSpaceHash();
            String modHash = spHash.substring(0, spHash.indexOf('/'));
            Object ep = deployedModules.componentForHash(epHash);
            IMetaRepresentation sp = deployedModules.metadataForHash(spHash);
            IMetaRepresentation mod = deployedModules.metadataForHash(modHash);
            b.pushNode("ref");
            b.addNode("epHash", epHash);
            b.addNode("ep", ep.toString());
            b.addNode("spHash", spHash);
            b.addNode("sp", sp.getName());
            b.addNode("modHash", modHash);
            b.addNode("mod", mod.getName());
            b.popNode();
        }
    }
    
    /**
     * Example: module "m" with space "s" gives "m/s"; with no space it gives the hash of the
     * module's first public space, or "none" when the module is not found or has no public spaces.
     */
    private String getResourceSpaceHash(String aModule, String aSpace, IRepDeployedModules aDeployedModules)
    {
        String result;
        if (aSpace != null)
        {
            result = aModule + "/" + aSpace;
        }
        else
        {
            result = "none";
            IModule module = (IModule)aDeployedModules.componentForHash(aModule);
            if (module != null)
            {
                ISpaceWithIdentity[] publicSpaces = module.getPublicSpaces();
                if (publicSpaces.length > 0)
                {
                    result = aDeployedModules.hashForComponent(publicSpaces[0]);
                }
            }
        }
        return result;
    }
}
