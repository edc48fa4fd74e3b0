package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser over tags for feeds and OPML lists: kXML2 does the parsing,
 * this class moves from tag to tag and keeps the current event, tag name and depth.
 * Events are XmlPullParser's END_DOCUMENT, START_TAG and END_TAG.
 */
public final class XmlParser {

	/**
	 * These are copies of the parser's state, taken by next() and readText() only; setInput leaves
	 * them as they were.
	 */
	public String tagName;
	public int eventType;
	public int depth;

	private KXmlParser parser = new KXmlParser();

	public final void setInput(Reader reader) throws FeedParseException {
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw new FeedParseException(e.getMessage(), this, e);
		}
	}

	// next start tag, end tag or end of document; text between them is passed over
	public final int next() throws IOException, FeedParseException {
		try {
			int type;
			do {
				// Text, comments and processing events are read past; the loop stops at the first
				// tag or at the end of the document.
				type = parser.next();
			} while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_TAG
				&& type != XmlPullParser.END_DOCUMENT);
			return current();
		} catch (XmlPullParserException e) {
			throw new FeedParseException(e.getMessage(), this, e);
		}
	}

	// moves to the root element
	public final void readStart() throws IOException, FeedParseException {
		next();
	}

	// the text of the current element, nested elements included; ends on its end tag
	public final String readText() throws IOException, FeedParseException {
		// The parser must be on a start tag; otherwise expect throws, naming the current event.
		expect(XmlPullParser.START_TAG, null, null);
		StringBuffer text = new StringBuffer();
		try {
			// level counts the nested tags that are open, and the end tag met at level 0 is the
			// element's own. For example, <a>x<b>y</b>z</a> gives "xyz": <b> takes level to 1,
			// </b> brings it back to 0, and </a> ends the loop.
			int level = 0;
			while (true) {
				int type = parser.next();
				if (type == XmlPullParser.TEXT) {
					text.append(parser.getText());
				} else if (type == XmlPullParser.START_TAG) {
					level++;
				} else if (type == XmlPullParser.END_DOCUMENT
					|| (type == XmlPullParser.END_TAG && level-- == 0)) {
					break;
				}
			}
			// Records the closing end tag as the current event, so the next call to next() moves
			// past the element.
			current();
		} catch (XmlPullParserException e) {
			throw new FeedParseException(e.getMessage(), this, e);
		}
		return text.toString();
	}

	// moves on to the next tag
	public final void skip() throws IOException, FeedParseException {
		next();
	}

	/**
	 * Only checks, never advances. A null namespace or name matches anything. The namespace is
	 * read from the parser, the name from tagName.
	 */
	public final void expect(int type, String namespace, String name) throws FeedParseException {
		if (eventType != type
			|| (namespace != null && !namespace.equals(parser.getNamespace()))
			|| (name != null && !name.equals(tagName))) {
			throw new FeedParseException("expected event " + type + " "
				+ (name == null ? "" : name) + ", found event " + eventType + " " + tagName, this, null);
		}
	}

	public final String getAttribute(String namespace, String name) {
		return parser.getAttributeValue(namespace, name);
	}

	public final String getPosition() {
		return parser.getPositionDescription();
	}

	private int current() throws XmlPullParserException {
		eventType = parser.getEventType();
		tagName = parser.getName();
		depth = parser.getDepth();
		return eventType;
	}
}
