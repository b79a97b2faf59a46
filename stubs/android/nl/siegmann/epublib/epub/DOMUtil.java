/* Replacement of epublib-core 3.1's DOMUtil (the jar's own class is shadowed by this one): its five methods,
 * plus the two element look-ups that NavDocument calls and 3.1 lacks. */
package nl.siegmann.epublib.epub;

import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.util.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

class DOMUtil {

    public static String getAttribute(Element element, String namespace, String attribute) {
        String result = element.getAttributeNS(namespace, attribute);
        if (StringUtil.isEmpty(result)) {
            result = element.getAttribute(attribute);
        }
        return result;
    }

    public static List<String> getElementsTextChild(Element parentElement, String namespace, String tagname) {
        NodeList elements = parentElement.getElementsByTagNameNS(namespace, tagname);
        List<String> result = new ArrayList<String>(elements.getLength());
        for (int i = 0; i < elements.getLength(); i++) {
            result.add(getTextChildrenContent((Element) elements.item(i)));
        }
        return result;
    }

    public static String getFindAttributeValue(Document document, String namespace, String elementName, String findAttributeName, String findAttributeValue, String resultAttributeName) {
        NodeList metaTags = document.getElementsByTagNameNS(namespace, elementName);
        for (int i = 0; i < metaTags.getLength(); i++) {
            Element metaElement = (Element) metaTags.item(i);
            if (findAttributeValue.equalsIgnoreCase(metaElement.getAttribute(findAttributeName))
                    && StringUtil.isNotBlank(metaElement.getAttribute(resultAttributeName))) {
                return metaElement.getAttribute(resultAttributeName);
            }
        }
        return null;
    }

    public static Element getFirstElementByTagNameNS(Element parentElement, String namespace, String tagName) {
        NodeList nodes = parentElement.getElementsByTagNameNS(namespace, tagName);
        if (nodes.getLength() == 0) {
            return null;
        }
        return (Element) nodes.item(0);
    }

    /**
     * The first descendant named tagName (in any namespace: a nav.xhtml's elements are XHTML) whose attribute,
     * looked up in the given namespace or by its prefixed name, equals attributeValue.
     */
    public static Element getFirstElementByTagNameNSAndAttribute(Element parentElement, String namespace, String tagName, String attributeName, String attributeValue) {
        // The namespace argument applies only to the attribute, not to the tag.
        NodeList nodes = parentElement.getElementsByTagNameNS("*", tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            // For "epub:type" the namespaced look-up uses the local name "type"; a name without a
            // colon is used whole, as indexOf gives -1 and substring starts at 0.
            String value = element.getAttributeNS(namespace, attributeName.substring(attributeName.indexOf(':') + 1));
            if (StringUtil.isEmpty(value)) {
                value = element.getAttribute(attributeName);
            }
            if (attributeValue.equals(value)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Like the look-up above, this matches the tag's local name in any namespace, and gives null
     * when none is found.
     */
    public static Element getFirstElementByTagName(Element parentElement, String tagName) {
        NodeList nodes = parentElement.getElementsByTagNameNS("*", tagName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    public static String getTextChildrenContent(Element element) {
        if (element == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if ((node == null) || (node.getNodeType() != Node.TEXT_NODE)) {
                continue;
            }
            result.append(((Text) node).getData());
        }
        return result.toString().trim();
    }
}
