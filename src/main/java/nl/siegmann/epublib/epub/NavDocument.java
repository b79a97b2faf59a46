/*
 * Reads an EPUB navigation document into a book's table of contents and page list. read parses the
 * book's nav resource and finds the nav elements whose epub:type is toc and page-list. It passes
 * the first ol of each to readTOCReferences, which turns each li child into a TOCReference through
 * readTOCReference. That method recurses into a nested ol for the entry's children. Hrefs are
 * resolved against the nav resource's own folder before they are looked up among the book's
 * resources.
 */
package nl.siegmann.epublib.epub;

import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.domain.TableOfContents;
import nl.siegmann.epublib.util.ResourceUtil;
import nl.siegmann.epublib.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NavDocument {
	private interface NavTags {
		String a = "a";
		String li = "li";
		String nav = "nav";
		String ol = "ol";
        String pageList = "pageList";
        String navLabel = "navLabel";
		
	}

    private interface NavAttributes {
        String type = "epub:type";
        String href = "href";
    }

    private interface NavAttributeValues {
        String toc = "toc";
        String pageList = "page-list";

    }

    public static final String NAMESPACE_NAV = "http://www.idpf.org/2007/ops";
    private static final Logger log = LoggerFactory.getLogger(NavDocument.class);
	

	/**
	 * Reads the document as Resource from the book.
	 * 
	 * @param book
	 * @return the document as Resource from the book.
	 */
	public static Resource read(Book book) {
		Resource navResource = book.getNavResource();
		// With no nav resource nothing is parsed and null is returned, leaving the book's contents
		// unchanged.
		if (navResource == null) {
			log.error("Book does not contain a table of contents file");
			return navResource;
		}
        try {
            Document navDocument = ResourceUtil.getAsDocument(navResource);
            Element tocElement = DOMUtil.getFirstElementByTagNameNSAndAttribute(navDocument.getDocumentElement(), NAMESPACE_NAV, NavTags.nav, NavAttributes.type, NavAttributeValues.toc);
            // A missing toc nav leaves the book's existing table of contents in place. A toc nav
            // with no ol yields an empty one, because readTOCReferences returns an empty list for
            // null.
            if(tocElement != null) {
                Element firstOl = DOMUtil.getFirstElementByTagName(tocElement, NavTags.ol);
                TableOfContents tableOfContents = new TableOfContents(
                        readTOCReferences(firstOl, book));
                book.setTableOfContents(tableOfContents);
            }
            Element pageList = DOMUtil.getFirstElementByTagNameNSAndAttribute(navDocument.getDocumentElement(), NAMESPACE_NAV, NavTags.nav, NavAttributes.type, NavAttributeValues.pageList);
            if(pageList != null) {
                Element firstOl = DOMUtil.getFirstElementByTagName(pageList, NavTags.ol);
                TableOfContents pageListOfContents = new TableOfContents(
                        readTOCReferences(firstOl, book));
                book.setPageList(pageListOfContents);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
		return navResource;
	}



    private static List<TOCReference> readTOCReferences(Element navpointElement, Book book) {
        if (navpointElement == null) {
            return new ArrayList<TOCReference>();
        }
        NodeList nodes = navpointElement.getChildNodes();
        List<TOCReference> result = new ArrayList<TOCReference>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Text, comment and other non-element nodes between items are skipped. Element
            // children other than li are ignored as well.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (node.getLocalName().equals(NavTags.li)) {
                TOCReference tocReference = readTOCReference((Element) node, book);
                result.add(tocReference);
            }
        }
        return result;
    }



	static TOCReference readTOCReference(Element navpointElement, Book book) {
        Element tocElement = DOMUtil.getFirstElementByTagName(navpointElement, NavTags.a);
		String label = "";
		String tocResourceHref = "";
		String tocResourceFragmentId = "";
		Resource tocResource = null;
		// Without an a element the entry keeps an empty label and fragment id and no resource, but
		// its nested list is still read.
		if(tocElement != null) {
            tocResourceHref = tocElement.getAttribute(NavAttributes.href);
            label = tocElement.getTextContent();
			// Hrefs in the nav file are relative to its folder. For a nav href of OEBPS/nav.xhtml
			// the base becomes OEBPS/. For nav.xhtml the cut leaves the length unchanged, so the
			// base is empty.
			String baseHref = StringUtil.substringBeforeLast(book.getNavResource().getHref(), '/');
			if(baseHref.length() != book.getNavResource().getHref().length()) {
				baseHref = baseHref + "/";
			} else {
                baseHref = "";
            }
			String reference = StringUtil.collapsePathDots(baseHref + tocResourceHref);

            // For base OEBPS/ and href Text/ch1.xhtml#s1, the lookup href is OEBPS/Text/ch1.xhtml
            // and the fragment id is s1.
            tocResourceHref = StringUtil.substringBefore(reference, '#');
			tocResourceFragmentId = StringUtil.substringAfter(reference, '#');

            tocResource = book.getResources().getByHref(tocResourceHref);
            // An unknown href is only logged, and the entry is still built with a null resource.
            if (tocResource == null) {
				log.error("Resource with href "
						+ tocResourceHref
						+ " in NCX document not found");
			}
		}
		TOCReference result = new TOCReference(label, tocResource, tocResourceFragmentId);
		// The ol found under this li holds the sub-entries. When there is none the children list
		// is empty, because readTOCReferences returns an empty list for null.
		Element childTOCElement = DOMUtil.getFirstElementByTagName(navpointElement, NavTags.ol);
        result.setChildren(readTOCReferences(childTOCElement, book));
		return result;
	}

}
