/*
 * Checks how a failed request is rendered according to the requested type and path: plain text
 * with the innermost id and message, an HTML fragment with control panel headers under /tools, or
 * a full error page elsewhere. It also covers an exception with no id that is issued straight to
 * the handler.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.dorvitor.container.impl.HttpBridge;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.junit.Test;

/** A failed request rendered as text, as a wrapped fragment, or as a whole page. */
public class ExceptionHandlerTest
    {
    @Test
    public void plainTextGivesTheInnermostIdAndMessage() throws Exception
        {
        Running.Reply r = Running.get("/tools/explorer/detail?hash=nope", "text/plain");
        assertEquals(500, r.mStatus);
        // The body is exactly the id line and the message line, each ending in a newline.
        assertEquals("Unhandled exception occurred: Explorer entity not found\nnope\n", r.mBody);
        }

    @Test
    public void htmlUnderToolsGivesTheWrappedFragment() throws Exception
        {
        Running.Reply r = Running.get("/tools/explorer/detail?hash=nope", "text/html");
        assertTrue(r.mBody.startsWith("<div class=\"exception\"><div class=\"ex\"><h3>Explorer entity not found</h3><p>nope</p>"));
        assertEquals("Explorer entity not found", r.header("WrappedControlPanel"));
        assertEquals("nope", r.header("WrappedControlPanelSubtitle"));
        }

    @Test
    public void htmlElsewhereGivesTheFullPage() throws Exception
        {
        Running.Reply r = Running.get("/nothing/here", "application/xhtml+xml");
        assertTrue(r.mBody.contains("<title>Exception: Request Resolution Failure</title>"));
        // Outside /tools no control panel header is set.
        assertEquals(null, r.header("WrappedControlPanel"));
        }

    @Test
    public void operandWithNoIdGivesUnknownError() throws Exception
        {
        // The kernel must be running before sKernel is read.
        Running.start();
        // Every method of the proxy returns a one-element enumeration of text/plain, so header
        // lookups see plain text as the accepted type.
        HttpServletRequest http = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
            (aProxy, aMethod, aArgs) -> Collections.enumeration(Collections.singletonList("text/plain")));
        NKFRequestImpl req = new NKFRequestImpl("active:exceptionHandler", null);
        req.addArgumentByValue("operand", "<ex><message>lost</message></ex>");
        Kernel k = Running.sKernel;
        // The operand has a message but no id: the id becomes Unknown Error and the message line
        // is empty, so lost is not shown.
        assertEquals("Unhandled exception occurred: Unknown Error\n\n", k.issue(req, k.getPublicScope(HttpBridge.exchangeSpace(new HttpBridge.Exchange(http)))).getRepresentation());
        }
    }
