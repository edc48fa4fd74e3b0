/*
 * A class's static initializer runs once, on first use, and fills in all of its constants. It
 * first tries several vendor system properties to find the device IMEI. It then builds the HTTP
 * user agent from the platform, locale, encoding and that IMEI. Finally it fills the built-in feed
 * list. The class is abstract and has only static members, so callers read its fields directly.
 */
package unnamed;

/**
 * Holds static configuration: the device IMEI, the HTTP user agent and the default feed list.
 *
 */
public abstract class FeedConfig {

	public static final String[] feedList;
	/**
	 * Stays empty when none of the checked properties is set.
	 */
	public static String imei = "";

	static {
		String tmp = null;
		tmp = System.getProperty("phone.imei");
		tmp = System.getProperty("com.sonyericsson.imei");
		tmp = System.getProperty("com.sonyericsson.IMEI");
		// Only a non-null lookup replaces imei, so a later property that is absent leaves an
		// earlier value in place.
		if (tmp != null) imei = tmp;
		// Read last, so on a device that sets both this and the Sony Ericsson property, this value
		// wins.
		tmp = System.getProperty("com.siemens.IMEI");
		if (tmp != null) imei = tmp;
		tmp = null;

		// A property the device does not define is joined as the text null.
		String agent =
			"BD3FeedReader/2.12" +
			" (+http://www.feedburner.com " +
			" " + System.getProperty("microedition.platform") +
			" "+ System.getProperty("microedition.locale") +
			"/" + System.getProperty("microedition.encoding") +
			" " + imei +
			")";

		// Each entry has three fields separated by '|': feed URL, display title and site URL, for
		// example a feed URL, then Boing Boing, then its home page.
		feedList = new String[] {

			"http://feeds.feedburner.com/BurnThisRSS2|Burn This!|http://www.feedburner.com",
			"http://feeds.feedburner.com/feedreader|FeedBurner MFR updates|http://feeds.feedburner.com/feedreader",
			"http://feeds.feedburner.com/Mobiletracker|Mobile Tracker|http://www.mobiletracker.com/",
			"http://feeds.feedburner.com/engadget/aNXm|engadget|http://www.engadget.com",
			"http://feeds.feedburner.com/FeldThoughts|FeldThoughts|http://www.feldthoughts.com",
			"http://feeds.feedburner.com/mobilewhack|MobileWhack|http://www.mobilewhack.com",
			"http://feeds.feedburner.com/AVc|A VC|http://avc.typepad.com",
			"http://feeds.feedburner.com/ShortAndSweetMovieReviews|Short and Sweet Movie Reviews|http://shortandsweet.blogspot.com",
			"http://feeds.feedburner.com/boingboing/iBag|Boing Boing|http://www.boingboing.net",
			"http://feeds.feedburner.com/blogspot/cRdr|Boblog|http://modulate.blogspot.com",
			"http://feeds.feedburner.com/lineofsite|line of site|http://www.sample-studio.example/writer1",
			"http://feeds.feedburner.com/writer2|Dancing About Architecture|http://www.sample-studio.example/writer2",
			"http://feeds.feedburner.com/itCameFromBlackBackground|It came from Black Background|http://www.sample-studio.example/writer3",
			"http://feeds.feedburner.com/CnetNewscomMobile|CNET News.com|http://news.com.com",
			"http://feeds.feedburner.com/CnetWirelessPhonesMobile|CNET Reviews - Wireless Phones|http://reviews.cnet.com",
			"http://feeds.feedburner.com/SiliconcomMobile|silicon.com|http://www.silicon.com",
			"http://feeds.feedburner.com/ZdnetUkNewsMobile|ZDNet UK News|http://news.zdnet.co.uk",
			"http://feeds.feedburner.com/thebluetoothcarweblog|The Blutooth Car Weblog|http://bluetoothcar.typead.com"



		};
		// Assigning the blank final by simple name before its declaration is allowed here, and the
		// initializer is the only place it is set.
		userAgent = agent;
	}
	public static final String userAgent;
}
