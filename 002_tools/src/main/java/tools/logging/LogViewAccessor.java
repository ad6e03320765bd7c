/*
 * Serves a paged view of one log, rendered through an XSLT stylesheet. It reads the HTTP
 * parameters and the configured log levels, and works out the log id, the page size and the
 * offset. It then asks the viewLog endpoint for that slice of records. With no parameters at all,
 * it picks the first log that has a file value and uses the defaults. Otherwise it reads log,
 * records and offset from the parameters and moves the offset by one page when a prev, next or end
 * button was pressed. The resolved values go back to the stylesheet as httpParam, so the next page
 * request carries them forward.
 */
package tools.logging;

import java.util.Iterator;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class LogViewAccessor extends StandardAccessorImpl
    {
    public LogViewAccessor()
        {
        }

    @SuppressWarnings("unchecked")
    public void onSource(final INKFRequestContext aContext) throws Exception
        {
        //read the http parms
        IHDSNode param = (IHDSNode)aContext.source("httpRequest:/params",IHDSNode.class);

        //fetch the log levels
        IHDSNode logs = (IHDSNode)aContext.source("dorvitor:/logLevels",IHDSNode.class);
 
        //Stores params. to be used to build the results view.
        String logId = null;
        // Defaults of 20 records at offset 0 stay in force when no parameters are sent or when
        // parsing stops early.
        int records = 20;
        int offset = 0;
        
        // Labelled block, so finding a file appender can leave both the loop and the block in one
        // step.
        search:{
            // An empty parameter set is treated as a first visit, with no log chosen yet.
            if (param.getChildren().length == 0)
                {
                //check for a file appender 
                for (IHDSNode log: logs.getNodes("/logs/log"))
                    {
                    if (log.getFirstValue("file") != null)
                        {
                        // The first log entry with a file value wins; later entries are not
                        // checked.
                        logId = log.getFirstValue("id").toString();
                        break search;
                        }
                    }
                }              
            else
                {
                //params are normally present 
                try
                    {
                    logId = param.getFirstValue("log").toString();
                    // Parsing runs in the order log, records, offset, and any exception is
                    // swallowed. If records fails to parse, logId is already set but records and
                    // offset keep 20 and 0.
                    records = Integer.parseInt(param.getFirstValue("records").toString());
                    offset = Integer.parseInt(param.getFirstValue("offset").toString());
                    }
                catch (Exception e)
                    {
                    //ignore
                    }
                
                
                //check for navigation buttons in the parms.
                if (param.getNodes("prev.x").size()>0)
                    {
                    //go backwards
                    offset+=records;
                    }
                else if(param.getNodes("next.x").size()>0)
                    {
                    // Only one button is honoured, and prev is checked first. With records 20 and
                    // offset 40, prev gives 60 and next gives 20.
                    offset-=records;
                    }
                else if(param.getNodes("end.x").size()>0)
                    {
                    // End jumps back to offset zero.
                    offset=0;
                    }
                }
            }
        
        //we now have the control parms to build the stateful view by using
        //them to overwrite the default controls.    
        HDSBuilder b = new HDSBuilder();
        // The builder's root replaces param, so the stylesheet sees the resolved values rather
        // than the raw request parameters.
        b.addNode("log",logId);
        b.addNode("records",records);
        b.addNode("offset",offset);
        param = b.getRoot();

        //then fetch the log records shown in the view
        INKFResponseReadOnly logRecords = null;
        // When no log was chosen, no records are fetched and the stylesheet gets no records
        // argument.
        if (logId != null)
            {
            INKFRequest req = aContext.createRequestToEndpoint("viewLog");
            req.addArgument("log",logId);
            req.addArgument("offset", Integer.toString(offset));
            req.addArgument("count", Integer.toString(records));
            // Offset and count are passed as strings in the viewLog request.
            logRecords = aContext.issueRequestForResponse(req);
            }
        
        
        //Then build our final control display
        INKFRequest req = aContext.createRequest("active:xslt");
        req.addArgument("operator", "res:/tools/logging/styleLogView.xsl");
        req.addArgumentByValue("operand", logs);
        if(logRecords != null)
            {
            req.addArgumentFromResponse("records", logRecords);        
            }
        req.addArgumentByValue("httpParam", param);
        // The transform is asked for the same representation class that this request's caller
        // wants.
        req.setRepresentationClass(aContext.getThisRequest().getRepresentationClass());
        INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);
        
        // Headers mark the result to be wrapped as a wide control panel.
        INKFResponse respOut = aContext.createResponseFrom(resp);
        respOut.setHeader("WrappedControlPanel", true);
        respOut.setHeader("WrappedControlPanelWide", true);
        }

    }
