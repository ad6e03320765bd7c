/*
 * Boots the kernel from the test resources once per JVM and serves it through HttpBridge on a free
 * local port. Every helper calls start first, so the tests can run in any order and no setup
 * method is needed. get sends a plain HTTP GET with a chosen Accept header and returns the status,
 * the body and the connection, for reading headers. hash and space turn a module or space id into
 * its deployed hash, which tests put both into URLs and into the text they expect back.
 */
package tools;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.dorvitor.container.impl.HttpBridge;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.container.impl.Main;
import org.dorvitor.container.impl.Module;
import org.dorvitor.container.impl.Space;

/** The program as the start joins it, with the test modules deployed, and HTTP calls to it. */
public class Running
    {
    /**
     * Public so tests can deploy and undeploy modules on the running kernel, as SearchTest does.
     */
    public static Kernel sKernel;
    private static int sPort;

    public static class Reply
        {
        public int mStatus;
        public String mBody;
        public HttpURLConnection mConnection;

        public String header(String aName)
            {
            return mConnection.getHeaderField(aName);
            }
        }

    /**
     * Synchronized so that threads that arrive first at the same moment boot only one kernel. The
     * kernel and server then stay up for the rest of the JVM.
     */
    public static synchronized void start() throws Exception
        {
        if (sKernel == null)
            {
            sKernel = Main.boot("src/test/resources/explore", "src/test/resources/explore/user");
            // Port 0 asks for any free port. The port actually bound is kept for building URLs.
            sPort = new HttpBridge(sKernel).start(0);
            }
        }

    public static Reply get(String aPath) throws Exception
        {
        return get(aPath, "text/html");
        }

    public static Reply get(String aPath, String aAccept) throws Exception
        {
        start();
        Reply r = new Reply();
        r.mConnection = (HttpURLConnection)new URL("http://localhost:" + sPort + aPath).openConnection();
        // Redirects are not followed, so a test sees the 3xx status and can read the Location
        // header through header().
        r.mConnection.setInstanceFollowRedirects(false);
        r.mConnection.setRequestProperty("Accept", aAccept);
        r.mStatus = r.mConnection.getResponseCode();
        // HttpURLConnection throws on getInputStream for error statuses, so for a status of 400 or
        // more the body is read from the error stream instead.
        r.mBody = new String((r.mStatus < 400 ? r.mConnection.getInputStream() : r.mConnection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        return r;
        }

    /** the hash of the deployed module with the id, else of the space */
    public static String hash(String aId) throws Exception
        {
        start();
        String space = null;
        for (Module m : sKernel.getModules())
            {
            for (Space s : m.mSpaces)
                {
                // Only the first space with the id is kept, and it is returned only when no module
                // has the same id. A module match returns at once, and wins even when a space with
                // that id came earlier in the loop.
                space = s.mId.equals(aId) && space == null ? s.mHash : space;
                }
            if (m.mId.equals(aId))
                {
                return m.mHash;
                }
            }
        return space;
        }

    /** the hash of the deployed space with the id */
    public static String space(String aId) throws Exception
        {
        String hash = hash(aId);
        // A hash without '/' is taken to belong to a module, so the space is then looked up by id
        // among the public spaces, through findSpace with no importing module.
        return hash.contains("/") ? hash : sKernel.findSpace(aId, null).mHash;
        }
    }
