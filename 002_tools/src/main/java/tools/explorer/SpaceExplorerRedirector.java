/*
 * Redirects to the space details view of the module holding a space at a version. It looks up
 * nodes for the space argument in the inverted module list document and reads the version and
 * module hash from each node's parent. The first exact version match supplies the hash, and no
 * match ends in an NKFException naming both space and version.
 */
package tools.explorer;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSInversion;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/** given a space and version, redirects to the details view of the module holding that space */
public class SpaceExplorerRedirector extends StandardAccessorImpl
    {

    public SpaceExplorerRedirector()
        {
        // Declared thread safe; the accessor has no fields.
        declareThreadSafe();
        }

    @Override
    public void onSource(INKFRequestContext context) throws Exception
        {
        String space = context.getThisRequest().getArgumentValue("space");
        String version = context.getThisRequest().getArgumentValue("version");

        IHDSInversion hdsi = (IHDSInversion)context.source("active:moduleListDoc", IHDSInversion.class);

        // get the module hash for that space
        IHDSNodeList nl = hdsi.getNodes(space);

        String hash = null;
        // Versions compare as exact strings, so "1.0" does not match "1.0.0", and the loop stops
        // at the first match.
        for (int i = 0; i < nl.size(); i++)
            {
            IHDSNode n = nl.get(i);
            IHDSNode parent = n.getParent();
            String testv = parent.getFirstValue("version").toString();
            if (testv.equals(version))
                {
                hash = (String)n.getParent().getFirstValue("hash");
                break;
                }
            }

        if (hash == null)
            {
            throw new NKFException("No module found for " + space + " " + version);
            }
        context.sink("httpResponse:/redirect", "/tools/ae/view/spaceDetails/" + hash);
        }
    }
