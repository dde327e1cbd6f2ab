/*
 * Parses RSS documents with SAX and appends one RSSEntry per item to a caller's collection.
 * startElement picks which buffer the next text goes to, characters fills that buffer, and
 * endElement turns the buffers into an entry at each closing item tag. One instance is reused for
 * every feed, and readFeed resets the shared parse state and holds this object's lock for the
 * whole parse. Within each item only the first title, link, date, description image and guid are
 * kept.
 */
package com.qualcomm.adrenobrowser.service.news;

import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class RSSHandler extends DefaultHandler {

    /**
     * Target collection of the current parse, set by readFeed before each parse.
     */
    private Collection<RSSEntry> m_EntryList;

    /**
     * m_InItem is true between an item's opening and closing tags, and m_CurrentItem names the
     * field whose buffer receives text.
     */
    private boolean m_InItem = false;
    private int m_CurrentItem = ITEM_NONE;

    private final StringBuilder m_CurrentTitle = new StringBuilder();
    private final StringBuilder m_CurrentLink = new StringBuilder();
    private final StringBuilder m_CurrentDate = new StringBuilder();
    private StringBuilder m_CurrentImage = new StringBuilder();
    private final StringBuilder m_CurrentGuid = new StringBuilder();
    private int m_CurrentFeedIndex;

    private static final String TAG = RSSHandler.class.getSimpleName();
    private XMLReader m_reader;

    /**
     * False until the first item of a feed has ended, so the first item is never added.
     */
    private boolean m_SkippedFirst = false;
    private final String DEFAULT_IMAGE;

    private static final int ITEM_NONE = 0;
    private static final int ITEM_TITLE = 1;
    private static final int ITEM_LINK = 2;
    private static final int ITEM_DATE = 3;
    private static final int ITEM_IMAGE = 4;
    private static final int ITEM_GUID = 5;

    public RSSHandler(String defaultImageUrl) {
        super();
        DEFAULT_IMAGE = defaultImageUrl;
        SAXParserFactory spf = SAXParserFactory.newInstance();

        try {
            SAXParser sp = spf.newSAXParser();
            m_reader = sp.getXMLReader();
            m_reader.setContentHandler(this);

            // feeds come from the network, so never resolve external entities
            try {
                m_reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                m_reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                Log.w(TAG, "Could not disable external entities", e);
            }
        } catch (SAXException e) {
            Log.e(TAG, "Could not construct RSSHandler", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "Could not construct RSSHandler", e);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        localName = localName.trim();
        if (localName.equals("item")) {
            m_InItem = true;
        }

        if (m_InItem) {
            // The length checks keep only the first occurrence of each field in an item. A link
            // and an origLink element both fill the link buffer, whichever comes first.
            if (localName.equals("title") && m_CurrentTitle.length() == 0) {
                m_CurrentItem = ITEM_TITLE;
            } else if ((localName.equals("link") || localName.equals("origLink"))
                    && m_CurrentLink.length() == 0) {
                m_CurrentItem = ITEM_LINK;
            } else if (localName.equals("pubDate") && m_CurrentDate.length() == 0) {
                m_CurrentItem = ITEM_DATE;
            } else if (localName.equals("description") && m_CurrentImage.length() == 0) {
                m_CurrentItem = ITEM_IMAGE;
            } else if (localName.equals("guid") && m_CurrentGuid.length() == 0) {
                m_CurrentItem = ITEM_GUID;
            } else {
                m_CurrentItem = ITEM_NONE;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (m_InItem) {
            // Any closing tag stops capture, so text that follows a closed child element is not
            // appended to that field.
            m_CurrentItem = ITEM_NONE;

            if (localName.trim().equals("item")) {
                m_InItem = false;
                RSSEntry NewEntry = new RSSEntry();
                NewEntry.m_sTitle = m_CurrentTitle.toString();
                NewEntry.m_sLink = m_CurrentLink.toString();

                try {
                    // Date.parse returns milliseconds since the epoch. On a date it cannot parse,
                    // m_lTime keeps its default of 0.
                    NewEntry.m_lTime = Date.parse(m_CurrentDate.toString());
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Bad date " + m_CurrentDate);
                }

                NewEntry.m_iFeedIndex = m_CurrentFeedIndex;
                NewEntry.m_sImageUrl = m_CurrentImage.toString();
                NewEntry.m_sGuid = m_CurrentGuid.toString();
                if (NewEntry.m_sImageUrl.length() < 1) {
                    NewEntry.m_sImageUrl = DEFAULT_IMAGE;
                }
                // Besides the first item, items whose titles have five or fewer characters are
                // dropped. For example, three items with long titles add two entries. The add
                // holds the collection's lock, the same lock buildHtmlInternal takes.
                if (m_SkippedFirst && m_CurrentTitle.length() > 5) {
                	synchronized (m_EntryList) {
                        m_EntryList.add(NewEntry);
                    }
                }

                // Buffers are cleared after every item, including skipped ones, so fields never
                // carry over into the next item.
                m_SkippedFirst = true;
                m_CurrentTitle.setLength(0);
                m_CurrentLink.setLength(0);
                m_CurrentDate.setLength(0);
                m_CurrentImage.setLength(0);
                m_CurrentGuid.setLength(0);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (m_InItem) {
            // SAX can deliver one element's text in several chunks, so the text fields append
            // chunk after chunk.
            switch (m_CurrentItem) {
                case ITEM_TITLE:
                    m_CurrentTitle.append(ch, start, length);
                    break;
                case ITEM_LINK:
                    m_CurrentLink.append(ch, start, length);
                    break;
                case ITEM_DATE:
                    m_CurrentDate.append(ch, start, length);
                    break;
                case ITEM_IMAGE:
                    try {
                        // The image is only looked for while its buffer is empty, and the img
                        // markup, src and closing quote must all lie within this one chunk.
                        if (m_CurrentImage.length() == 0) {
                            String sData = String.copyValueOf(ch, start, length);
                            int iImgStart = sData.indexOf("img ");
                            if (iImgStart >= 0) {

                                String sTemp = "src=\"";
                                int iSrcStart = sData.indexOf(sTemp,
                                        iImgStart);
                                if (iSrcStart >= 0) {

                                    // Offsets in sData equal offsets from start in ch, so start +
                                    // iDataStart addresses the same character in the array.
                                    int iDataStart = iSrcStart + sTemp.length();
                                    int iDataEnd = sData.indexOf("\"",
                                            iDataStart);

                                    if (iDataEnd > iDataStart) {
                                        String TempFile = String.copyValueOf(ch,
                                                start + iDataStart, iDataEnd
                                                        - iDataStart);
                                        TempFile = TempFile.trim();

                                        // The value is kept only when a dot is third or fourth
                                        // from the end. For example, "pic.jpg" has length 7 and a
                                        // dot at index 3. Values shorter than four characters
                                        // throw inside charAt and end up in the catch.
                                        int iDotLoc = TempFile.length() - 3;
                                        if (TempFile.charAt(iDotLoc) == '.'
                                                || TempFile
                                                        .charAt(iDotLoc - 1) == '.') {
                                            m_CurrentImage.append(ch,
                                                    start + iDataStart, iDataEnd
                                                            - iDataStart);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // malformed description markup: leave the image empty
                    }
                    break;
                case ITEM_GUID:
                    m_CurrentGuid.append(ch, start, length);
                    break;
            }
        }
    }

    public int readFeed(String RSS_Location, int RSS_Index, Collection<RSSEntry> addToList) throws IOException,
            SAXException {
        // get the XML document from the specified location
        InputSource input = new InputSource(new URL(RSS_Location).openStream());

        // Field state is shared by every feed, so parses are serialized on this handler.
        synchronized (this) {

            // reset the parser's internal data
            m_EntryList = addToList;
            // Counting from the starting size lets the method return only this feed's additions to
            // a collection that may already hold entries.
            int originalSize = addToList.size();
            m_CurrentItem = ITEM_NONE;
            m_CurrentTitle.setLength(0);
            m_CurrentLink.setLength(0);
            m_CurrentDate.setLength(0);
            m_CurrentFeedIndex = RSS_Index;
            m_CurrentImage.setLength(0);
            m_CurrentGuid.setLength(0);
            m_SkippedFirst = false;

            try {
                m_reader.parse(input);
            } finally {
                // The stream is closed whether or not parsing throws.
                input.getByteStream().close();
            }

            return addToList.size() - originalSize;
        }
    }
}
