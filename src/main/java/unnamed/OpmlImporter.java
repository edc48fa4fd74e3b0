/*
 * Downloads an OPML document over HTTP and turns its outline elements into Feed objects collected
 * in the feeds vector. Each outline start tag with parser depth above 1 gives a Feed whose
 * channelTitle and url come from its title and xmlUrl attributes. A failed open throws an
 * IOException carrying the response code; read or parse errors after that end the import quietly
 * and keep the feeds found so far.
 */
package unnamed;

import com.seldevo.j2me.feed.ui.FeedReaderMIDlet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public final class OpmlImporter
{

    public Vector feeds;

    public OpmlImporter()
    {
        feeds = new Vector();
    }

    public final void importOpml(String url)
        throws IOException
    {
        HttpClient client = new HttpClient();
        XmlParser parser = new XmlParser();
        client.setHeader("User-Agent", FeedReaderMIDlet.userAgent);
        if(!client.open(url))
            throw new IOException((new StringBuffer()).append("Response Code: ").append(client.responseCode).toString());
        // No charset is given, so the platform default encoding decodes the stream.
        InputStreamReader reader = new InputStreamReader(client.inputStream);
        try
        {
            parser.setInput(reader);
            parser.readStart();
            while(parser.eventType != XmlPullParser.END_DOCUMENT) 
            {
                if(parser.eventType == XmlPullParser.START_TAG && "outline".equals(parser.tagName) && parser.depth > 1)
                {
                    Feed feed = new Feed();
                    System.out.println(parser.getAttribute(null, "title"));
                    System.out.println(parser.getAttribute(null, "xmlUrl"));
                    feed.channelTitle = parser.getAttribute(null, "title");
                    feed.url = parser.getAttribute(null, "xmlUrl");
                    feeds.addElement(feed);
                }
                parser.next();
                System.out.println(parser.tagName);
                System.out.println(parser.eventType);
            }
        }
        catch(IOException e) { }
        catch(FeedParseException e) { }
        System.out.println((new StringBuffer()).append("Response Code: ").append(client.responseCode).toString());
    }
}
