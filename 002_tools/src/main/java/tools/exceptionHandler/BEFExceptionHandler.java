/*
 * Renders an exception passed as the operand argument in one of three forms chosen from the HTTP
 * request. onSource reads the parsed Accept header. When no entry asks for HTML it calls onRaw for
 * a plain-text summary. Otherwise it runs the exception through an XSLT stylesheet: onBEF uses the
 * shorter stylesheet and adds control-panel headers when a bef argument is present, and onFEF uses
 * the full stylesheet when it is not. Each branch sources the operand itself and sets the
 * response.
 */
package tools.exceptionHandler;

import javax.servlet.http.HttpServletRequest;

import org.dorvitor.http.util.AcceptHeaderParser;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.xml.xda.IXDAReadOnly;

public class BEFExceptionHandler extends StandardAccessorImpl
    {

    public BEFExceptionHandler()
        {
        // Declared thread safe; the handler has no fields, so all per-request state lives in the
        // context.
        declareThreadSafe();
        }

    @Override
    public void onSource(INKFRequestContext aContext) throws Exception
        {
        
        //determine if user-agent would like HTML.
        HttpServletRequest httpServletRequest = (HttpServletRequest)aContext.source("httpRequest:/advanced/HttpServletRequest");

        IHDSNode accept = AcceptHeaderParser.getAcceptHeaderState(httpServletRequest);
        boolean desireHTML = false;
        // One entry is enough: a value such as text/html or application/xhtml+xml contains "html"
        // and selects an HTML rendering, while application/json alone leaves desireHTML false.
        for(Object value:accept.getValues("/headers/Accept/entry/value"))
            {
            if (((String)value).contains("html"))
                {
                desireHTML = true;
                }
            }
        
        //then determine if wrapped control panel requested, to wrap in a BEF...
        if (desireHTML)
            {
            
            // Only the presence of bef matters, not its value.
            boolean bef = aContext.getThisRequest().argumentExists("bef");
            
            if (bef)
                {
                onBEF(aContext);
                }
            else
                {
                onFEF(aContext);
                }
            }
        
        else
            {
            onRaw(aContext);
            }

        }
    
    public void onRaw(INKFRequestContext aContext) throws Exception
        {
        
        IXDAReadOnly ex = (IXDAReadOnly)aContext.source("arg:operand", IXDAReadOnly.class);
        String id  = "Unknown Error";
        String msg = "";
        try
            {

            // The XPath takes the last ex element that has an id, in document order, so when
            // exceptions are nested inside their causes the innermost one is reported. If a lookup
            // throws, the defaults stay: the text may read "Unknown Error" with an empty message,
            // or a real id with an empty message when only the second lookup fails.
            id = ex.getText("(descendant-or-self::ex[id])[last()]/id", true);
            msg = ex.getText("(descendant-or-self::ex[id])[last()]/message", true);
            }
        catch (Exception e)
            {
            //ignore
            }
        StringBuilder sb = new StringBuilder(1024);
        sb.append("Unhandled exception occurred: ");
        sb.append(id).append("\n");
        sb.append(msg).append("\n");
        aContext.createResponseFrom(sb.toString());
        }

    public void onBEF(INKFRequestContext aContext) throws Exception
        {
        IXDAReadOnly ex = (IXDAReadOnly)aContext.source("arg:operand" , IXDAReadOnly.class);
        INKFRequest req = aContext.createRequest("active:xslt");
        req.addArgument("operator", "res:/nkse/style/xsl/format_exception.xsl");
        req.addArgumentByValue("operand", ex);   
        INKFResponseReadOnly respIn = aContext.issueRequestForResponse(req);
        INKFResponse resp = aContext.createResponseFrom(respIn);
        String id  = "Unknown Error";
        String msg = "";
        try
            {

            // Id and message are read with the same fallbacks as onRaw, only to fill the headers
            // below.
            id = ex.getText("(descendant-or-self::ex[id])[last()]/id", true);
            msg = ex.getText("(descendant-or-self::ex[id])[last()]/message", true);
            }
        catch (Exception e)
            {
            //ignore
            }
        
        // Title, subtitle and icon go to whatever wraps this response as a control panel; the body
        // stays the transform result.
        resp.setHeader("WrappedControlPanel", id);
        resp.setHeader("WrappedControlPanelSubtitle", msg);
        resp.setHeader("WrappedControlPanelIcon", "/nkse/style/img/exception.png");
        }
    
    public void onFEF(INKFRequestContext aContext) throws Exception
        {
        IXDAReadOnly ex = (IXDAReadOnly)aContext.source("arg:operand", IXDAReadOnly.class);
        INKFRequest req = aContext.createRequest("active:xslt");
        req.addArgument("operator", "res:/nkse/style/xsl/format_exception_full.xsl");
        req.addArgumentByValue("operand", ex);   
        INKFResponseReadOnly respIn = aContext.issueRequestForResponse(req);
        aContext.createResponseFrom(respIn);
        }
    }
