/*
 * SAX handler that fills the static sitesList from a genre list or a station list, chosen by the
 * constructor's selection. The root element creates a fresh SitesList, and each matching child
 * passes its attributes through the SitesList setters; callers read the result with getSitesList
 * after parsing.
 */
package com.melrarex.music;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyXMLHandler extends DefaultHandler {
	/**
	 * 2 parses genres, 1 parses stations; any other value makes startElement do nothing.
	 */
	private int mShoutcastSelection;
	public MyXMLHandler(int shoutcastSelection) {
		mShoutcastSelection = shoutcastSelection;
	}
	/**
	 * Static, so every handler instance shares it and each new parse replaces it.
	 */
	public static SitesList sitesList = null;
	public static SitesList getSitesList() {
		return sitesList;
	}
	public static void setSitesList(SitesList sitesList) {
		MyXMLHandler.sitesList = sitesList;
	}

	Boolean currentElement = false;
	String currentValue = null;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		currentElement = true;

		String attrValue;
		switch (mShoutcastSelection) {
			case 2:
				if (localName.equals("genrelist")) {
					/** Start */
					sitesList = new SitesList();
				} else if (localName.equals("genre")) {
					/** Get attribute value */
					attrValue = attributes.getValue("name");
					// The genrelist root must come first; a genre element before it finds
					// sitesList null and throws NullPointerException.
					sitesList.setName(attrValue);
				}
				break;
			case 1:
				if (localName.equals("stationlist")) {
					/** Start */
					sitesList = new SitesList();
				} else if (localName.equals("station") &&
						"audio/mpeg".equals(attributes.getValue("mt"))) {
					attrValue = attributes.getValue("name");
					sitesList.setName(attrValue);

					attrValue = attributes.getValue("id");
					sitesList.setId(attrValue);

					attrValue = attributes.getValue("genre");
					sitesList.setGenre(attrValue);

					attrValue = attributes.getValue("mt");
					sitesList.setType(attrValue);

					attrValue = attributes.getValue("br");
					sitesList.setBitrate(attrValue);

					attrValue = attributes.getValue("lc");
					sitesList.setListeners(attrValue);

					attrValue = attributes.getValue("ct");
					// A missing or empty "ct" is stored as "<unknown>".
					if (attrValue == null || attrValue.length() == 0) {
						attrValue = "<unknown>";
					}
					sitesList.setRecentlyPlayed(attrValue);
				}
				break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentElement = false;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// The flag is cleared after the first chunk, so only the first characters callback after
		// an element opens is kept.
		if (currentElement) {

			currentValue = new String(ch, start, length);
			currentElement = false;

		}

	}
}
