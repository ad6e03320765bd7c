/*
 * Checks the log viewer page: the default log and page size, and which records a log name, count
 * and offset select, including the prev, next and end buttons.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The log viewer's choice of log, records and paging. */
public class LogViewTest
    {
    /** the messages of the records shown, in order */
    private static String shown(String aQuery) throws Exception
        {
        // Keeps only the mark messages from table cells, in page order, and drops the text around
        // them.
        return Running.get("/tools/logging" + aQuery).mBody.replaceAll(".*?<td>(mark\\d)</td>|.+$", "$1");
        }

    /**
     * Logs mark1 and then mark2, so mark2 is the newest record.
     */
    private static void mark() throws Exception
        {
        Running.start();
        Running.sKernel.getLogger().info("mark1");
        Running.sKernel.getLogger().info("mark2");
        }

    @Test
    public void defaultIsTheFileLogNewestFirst() throws Exception
        {
        mark();
        String page = Running.get("/tools/logging").mBody;
        assertTrue(page.contains("<option selected=\"selected\" value=\"kernel\">kernel</option>"));
        assertTrue(page.contains("<input name=\"records\" value=\"20\"/>"));
        assertTrue(shown("").startsWith("mark2mark1"));
        }

    @Test
    public void logRecordsAndOffsetChooseWhatIsShown() throws Exception
        {
        mark();
        // One record from offset 1 skips the newest and shows mark1.
        assertEquals("mark1", shown("?log=kernel&records=1&offset=1"));
        assertTrue(Running.get("/tools/logging?log=console&records=1&offset=0").mBody.contains("<option selected=\"selected\" value=\"console\">"));
        }

    @Test
    public void prevNextAndEndPage() throws Exception
        {
        mark();
        // prev from offset 0 and next from offset 2 both show mark1, and end from offset 5 shows
        // mark2.
        assertEquals("mark1", shown("?log=kernel&records=1&offset=0&prev.x=3"));
        assertEquals("mark1", shown("?log=kernel&records=1&offset=2&next.x=3"));
        assertEquals("mark2", shown("?log=kernel&records=1&offset=5&end.x=3"));
        }

    @Test
    public void badNumberLeavesTheDefaults() throws Exception
        {
        // A bad records value resets both fields to 20 and 0, dropping the valid offset 3 as well.
        String page = Running.get("/tools/logging?log=kernel&records=x&offset=3").mBody;
        assertTrue(page.contains("<input name=\"records\" value=\"20\"/><input name=\"offset\" type=\"hidden\" value=\"0\"/>"));
        }
    }
