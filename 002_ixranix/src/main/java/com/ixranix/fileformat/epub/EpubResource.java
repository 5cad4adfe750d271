/*
 * Gives access to one epub's contents. The constructor opens the zip, maps every entry by name and
 * locates the OPF, and the zip, map and OPF entry stay held until close. Each query re-reads and
 * re-parses the OPF rather than caching it. Manifest ids and hrefs translate into each other,
 * openEntry resolves an href against the OPF's directory, and getToc follows the spine's toc id to
 * the NCX file and turns its navMap into an EpubNavPoint tree. Streams returned by openResource
 * and openEntry are left open for the caller.
 */
package com.ixranix.fileformat.epub;

import com.ixranix.util.DbUtils;
import com.ixranix.util.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EpubResource implements Closeable {

	private static Logger LOG = LoggerFactory.getLogger(EpubResource.class.getName());

	private String fileName;

	private DocumentBuilder documentBuilder;

	private ZipFile zipFile;

	private Map<String, ZipArchiveEntry> entriesByName;

	private ZipArchiveEntry opfEntry;

	/**
	 * @param epubPath
	 *            the file to read
	 */
	public EpubResource(Path epubPath) {
		this.fileName = epubPath.getFileName().toString();
		try {
			zipFile = new ZipFile(epubPath.toFile(), "UTF-8");
			// Unlike the metadata reader, every entry is mapped, so any manifest resource can be
			// opened.
			entriesByName = EpubUtils.mapEntriesByName(zipFile);

			documentBuilder = EpubUtils.createDocumentBuilder();
			opfEntry = EpubUtils.findOpfEntry(entriesByName, zipFile, documentBuilder);
			if (opfEntry == null) {
				// Not caught below, so this reaches the caller, the zip closed first; IO or parser
				// failures are only logged and leave the fields null.
				DbUtils.closeAll(zipFile);
				throw new IllegalStateException("Could not find OPF in epub file");
			}

		} catch (ParserConfigurationException | IOException e) {
			LOG.error("Could not instantiate Epub resource: " + e.toString());
		}
	}

	/**
	 * The manifest id becomes an href, which openEntry resolves in the zip; an unknown id gives
	 * null without opening anything.
	 */
	public InputStream openResource(String id) {
		InputStream resourceStream = null;

		String href = getHrefForId(id);
		if (href != null) {
			resourceStream = openEntry(href);
		}

		return resourceStream;
	}

	/**
	 * Compares href exactly as written in the manifest, relative to the OPF rather than as a zip
	 * path, and returns the first matching item's id. No match, or any failure such as an item
	 * lacking the attribute, gives null.
	 */
	public String getIdForHref(String href) {
		String id = null;
		InputStream xmlStream = null;
		try {
			xmlStream = zipFile.getInputStream(opfEntry);
			Document doc = documentBuilder.parse(xmlStream);
			Element manifest = EpubUtils.findFirstElement(doc, "manifest");
			NodeList manifestElements = manifest.getElementsByTagName("item");
			for (int i = 0; i < manifestElements.getLength(); i++) {
				String currHref = manifestElements.item(i).getAttributes().getNamedItem("href").getNodeValue();
				if (href.equals(currHref)) {
					return manifestElements.item(i).getAttributes().getNamedItem("id").getNodeValue();
				}
			}
		} catch (Exception e) {
			LOG.warn("Problem while reading file: " + fileName, e);
		} finally {
			DbUtils.closeAll(xmlStream);
		}

		return id;
	}

	/**
	 * Returns the spine's itemref ids in document order, the reading order; ids gathered before a
	 * failure are still returned.
	 */
	public List<String> getSpineIds() {
		List<String> spineIds = new ArrayList<>();

		InputStream xmlStream = null;
		try {
			xmlStream = zipFile.getInputStream(opfEntry);
			Document doc = documentBuilder.parse(xmlStream);
			Element spine = EpubUtils.findFirstElement(doc, "spine");
			NodeList itemElements = spine.getElementsByTagName("itemref");
			for (int i = 0; i < itemElements.getLength(); i++) {
				String id = itemElements.item(i).getAttributes().getNamedItem("idref").getNodeValue();
				spineIds.add(id);
			}

		} catch (Exception e) {
			LOG.warn("Error while getting spine of epub: " + fileName, e);
		} finally {
			DbUtils.closeAll(xmlStream);
		}
		return spineIds;
	}

	public String getHrefForId(String id) {
		String href = null;
		InputStream xmlStream = null;
		try {
			xmlStream = zipFile.getInputStream(opfEntry);
			Document doc = documentBuilder.parse(xmlStream);
			Element manifest = EpubUtils.findFirstElement(doc, "manifest");
			NodeList manifestElements = manifest.getElementsByTagName("item");
			for (int i = 0; i < manifestElements.getLength(); i++) {
				String currId = manifestElements.item(i).getAttributes().getNamedItem("id").getNodeValue();
				if (id.equals(currId)) {
					return manifestElements.item(i).getAttributes().getNamedItem("href").getNodeValue();
				}
			}
		} catch (Exception e) {
			LOG.warn("Problem while reading file: " + fileName, e);
		} finally {
			DbUtils.closeAll(xmlStream);
		}

		return href;
	}

	/**
	 * Hrefs are relative to the OPF directory, so "text/ch1.xhtml" with an OPF at
	 * "OEBPS/content.opf" becomes the key "OEBPS/text/ch1.xhtml", and a root-level OPF leaves the
	 * href as is. A key not in the map is logged and gives null.
	 */
	public InputStream openEntry(String href) {
		InputStream entryStream = null;

		try {
			String directory = EpubUtils.getDirectory(opfEntry);
			if (!TextUtils.isBlank(directory)) {
				href = directory + "/" + href;
			}
			ZipArchiveEntry resourceEntry = entriesByName.get(href);
			if (resourceEntry != null) {
				entryStream = zipFile.getInputStream(resourceEntry);
			} else {
				LOG.warn("Could not locate entry in epub file : " + href);
			}
		} catch (Exception e) {
			LOG.warn("Problem while reading file: " + fileName, e);
		}

		return entryStream;
	}

	/**
	 * The spine's toc attribute holds a manifest id, not a path, so it goes through openResource.
	 * The OPF stream is closed here, while the returned stream is left for getToc to close.
	 */
	private InputStream openTocStream() {
		InputStream tocStream = null;
		InputStream packageStream = null;

		try {
			packageStream = zipFile.getInputStream(opfEntry);
			Document doc = documentBuilder.parse(packageStream);
			String ncx = EpubUtils.findFirstElement(doc, "spine").getAttribute("toc");

			if (ncx != null) {
				tocStream = openResource(ncx);
			}
		} catch (Exception e) {
			LOG.warn("Error while locating TOC file in epub: " + fileName, e);
		} finally {
			DbUtils.closeAll(packageStream);
		}

		return tocStream;
	}

	public EpubToc getToc() {
		List<EpubNavPoint> navPoints = new ArrayList<EpubNavPoint>();
		InputStream tocStream = openTocStream();
		// The fallback title is the file name without its extension, e.g. "book" for "book.epub".
		String tocTitle = FilenameUtils.getBaseName(fileName);

		try {
			// With no TOC stream, parse throws, the exception is logged, and the result is an
			// empty nav list with the file-name title.
			Document doc = documentBuilder.parse(tocStream);
			Element docTitle = EpubUtils.findFirstElement(doc, "docTitle");
			if (docTitle != null) {
				tocTitle = EpubUtils.findFirstElement(docTitle, "text").getTextContent();
			}

			Element navMap = EpubUtils.findFirstElement(doc, "navMap");
			if (navMap != null) {

				// Only direct navPoint children become top-level entries; parseNavPoints walks
				// each level the same way, so NCX nesting becomes tree depth.
				NodeList children = navMap.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					final Node node = children.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						final Element element = (Element) node;
						if ("navPoint".equals(element.getTagName())) {
							navPoints.add(
								new EpubNavPoint(parseNavPoints(element), getNavLabel(element), getNavSource(element)));
						}
					}
				}
			}

		} catch (Exception e) {
			LOG.warn("Error while locating TOC file in epub", e);
		} finally {
			DbUtils.closeAll(tocStream);
		}

		return new EpubToc(navPoints, tocTitle);
	}

	/**
	 * Read recursivly all nav points of a toc structure
	 */
	private List<EpubNavPoint> parseNavPoints(Element parentNode) {
		List<EpubNavPoint> navPoints = new ArrayList<EpubNavPoint>();
		NodeList children = parentNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			final Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				final Element element = (Element) node;
				if ("navPoint".equals(element.getTagName())) {
					navPoints.add(
						new EpubNavPoint(parseNavPoints(element), getNavLabel(element), getNavSource(element)));
				}
			}
		}

		return navPoints;
	}

	/**
	 * findFirstElement searches all descendants in document order, so this takes the first
	 * navLabel under the point, which is its own when it comes before any nested points.
	 */
	private String getNavLabel(Element navPoint) {
		String label = null;
		Element navLabel = EpubUtils.findFirstElement(navPoint, "navLabel");
		if (navLabel != null) {
			navLabel = EpubUtils.findFirstElement(navLabel, "text");
			if (navLabel != null) {
				label = navLabel.getTextContent();
			}
		}

		return label;
	}

	/**
	 * getAttribute returns "" for a content element without src, so only a missing content element
	 * gives null.
	 */
	private String getNavSource(Element navPoint) {
		String source = null;
		Element navSrc = EpubUtils.findFirstElement(navPoint, "content");
		if (navSrc != null) {
			source = navSrc.getAttribute("src");
		}
		return source;
	}

	@Override
	public void close() throws IOException {
		// The query methods depend on these fields, so none may be called after close.
		documentBuilder = null;
		if (entriesByName != null) {
			entriesByName.clear();
		}
		opfEntry = null;
		DbUtils.closeAll(zipFile);
		zipFile = null;
	}

}
