/*
 * Sets one state field of a stateful endpoint from an HTTP request. onSource finds the component
 * for the hash argument and matches the field parameter by name against the endpoint's state
 * metadata. It then converts the value parameter to that field's type, calls setState and replies
 * with a short confirmation. Each failure ends in an NKFException without any state being changed.
 */
package tools.explorer;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.meta.IEndpointStateMeta;
import org.dorvitor.layer0.meta.IPhysicalEndpointFieldMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class EPStateAccessor extends StandardAccessorImpl
    {

    public void onSource(INKFRequestContext aContext) throws Exception
        {
        String hash = aContext.getThisRequest().getArgumentValue("hash");
        IRepDeployedModules deployedModules = (IRepDeployedModules)aContext.source("active:moduleList", IRepDeployedModules.class);
        Object component = deployedModules.componentForHash(hash);
        // A hash with no component, or a component without state metadata, ends in the "not a
        // stateful endpoint" error.
        if (component != null && component instanceof IEndpointStateMeta)
            {
            IEndpointStateMeta ep = (IEndpointStateMeta)component;
            IHDSNode params = (IHDSNode)aContext.source("httpRequest:/params", IHDSNode.class);
            String field = (String)params.getFirstValue("field");
            IPhysicalEndpointFieldMeta[] fieldMetas = ep.getStateMeta();
            IPhysicalEndpointFieldMeta fieldMeta = null;
            // The first field whose name equals the parameter exactly is used.
            for (int i = 0; i < fieldMetas.length; i++)
                {
                if (field.equals(fieldMetas[i].getName()))
                    {
                    fieldMeta = fieldMetas[i];
                    break;
                    }
                }
            if (fieldMeta == null)
                {
                throw new NKFException("state field not found on endpoint");
                }
            else if (!fieldMeta.isSetable())
                {
                throw new NKFException("state field not editable");
                }
            else
                {
                String value = (String)params.getFirstValue("value");
                Class fieldType = fieldMeta.getType();
                Object rep;
                // A String field takes the value as sent, and a Void field receives null whatever
                // value was sent. Any other type is converted from the String by transreption.
                if (fieldType == String.class)
                    {
                    rep = value;
                    }
                else if (fieldType == Void.class)
                    {
                    rep = null;
                    }
                else
                    {
                    rep = aContext.transrept(value, fieldType);
                    }

                ep.setState(field, rep);
                aContext.createResponseFrom("value updated");
                }
            }
        else
            {
            throw new NKFException("not a stateful endpoint");
            }
        }
    }
