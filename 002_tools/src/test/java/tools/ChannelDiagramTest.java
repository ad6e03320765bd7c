/*
 * Fetches the channel diagram SVG for test modules and checks it by text matching: each channel
 * box with its label, and one unsplit space bar per space, placed further right at each step down
 * the import chain.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The channel diagram of a module whose public space imports a chain of private spaces. */
public class ChannelDiagramTest
    {
    @Test
    public void diagramHasABoxPerChannelAndABarPerSpace() throws Exception
        {
        Running.Reply r = Running.get("/tools/ae/view/channels?entityId=" + Running.hash("urn:test:explore"));
        assertTrue(r.header("Content-Type").startsWith("image/svg+xml"));
        String svg = r.mBody;
        assertTrue(svg.contains(".space-text"));
        for (String channel : new String[] { "hds front", "res:/test/impl", "res:/test/lib" })
            {
            assertTrue(svg, svg.matches("(?s).*<rect class=\"channel\"[^>]*/><text [^>]*>" + channel + "</text>.*"));
            }
        // one bar per space, none split, one column deeper each step down the chain
        assertTrue(svg.split("<rect class=\"space\"").length == 5);
        // Bars in the order User, Public, Impl, Lib are expected at x 350, 390, 430 and 470.
        int x = 350;
        for (String space : new String[] { "User", "Public", "Impl", "Lib" })
            {
            assertTrue(svg, svg.matches("(?s).*<rect class=\"space\"[^>]*x=\"" + x + "\"[^>]*/><g [^>]*><text class=\"space-text\" x=\"0\" y=\"0\">" + space + "</text>.*"));
            x += 40;
            }
        }

    @Test
    public void moduleWithNoChannelsGivesAnEmptyDiagram() throws Exception
        {
        // That module has no channels, yet it still answers 200 with an SVG document.
        Running.Reply r = Running.get("/tools/ae/view/channels?entityId=" + Running.hash("urn:test:explore:user"));
        assertEquals(200, r.mStatus);
        assertTrue(r.mBody.startsWith("<svg"));
        }
    }
