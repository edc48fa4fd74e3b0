package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

public class XmlParserTest {

    static XmlParser parser(String xml) throws Exception {
        XmlParser parser = new XmlParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }

    @Test
    public void readsTextWithEntitiesAndCdataAndMovesFromTagToTag() throws Exception {
        XmlParser parser = parser("<?xml version=\"1.0\"?>\n<rss>\n  <channel>\n    <title>Tom &amp; Jerry &#233;</title>"
                + "<description><![CDATA[<b>bold</b>]]> and <i>more</i></description>\n    <empty/>\n  </channel>\n</rss>");
        assertEquals(2, parser.next());
        assertEquals("rss", parser.tagName);
        parser.next();
        assertEquals(2, parser.depth);
        parser.next();
        assertEquals("Tom & Jerry \u00e9", parser.readText());
        parser.expect(3, null, "title");
        parser.skip();
        assertEquals("<b>bold</b> and more", parser.readText());
        parser.expect(3, null, "description");
        parser.next();
        assertEquals("", parser.readText());
        assertEquals(3, parser.next());
        assertEquals("channel", parser.tagName);
        parser.next();
        assertEquals(1, parser.next());
    }

    @Test
    public void readsTheRootAndAttributes() throws Exception {
        XmlParser parser = parser("<!-- list --><opml><body><outline title=\"A\" xmlUrl=\"http://a\"/></body></opml>");
        parser.readStart();
        assertEquals("opml", parser.tagName);
        parser.next();
        parser.next();
        assertEquals(3, parser.depth);
        assertEquals("http://a", parser.getAttribute(null, "xmlUrl"));
        assertNull(parser.getAttribute(null, "text"));
    }

    @Test
    public void reportsBrokenXmlAndUnexpectedTagsAsFeedParseException() throws Exception {
        XmlParser parser = parser("<rss><channel><title>x</channel></rss>");
        parser.next();
        parser.next();
        try {
            parser.expect(2, null, "item");
            fail("channel is no item");
        } catch (FeedParseException expected) {
        }
        parser.next();
        try {
            parser.readText();
            fail("title is not closed");
        } catch (FeedParseException expected) {
            assertEquals(true, expected.getMessage().contains("position"));
        }
    }
}
