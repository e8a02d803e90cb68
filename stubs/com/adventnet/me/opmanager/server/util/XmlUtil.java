// Stand-in for the maker's XML helper (com.adventnet.me.opmanager.server.util.XmlUtil): a DocumentBuilder
// that refuses DOCTYPE declarations, so no external entity is ever read.
package com.adventnet.me.opmanager.server.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class XmlUtil {

    public static DocumentBuilder getSafeDocumentBuilder() throws ParserConfigurationException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }
}
