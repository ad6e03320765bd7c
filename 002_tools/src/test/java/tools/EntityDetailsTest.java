/*
 * Requests the entity details page for modules, spaces, prototypes, representations and endpoints,
 * with and without ?ref=1, and checks the HTML body and the control panel headers by substring.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The entity details page of each kind of entity, and its references. */
public class EntityDetailsTest
    {
    private static String details(String aHash) throws Exception
        {
        return Running.get("/tools/ae/view/spaceDetails/" + aHash).mBody;
        }

    @Test
    public void detailsOfModuleSpacePrototypeAndRepresentation() throws Exception
        {
        Running.Reply r = Running.get("/tools/ae/view/spaceDetails/" + Running.hash("urn:test:explore"));
        assertTrue(r.mBody.contains("<h2 class=\"name\">Zebra Test</h2>"));
        // The module's subtitle and icon come back as response headers, not in the body.
        assertEquals("Spaces in a chain, documentation and a javadoc", r.header("WrappedControlPanelSubtitle"));
        assertEquals("/tools/ae/pub/images/48/Module48.png", r.header("WrappedControlPanelIcon"));
        assertTrue(details(Running.space("urn:test:explore:impl")).contains("<h2 class=\"name\">Impl</h2>"));
        assertTrue(details(Running.space("urn:org:dorvitor:system") + "/RequestLimitOverlay").contains("Counts the requests it passes on"));
        // A representation page names its implementation class and uses the representation icon.
        r = Running.get("/tools/ae/view/spaceDetails/" + Running.space("urn:test:explore:public") + "/hds");
        assertTrue(r.mBody.contains("org.dorvitor.layer0.representation.impl.HDSNodeImpl"));
        assertEquals("/tools/ae/pub/images/48/Representation48.png", r.header("WrappedControlPanelIcon"));
        }

    @Test
    public void logicalEndpointShowsItsDocumentationEntryOrTheRawRendering() throws Exception
        {
        String page = details(Running.space("urn:test:explore:public") + "/front");
        assertTrue(page.contains("The front endpoint."));
        // Where no documentation entry is shown, the identifier appears in the raw hrd rendering.
        page = details(Running.space("urn:test:explore:impl") + "/res:/test/impl");
        assertTrue(page.contains("<div class=\"hrd\">") && page.contains("<code>res:/test/impl</code>"));
        }

    @Test
    public void physicalEndpointFromPrototypeShowsProtoStateAndDelegateSpace() throws Exception
        {
        String system = Running.space("urn:org:dorvitor:system");
        String page = details(system + "/newsLimit");
        // The endpoint page links back to its prototype, carries the state form that posts to
        // epstate, and links the news space it delegates to.
        assertTrue(page.contains("href=\"/tools/ae/view/spaceDetails/" + system + "/RequestLimitOverlay\">Request limit overlay</a>"));
        assertTrue(page.contains("<div class=\"statePlugin\"><div class=\"endpointState\"><form action=\"/tools/explorer/epstate\""));
        assertTrue(page.contains("delegate space: <a href=\"/tools/ae/view/spaceDetails/" + Running.space("urn:org:dorvitor:system:news") + "\">"));
        }

    @Test
    public void referencesOfPrototypeRepresentationSpaceAndModule() throws Exception
        {
        String system = Running.space("urn:org:dorvitor:system");
        // With ?ref=1 each page lists what refers to it: the prototype its instance newsLimit, the
        // hds representation the front endpoint, the impl space the import in public, and the
        // module the import in user.
        assertTrue(details(system + "/RequestLimitOverlay?ref=1").contains("<tr class=\"inst\"><td colspan=\"3\"><a href=\"/tools/ae/view/spaceDetails/" + system + "/newsLimit\">"));
        String pub = Running.space("urn:test:explore:public");
        assertTrue(details(pub + "/hds?ref=1").contains("href=\"/tools/ae/view/spaceDetails/" + pub + "/front\""));
        assertTrue(details(Running.space("urn:test:explore:impl") + "?ref=1").contains(pub + "/import:urn:test:explore:impl\">import urn:test:explore:impl"));
        assertTrue(details(Running.hash("urn:test:explore") + "?ref=1").contains(Running.space("urn:test:explore:user") + "/import:urn:test:explore:public\""));
        }

    @Test
    public void unknownEntityFails() throws Exception
        {
        // An unknown hash gives a 500 whose text starts with the error id, then the hash on the
        // next line.
        Running.Reply r = Running.get("/tools/ae/view/spaceDetails/nope", "text/plain");
        assertEquals(500, r.mStatus);
        assertTrue(r.mBody.startsWith("Unhandled exception occurred: Explorer entity not found\nnope"));
        }
    }
