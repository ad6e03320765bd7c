/*
 * Drives the older explorer's detail panel and its endpoint state form through requests to the
 * running kernel, checking the HTML by substrings. The state test changes the newsLimit endpoint
 * and then reads the new value back through the panel.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The old explorer's detail panel and the endpoint state it edits. */
public class DetailPanelTest
    {
    private static String panel(String aQuery) throws Exception
        {
        return Running.get("/tools/explorer/detail" + aQuery).mBody;
        }

    @Test
    public void noHashGivesTheTitlePanel() throws Exception
        {
        assertTrue(panel("").contains("<h2>Explorer</h2>"));
        }

    @Test
    public void endpointDocumentationLinksAreRewritten() throws Exception
        {
        String pub = Running.space("urn:test:explore:public");
        // The space hash holds one slash, so replacing it with &space= turns m/s into
        // module=m&space=s.
        String page = panel("?hash=" + pub + "/front&module=" + pub.replace("/", "&space="));
        // A link into another space becomes an explore2 path to the lib space and its endpoint;
        // relative links stay as written.
        assertTrue(page.contains("href=\"/tools/explore2/" + Running.space("urn:test:explore:lib") + "/res:/test/lib\""));
        assertTrue(page.contains("href=\"../otherbook/other\""));
        assertTrue(page.contains("href=\"./plain\""));
        }

    @Test
    public void representationShowsItsJavadocWithLinksInItsFolder() throws Exception
        {
        String page = panel("?hash=" + Running.space("urn:test:explore:public") + "/hds");
        assertTrue(page.contains("A tree node.</p>") && page.contains("href=\"/doc/api/HDSBuilder.html\""));
        }

    @Test
    public void prototypeAndItsInstanceAndSpaceReferences() throws Exception
        {
        String system = Running.space("urn:org:dorvitor:system");
        String page = panel("?hash=" + system + "/newsLimit");
        // A physical endpoint made from a prototype links to that prototype and shows the state
        // form.
        assertTrue(page.contains("hash=" + system + "/RequestLimitOverlay\">Request limit overlay</a>"));
        assertTrue(page.contains("<div class=\"statePlugin\"><div class=\"endpointState\">"));
        page = panel("?hash=" + system + "/RequestLimitOverlay");
        // The prototype page lists its instances under a heading for their module.
        assertTrue(page.contains("<h3><a href=\"/tools/explorer/detail?hash=" + Running.hash("urn:org:dorvitor:system") + "\">System</a></h3><ul><li><a href=\"/tools/explorer/detail?hash=" + system + "/newsLimit\">"));
        page = panel("?hash=" + Running.space("urn:test:explore:lib"));
        // A space panel names the import that brings it in and the space that holds that import.
        assertTrue(page.contains("import urn:test:explore:lib</a> in <a href=\"/tools/explorer/detail?hash=" + Running.space("urn:test:explore:impl") + "\">"));
        // With text/plain as the second argument, the unknown hash comes back as the error text.
        assertTrue(Running.get("/tools/explorer/detail?hash=nope", "text/plain").mBody.contains("Explorer entity not found"));
        }

    @Test
    public void endpointStateIsSetTriggeredAndGuarded() throws Exception
        {
        String ep = "/tools/explorer/epstate?hash=" + Running.space("urn:org:dorvitor:system") + "/newsLimit&field=";
        assertEquals("value updated", Running.get(ep + "limit&value=1000").mBody);
        // Reads back the 1000 set just before, so these steps must stay in this order.
        assertTrue(panel("?hash=" + Running.space("urn:org:dorvitor:system") + "/newsLimit").contains("<label>limit</label><input name=\"value\" value=\"1000\"/>"));
        assertEquals("value updated", Running.get(ep + "limit&value=0").mBody);
        assertEquals("value updated", Running.get(ep + "reset").mBody);
        // count is a field that may not be edited, none is no field at all, and a bare space hash
        // names no stateful endpoint.
        assertTrue(Running.get(ep + "count&value=1", "text/plain").mBody.contains("state field not editable"));
        assertTrue(Running.get(ep + "none&value=1", "text/plain").mBody.contains("state field not found on endpoint"));
        assertTrue(Running.get("/tools/explorer/epstate?field=x&hash=" + Running.space("urn:org:dorvitor:system"), "text/plain").mBody.contains("not a stateful endpoint"));
        }
    }
