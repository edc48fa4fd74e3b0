package unnamed;

import com.seldevo.j2me.feed.ui.FeedReaderMIDlet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public final class OpmlImporter
{

    public Vector feeds;

    public OpmlImporter()
    {
        feeds = new Vector();
    }

    public final void importOpml(String s)
        throws IOException
    {
        HttpClient httpclient = new HttpClient();
        XmlParser xmlparser = new XmlParser();
        httpclient.setHeader("User-Agent", FeedReaderMIDlet.userAgent);
        if(!httpclient.open(s))
            throw new IOException((new StringBuffer()).append("Response Code: ").append(httpclient.responseCode).toString());
        InputStreamReader inputstreamreader = new InputStreamReader(httpclient.inputStream);
        try
        {
            xmlparser.setInput(inputstreamreader);
            xmlparser.readStart();
            while(xmlparser.eventType != 1) 
            {
                if(xmlparser.eventType == 2 && "outline".equals(xmlparser.tagName) && xmlparser.depth > 1)
                {
                    Feed feed1 = new Feed();
                    System.out.println(xmlparser.getAttribute(null, "title"));
                    System.out.println(xmlparser.getAttribute(null, "xmlUrl"));
                    feed1.channelTitle = xmlparser.getAttribute(null, "title");
                    feed1.name = xmlparser.getAttribute(null, "xmlUrl");
                    feeds.addElement(feed1);
                }
                xmlparser.next();
                System.out.println(xmlparser.tagName);
                System.out.println(xmlparser.eventType);
            }
        }
        catch(IOException e) { }
        catch(FeedParseException e) { }
        System.out.println((new StringBuffer()).append("Response Code: ").append(httpclient.responseCode).toString());
    }
}
