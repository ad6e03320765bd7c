package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.dorvitor.container.impl.Main;
import org.dorvitor.container.impl.Module;
import org.junit.Test;

/** The explorer search over its index of every deployed entity. */
public class SearchTest
    {
    private static String search(String aWord) throws Exception
        {
        return Running.get("/tools/ae/view/search?entityId=" + aWord).mBody;
        }

    @Test
    public void moduleNameFindsTheModuleFirst() throws Exception
        {
        String hits = search("zebra");
        assertTrue(hits, hits.matches("<hits><hit><score>[0-9.E-]+</score><field><name>resolverID</name><value>explorerSearchResolver-M</value></field><field><name>documentID</name><value>"
            + Running.hash("urn:test:explore") + "</value></field><field><name>title</name><value>Zebra Test</value></field><field><name>desc</name><value>Spaces in a chain.*"));
        }

    @Test
    public void endpointIdPrefixFindsIt() throws Exception
        {
        assertTrue(search("fro").contains("<value>" + Running.space("urn:test:explore:public") + "/front</value>"));
        }

    @Test
    public void wordFoundNowhereGivesNoHits() throws Exception
        {
        assertEquals("<hits/>", search("xylophone"));
        }

    @Test
    public void moduleDeployedLaterIsFoundOnTheNextSearch() throws Exception
        {
        assertEquals("<hits/>", search("quokka"));
        Module late = Main.deployFolder(Running.sKernel, new File("src/test/resources/late"));
        try
            {
            assertTrue(search("quokka").contains("<value>Quokka</value>"));
            }
        finally
            {
            Running.sKernel.undeploy(late);
            }
        }
    }
