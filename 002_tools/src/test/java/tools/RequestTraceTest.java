/*
 * Tests the request trace page at /tools/requesttrace over HTTP through Running.get, which boots
 * the shared kernel once and serves it on a local port. Most tests go through trace, which builds
 * the query from a space, an action and a request, and asks for text/plain. The assertions match
 * exact HTML fragments, so a change to the tool's markup breaks them even when the trace is right.
 * Spaces are passed as the deployed hashes that Running.space returns, not as raw ids.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;

/** The request trace tool: resolve, execute or display a request issued in a chosen space. */
public class RequestTraceTest
    {
    /**
     * The uri is URL-encoded because it can hold ':', '/', '<' and '>', as the XML request in
     * requestGivenAsXMLIsBuiltAndRun does.
     */
    private static String trace(String aSpace, String aUri, String aAction) throws Exception
        {
        return Running.get("/tools/requesttrace?space=" + Running.space(aSpace) + "&verb=1&action1=" + aAction + "&uri=" + URLEncoder.encode(aUri, "UTF-8"), "text/plain").mBody;
        }

    @Test
    public void noActionGivesTheForm() throws Exception
        {
        // With no action and the default Accept of text/html, the tool returns its form: each
        // space is an option whose value is its hash.
        String page = Running.get("/tools/requesttrace").mBody;
        assertTrue(page.contains("<option value=\"" + Running.space("urn:test:explore:impl") + "\">Zebra Test / Impl</option>"));
        assertTrue(page.contains("<button name=\"action1\" type=\"submit\" value=\"display\">"));
        }

    @Test
    public void resolveShowsTheEndpointScopeAndTrace() throws Exception
        {
        String pub = Running.space("urn:test:explore:public");
        // The request is issued from the user space but resolves in the public space, so the
        // expected physical and logical hashes are built from the public space's hash. The scope
        // list must name the user space first, then the public one.
        String page = trace("urn:test:explore:user", "res:/test/front", "resolve");
        assertTrue(page.contains("<p>endpoint: org.dorvitor.ext.system.NewsDataAccessor (NewsDataAccessor)</p><p>physical: " + pub + "/NewsDataAccessor</p><p>logical: front" + pub + "/front</p>"));
        assertTrue(page.contains("<ol class=\"scope\"><li>urn:test:explore:user" + Running.space("urn:test:explore:user") + "</li><li>urn:test:explore:public" + pub + "</li></ol>"));
        assertTrue(page.contains("<li>urn:test:explore:public: <span class=\"match-true\">res:/test/front</span>"));
        // active:nothing resolves nowhere, yet the trace must still show each grammar it tried,
        // here res:/test/lib marked as not matching.
        page = trace("urn:test:explore:user", "active:nothing", "resolve");
        assertTrue(page.contains("<p>no endpoint resolved</p>") && page.contains("<span class=\"match-false\">res:/test/lib</span>"));
        }

    @Test
    public void executeShowsTheRepresentationExpiryAndMetadata() throws Exception
        {
        String page = trace("urn:test:explore:public", "res:/test/front", "execute");
        // The representation is XML text, so its leading '<' must come back escaped as &lt;.
        assertTrue(page.contains("<tr><th>repClass</th><td>java.lang.String</td></tr><tr><th>repToString</th><td>&lt;?xml"));
        assertTrue(page.contains("<tr><th>isExpired</th><td>false</td></tr>"));
        // Only the ABSOLUTE prefix is checked, because the expiry value that follows varies from
        // run to run.
        assertTrue(page.contains("<tr><th>expiry</th><td>ABSOLUTE "));
        assertTrue(page.contains("<tr><th>mimetype</th><td>application/atom+xml</td></tr>"));
        }

    @Test
    public void displayGivesTheRepresentation() throws Exception
        {
        assertTrue(trace("urn:test:explore:public", "res:/test/front", "display").contains("<title>Kernel news</title>"));
        }

    @Test
    public void requestGivenAsXMLIsBuiltAndRun() throws Exception
        {
        // The uri can be a whole XML request: its identifier is issued and its representation
        // element names the class that is wanted back.
        String page = trace("urn:org:dorvitor:system", "<request><identifier>active:moduleListDoc</identifier><representation>java.lang.String</representation></request>", "execute");
        assertTrue(page.contains("<tr><th>repClass</th><td>java.lang.String</td></tr><tr><th>repToString</th><td>&lt;modules&gt;"));
        }

    @Test
    public void unknownSpaceFails() throws Exception
        {
        // The space zz is passed as it stands, not through Running.space, so the tool must fail to
        // find it and answer 500.
        Running.Reply r = Running.get("/tools/requesttrace?space=zz&uri=x&verb=1&action1=resolve", "text/plain");
        assertEquals(500, r.mStatus);
        assertTrue(r.mBody.contains("Space not found"));
        }
    }
