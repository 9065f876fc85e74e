package com.fenrerix.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads an XML property list into plain Java: dict to a {@link Map} with String keys, array to a
 * {@link List}, string to String, data to its Base64 text, integer to Long, real to Double, true
 * and false to Boolean and date to its text.
 */
public class PList {

    private final Path file;

    public PList(final Path file) {
        this.file = file;
    }

    /**
     * Parses the file.
     *
     * @return the value of the property list's root element
     * @throws IOException if the file cannot be read or is no property list
     */
    public Object parse() throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the DTD lies on the web; it is neither needed nor fetched
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final Element plist = factory.newDocumentBuilder().parse(in).getDocumentElement();
            final List<Element> children = children(plist);
            if (children.isEmpty()) throw new IOException("Empty property list: " + file);
            return toObject(children.get(0));
        } catch (final ParserConfigurationException | SAXException | RuntimeException e) {
            throw new IOException("Failed to parse " + file + ": " + e, e);
        }
    }

    private static Object toObject(final Element element) throws IOException {
        final String text = element.getTextContent().trim();
        switch (element.getTagName()) {
            case "dict":
                final Map<String, Object> dict = new LinkedHashMap<>();
                final List<Element> entries = children(element);
                for (int i = 0; i + 1 < entries.size(); i += 2) {
                    dict.put(entries.get(i).getTextContent(), toObject(entries.get(i + 1)));
                }
                return dict;
            case "array":
                final List<Object> array = new ArrayList<>();
                for (final Element child : children(element)) array.add(toObject(child));
                return array;
            case "string":
                return element.getTextContent();
            case "data":
                return text.replaceAll("\\s", "");
            case "integer":
                return Long.valueOf(text);
            case "real":
                return Double.valueOf(text);
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "date":
                return text;
            default:
                throw new IOException("Unknown property list element: " + element.getTagName());
        }
    }

    private static List<Element> children(final Element element) {
        final List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) children.add((Element) node);
        }
        return children;
    }
}
