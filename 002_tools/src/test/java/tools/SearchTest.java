/*
 * Tests the explorer search at /tools/ae/view/search, which answers with a hits document. The
 * tests cover the order of the first hit, prefix matching of endpoint ids and the empty "<hits/>"
 * answer. They also check that the index is refreshed after modules are deployed or removed, and
 * how the search behaves under concurrent requests and under a rebuild that fails. Each test that
 * deploys a module removes it again, in a finally block where it can, so the shared kernel is back
 * in its usual state for later tests.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.dorvitor.container.impl.Main;
import org.dorvitor.container.impl.Module;
import org.junit.Test;

/** The explorer search over its index of every deployed entity. */
public class SearchTest
    {
    private static String search(String aWord) throws Exception
        {
        // The word goes into the query without encoding, so only plain words are safe here.
        return Running.get("/tools/ae/view/search?entityId=" + aWord).mBody;
        }

    @Test
    public void moduleNameFindsTheModuleFirst() throws Exception
        {
        String hits = search("zebra");
        // The regex requires the module to be the very first hit. The score may hold only digits,
        // '.', 'E' and '-', the documentID must be the module's hash, and the description must
        // start with "Spaces in a chain".
        assertTrue(hits, hits.matches("<hits><hit><score>[0-9.E-]+</score><field><name>resolverID</name><value>explorerSearchResolver-M</value></field><field><name>documentID</name><value>"
            + Running.hash("urn:test:explore") + "</value></field><field><name>title</name><value>Zebra Test</value></field><field><name>desc</name><value>Spaces in a chain.*"));
        }

    @Test
    public void endpointIdPrefixFindsIt() throws Exception
        {
        // "fro" is only a prefix of the endpoint id front. The hit carries the endpoint's logical
        // hash: the space hash followed by "/front".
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
        // Checking first that quokka is absent means the later hit can only come from the module
        // deployed in between.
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

    @Test
    public void concurrentSearchesAfterChangesShareOneBuild() throws Exception
        {
        // This first search builds the index before the rounds begin, so each round starts from a
        // stale index.
        search("zebra");
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (int round = 0; round < 20; round++)
            {
            // Deploying and then removing a module leaves the same modules as before but marks the
            // index as changed.
            Running.sKernel.undeploy(Main.deployFolder(Running.sKernel, new File("src/test/resources/late")));
            // The barrier holds all 8 tasks until every one is ready, so their searches start
            // together against the stale index.
            CyclicBarrier start = new CyclicBarrier(8);
            List<Future<String>> hits = new ArrayList<>();
            for (int i = 0; i < 8; i++)
                {
                hits.add(pool.submit(() -> { start.await(); return search("zebra"); }));
                }
            for (Future<String> h : hits)
                {
                // Splitting on the resolver id gives 2 parts only when it appears exactly once,
                // inside the text. So every answer must hold the module hit once, with no
                // duplicates and no empty result while the index is being rebuilt.
                assertEquals(2, h.get().split("explorerSearchResolver-M").length);
                }
            }
        }

    @Test
    public void failedBuildIsTriedAgainNotAwaited() throws Exception
        {
        search("zebra");
        // With a single-thread executor the two searches run one after another on the same thread.
        // The timeout on each get stops the test from hanging if a search blocks.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Module nameless = Main.deployFolder(Running.sKernel, new File("src/test/resources/nameless"));
        try
            {
            for (int i = 0; i < 2; i++)
                {
                Future<Integer> status = pool.submit(() -> Running.get("/tools/ae/view/search?entityId=zebra").mStatus);
                // With the nameless module deployed, each search must answer 500. The second one
                // must also answer within 20 seconds rather than wait on the build that failed
                // before it.
                assertEquals(500, status.get(20, TimeUnit.SECONDS).intValue());
                }
            }
        finally
            {
            // Removing the module in finally lets later searches build the index again.
            Running.sKernel.undeploy(nameless);
            }
        }
    }
