/*
 * Checks the explorer's redirects to the details and trace tools, the news feed before and after
 * it is loaded, and how the static structure diagram page carries its query.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The explorer redirects, the news feed and the static structure diagram page. */
public class RedirectsNewsAndDiagramPageTest
    {
    @Test
    public void legacyExplorerLinkRedirectsToDetails() throws Exception
        {
        Running.Reply r = Running.get("/tools/explorer/legacy?hash=m1/s2");
        assertEquals(302, r.mStatus);
        // The old hash moves unchanged into the details path.
        assertTrue(r.header("Location").endsWith("/tools/ae/view/spaceDetails/m1/s2"));
        }

    @Test
    public void spaceExplorerLinkRedirectsToTheDetailsOrFails() throws Exception
        {
        Running.Reply r = Running.get("/tools/explorer/space?space=urn:test:explore:public&version=1.2.0");
        assertTrue(r.header("Location").endsWith("/tools/ae/view/spaceDetails/" + Running.hash("urn:test:explore:public")));
        // An unknown version gives a 500 that names the space and the version asked for.
        r = Running.get("/tools/explorer/space?space=urn:test:explore:public&version=9.9", "text/plain");
        assertEquals(500, r.mStatus);
        assertTrue(r.mBody.contains("No module found for urn:test:explore:public 9.9"));
        }

    @Test
    public void traceFromSpaceRedirectsToTheTraceTool() throws Exception
        {
        Running.Reply r = Running.get("/tools/ae/view/traceSpace?entityId=m1/s2");
        // The module is the part of the hash before the slash, and the space is the whole hash
        // URL-encoded, with an empty uri and verb 1.
        assertTrue(r.header("Location").endsWith("/tools/requesttrace?module=m1&space=m1%2Fs2&uri=&verb=1&action1="));
        }

    @Test
    public void newsIsEmptyFirstThenTheConfiguredFeed() throws Exception
        {
        assertEquals("<atom:feed xmlns:atom='http://www.w3.org/2005/Atom'/>", Running.get("/tools/news").mBody);
        String body = "";
        // Polls up to 50 times at 100 ms, about five seconds, for the feed to appear.
        for (int i = 0; i < 50 && !body.contains("Kernel news"); i++)
            {
            Thread.sleep(100);
            body = Running.get("/tools/news").mBody;
            }
        assertTrue(body.contains("<title>Kernel news</title>"));
        }

    @Test
    public void structureDiagramPageCarriesTheRootsAndOptions() throws Exception
        {
        Running.Reply r = Running.get("/tools/ae/view/ssd?root=a&root=b&title=T&depth=2&lib=merge");
        assertTrue(r.mBody.contains("tabtitle=\"T\""));
        assertTrue(r.mBody.contains("<form id=\"formsvg"));
        assertTrue(r.mBody.contains("<option selected=\"true\" value=\"2\">Depth 2</option>"));
        assertTrue(r.mBody.contains("<option selected=\"true\" value=\"merge\">"));
        // Each root is repeated in the diagram url with & escaped as &amp;, and the title becomes
        // both the tab title and the control panel header.
        assertTrue(r.mBody.contains("url=\"/tools/ae/view/StaticStructureDiagram?&amp;root=a&amp;root=b\""));
        assertEquals("T", r.header("WrappedControlPanel"));
        }
    }
