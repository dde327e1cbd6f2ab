package com.qualcomm.adrenobrowser;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The SAX parser factory as the device has it, registered for the tests in
 * META-INF/services/javax.xml.parsers.SAXParserFactory. On the device SAXParserFactory.newInstance()
 * is org.apache.harmony.xml.parsers.SAXParserFactoryImpl, whose ExpatReader processes namespaces
 * unless told otherwise, so handlers get each element's localName. The JDK's default factory does
 * not, and hands handlers an empty localName. This one is the JDK's parser with the device's
 * default.
 */
public class DeviceSAXParserFactory extends SAXParserFactory {
    private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

    public DeviceSAXParserFactory() {
        setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        jdk.setNamespaceAware(isNamespaceAware());
        jdk.setValidating(isValidating());
        return jdk.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jdk.getFeature(name);
    }
}
