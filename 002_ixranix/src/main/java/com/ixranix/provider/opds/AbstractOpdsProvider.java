/*
 * Shared base for OPDS catalog handlers, writing Atom feeds and OpenSearch description documents
 * as strings through an XML stream writer over a StringBuilder. buildNavigationFeed and
 * buildSearchDescription each produce a complete document. writeFeedHeader opens the feed element,
 * writeEntry and writeLink write inside it, and writeFeedFooter must then close it. The shorter
 * writeLink overloads all pass through to the six-argument form, with no count and the folder flag
 * false. Timestamps come from formatDate, which shares one SimpleDateFormat under a lock.
 */
package com.ixranix.provider.opds;

import com.ixranix.pref.ContentPath;
import com.ixranix.pref.UserPreferences;
import com.ixranix.util.TextUtils;
import com.ixranix.web.WebHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public abstract class AbstractOpdsProvider extends WebHandler {
	public static final String	ALL_PATH		= "all";
	public static final String	SEARCH_PATH		= "search";

	/**
	 * SimpleDateFormat is not thread-safe, hence the synchronized block in formatDate; the Z
	 * pattern gives offsets like +0200, which formatDate rewrites.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	public AbstractOpdsProvider(UserPreferences preferences, List<ContentPath> paths) {
		super(preferences, paths);
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	/**
	 * Top-level navigation feed: self and start both point at the handler's prefix, search at
	 * prefix + "search", plus three entries for the flat list (prefix + "all"), grouped by folder
	 * ("all?groupByFolder=true") and latest ("?latest=true"). One lastUpdated value stamps the
	 * feed and every entry.
	 */
	protected String buildNavigationFeed(Section section, long lastUpdated) throws XMLStreamException {
		StringBuilder sb = new StringBuilder();
		XMLStreamWriter xsw = createXmlWriter(sb);

		writeFeedHeader(xsw, "opdsRoot", "Ixranix " + section.toString() + " catalog", lastUpdated);
		//Start feed links
		writeLink(xsw, OpdsMediaType.NAVIGATION, OpdsRel.SELF, getUrlPrefix());
		writeLink(xsw, OpdsMediaType.NAVIGATION, OpdsRel.START, getUrlPrefix());
		writeLink(xsw, OpdsMediaType.SEARCH, OpdsRel.SEARCH, getUrlPrefix() + SEARCH_PATH);
		//End feed links
		//Start feed entries
		writeEntry(xsw, "All " + section.toString(), "allContentFlat", lastUpdated, "All " + section.toString() + " presented as a list.", OpdsMediaType.ACQUISITION, OpdsRel.SUBSECTION, getUrlPrefix() + ALL_PATH);
		writeEntry(xsw, "Folders", "allContentFolder", lastUpdated, "All " + section.toString() + " grouped by folder.", OpdsMediaType.NAVIGATION, OpdsRel.SUBSECTION, getUrlPrefix() + ALL_PATH + "?groupByFolder=true");
		writeEntry(xsw, "Latest " + section.toString(), "latestContent", lastUpdated, "Latest " + section.toString() + " added to the collection", OpdsMediaType.ACQUISITION, OpdsRel.SUBSECTION, getUrlPrefix() + "?latest=true");

		writeFeedFooter(xsw);
		xsw.close();

		return sb.toString();
	}

	protected void writeFeedHeader(XMLStreamWriter xmlStreamWriter, String id, String title, long lastUpdated) throws XMLStreamException {
		// The XML declaration is written verbatim as raw text through writeDTD, ahead of the root
		// element.
		xmlStreamWriter.writeDTD("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		xmlStreamWriter.writeStartElement("feed");
		// Namespaces are declared as plain attributes; this is what gives meaning, in the output,
		// to the literal prefixed names written later such as dcterms:language and pse:count.
		xmlStreamWriter.writeAttribute("xmlns", "http://www.w3.org/2005/Atom");
		xmlStreamWriter.writeAttribute("xmlns:dcterms", "http://purl.org/dc/terms/");
		xmlStreamWriter.writeAttribute("xmlns:pse", "http://ebookserver.example/opds-pse/ns");
		xmlStreamWriter.writeAttribute("xmlns:opds", "http://opds-spec.org/2010/catalog");
		xmlStreamWriter.writeAttribute("xml:lang", "en");
		xmlStreamWriter.writeAttribute("xmlns:opensearch", "http://a9.com/-/spec/opensearch/1.1/");
		xmlStreamWriter.writeStartElement("id");
		xmlStreamWriter.writeCharacters(id);
		xmlStreamWriter.writeEndElement();
		xmlStreamWriter.writeStartElement("title");
		xmlStreamWriter.writeCharacters(title);
		xmlStreamWriter.writeEndElement();
		xmlStreamWriter.writeStartElement("updated");
		xmlStreamWriter.writeCharacters(formatDate(lastUpdated));
		xmlStreamWriter.writeEndElement();
		xmlStreamWriter.writeStartElement("icon");
		xmlStreamWriter.writeCharacters(getRootUrl() + "theme/favicon.ico");
		xmlStreamWriter.writeEndElement();
		xmlStreamWriter.writeStartElement("author");
		xmlStreamWriter.writeStartElement("name");
		xmlStreamWriter.writeCharacters("Ixranix server");
		xmlStreamWriter.writeEndElement();
		xmlStreamWriter.writeStartElement("uri");
		xmlStreamWriter.writeCharacters("http://ebookserver.example/ixranix");
		xmlStreamWriter.writeEndElement();
		// Closes author only; feed stays open for entries until writeFeedFooter.
		xmlStreamWriter.writeEndElement();
	}

	protected void writeFeedFooter(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
		// Closes the feed element opened in writeFeedHeader; call it once, after the last entry.
		xmlStreamWriter.writeEndElement();
	}

	/**
	 * link is an empty element, so every attribute must be written right after it; pse:count is
	 * written only when non-null and pse:current-folder-content only when the flag is true.
	 */
	protected void writeLink(XMLStreamWriter xmlStreamWriter, OpdsMediaType type, OpdsRel rel, String href, String pseCount, boolean currentFolderContent) throws XMLStreamException {
		xmlStreamWriter.writeEmptyElement("link");
		xmlStreamWriter.writeAttribute("type", type.toString());
		xmlStreamWriter.writeAttribute("rel", rel.toString());
		xmlStreamWriter.writeAttribute("href", href);
		if(pseCount != null) {
			xmlStreamWriter.writeAttribute("pse:count", pseCount);
		}
		if(currentFolderContent) {
			xmlStreamWriter.writeAttribute("pse:current-folder-content", "true");
		}
	}

	protected void writeLink(XMLStreamWriter xmlStreamWriter, OpdsMediaType type, OpdsRel rel, String href) throws XMLStreamException {
		writeLink(xmlStreamWriter, type, rel, href, null);
	}

	protected void writeLink(XMLStreamWriter xmlStreamWriter, OpdsMediaType type, OpdsRel rel, String href, String pseCount) throws XMLStreamException {
		writeLink(xmlStreamWriter, type, rel, href, pseCount, false);
	}

	protected void writeLink(XMLStreamWriter xmlStreamWriter, OpdsLink opdsLink) throws XMLStreamException {
		writeLink(xmlStreamWriter, opdsLink.getType(), opdsLink.getRel(), opdsLink.getHref(), opdsLink.getPseCount(), opdsLink.isCurrentFolderContent());
	}

	/**
	 * Single-link entry with no author, language or categories.
	 */
	protected void writeEntry(XMLStreamWriter xmlStreamWriter, String title, String id, long lastUpdated, String summary, OpdsMediaType linkType, OpdsRel linkRel, String linkHref) throws XMLStreamException {
		List<OpdsLink> links = new ArrayList<OpdsLink>();		
		links.add(new OpdsLink(linkType, linkRel, linkHref));
		writeEntry(xmlStreamWriter, title, id, lastUpdated, summary, null, null, links, null);
	}

	/**
	 * Writes title, id, optional author, updated, content, optional language, categories, then
	 * links. Author and language are skipped when TextUtils.isBlank says so; categories and links
	 * are skipped when null or empty.
	 */
	protected void writeEntry(XMLStreamWriter xmlStreamWriter, String title, String id, long lastUpdated, String summary, String author, String language, List<OpdsLink> links, List<String> categories) throws XMLStreamException {
		xmlStreamWriter.writeStartElement("entry");
		//Entry header
		xmlStreamWriter.writeStartElement("title");
		xmlStreamWriter.writeCharacters(title);
		xmlStreamWriter.writeEndElement();
		xmlStreamWriter.writeStartElement("id");
		xmlStreamWriter.writeCharacters(id);
		xmlStreamWriter.writeEndElement();
		if(!TextUtils.isBlank(author)) {
			xmlStreamWriter.writeStartElement("author");
			xmlStreamWriter.writeStartElement("name");
			xmlStreamWriter.writeCharacters(author);
			xmlStreamWriter.writeEndElement();
			xmlStreamWriter.writeEndElement();
		}
		xmlStreamWriter.writeStartElement("updated");
		xmlStreamWriter.writeCharacters(formatDate(lastUpdated));
		xmlStreamWriter.writeEndElement();
		//Entry content
		xmlStreamWriter.writeStartElement("content");
		xmlStreamWriter.writeAttribute("type", "html");
		// writeCharacters escapes the summary, which is the escaped-markup form Atom expects for
		// type="html" content.
		xmlStreamWriter.writeCharacters(summary);
		xmlStreamWriter.writeEndElement();
		if(!TextUtils.isBlank(language)) {
			xmlStreamWriter.writeStartElement("dcterms:language");
			xmlStreamWriter.writeCharacters(language);
			xmlStreamWriter.writeEndElement();
		}
		if(categories != null && !categories.isEmpty()) {
			for(String category : categories) {
				xmlStreamWriter.writeStartElement("category");
				xmlStreamWriter.writeAttribute("label", category);
				xmlStreamWriter.writeEndElement();
			}
		}
		//Entry links
		if(links != null && !links.isEmpty()) {
			for(OpdsLink link : links) {
				writeLink(xmlStreamWriter, link);
			}
		}

		xmlStreamWriter.writeEndElement();
	}

	protected static String formatDate(long date) {
		String formatted;
		synchronized(DATE_FORMAT) {
			formatted = DATE_FORMAT.format(new Date(date));
		}
		// Inserts a colon into the offset, e.g. "+0200" becomes "+02:00": the first part drops the
		// last two characters, then a colon and those two characters are appended. This relies on
		// Z always ending in four offset digits.
		return formatted.substring(0, formatted.length() - 2) + ":" + formatted.substring(formatted.length() - 2);
	}

	/**
	 * OpenSearch description: clients replace {searchTerms} in the Url template and request the
	 * prefix with search=true, expecting an acquisition feed back.
	 */
	protected String buildSearchDescription(Section section) throws XMLStreamException {
		StringBuilder sb = new StringBuilder();
		XMLStreamWriter xmlStreamWriter = createXmlWriter(sb);

		xmlStreamWriter.writeDTD("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlStreamWriter.writeStartElement("OpenSearchDescription");
		xmlStreamWriter.writeAttribute("xmlns", "http://a9.com/-/spec/opensearch/1.1/");
		xmlStreamWriter.writeStartElement("ShortName");
		xmlStreamWriter.writeCharacters(section.toString() + " search");
		xmlStreamWriter.writeEndElement();
		xmlStreamWriter.writeStartElement("Description");
		xmlStreamWriter.writeCharacters("Search " + section.toString() + " in the collection");
		xmlStreamWriter.writeEndElement();
		xmlStreamWriter.writeStartElement("InputEncoding");
		xmlStreamWriter.writeCharacters("UTF-8");
		xmlStreamWriter.writeEndElement();
		xmlStreamWriter.writeStartElement("OutputEncoding");
		xmlStreamWriter.writeCharacters("UTF-8");
		xmlStreamWriter.writeEndElement();
		xmlStreamWriter.writeEmptyElement("Url");
		xmlStreamWriter.writeAttribute("type", OpdsMediaType.ACQUISITION.toString());
		xmlStreamWriter.writeAttribute("template", getUrlPrefix() + "?search=true&searchstring={searchTerms}");
		// The Url element is empty and needs no end tag, so this closes OpenSearchDescription.
		xmlStreamWriter.writeEndElement();
		xmlStreamWriter.close();

		return sb.toString();
	}

}
