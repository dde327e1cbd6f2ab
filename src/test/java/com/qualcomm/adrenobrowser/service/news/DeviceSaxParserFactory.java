package com.qualcomm.adrenobrowser.service.news;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The device's SAXParserFactory as the host plays it: a device's parser reports namespaces, so
 * local names, unless told not to; the JDK's does only when asked, and gives an empty localName
 * otherwise. This is the JDK's parser with namespaces on; install() makes
 * SAXParserFactory.newInstance() return it, uninstall() undoes that.
 */
public class DeviceSaxParserFactory extends SAXParserFactory {
    private static final String PROPERTY = SAXParserFactory.class.getName();
    private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

    public DeviceSaxParserFactory() {
        jdk.setNamespaceAware(true);
    }

    public static void install() {
        System.setProperty(PROPERTY, DeviceSaxParserFactory.class.getName());
    }

    public static void uninstall() {
        System.clearProperty(PROPERTY);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return jdk.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException,
            SAXNotRecognizedException, SAXNotSupportedException {
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException,
            SAXNotRecognizedException, SAXNotSupportedException {
        return jdk.getFeature(name);
    }
}
