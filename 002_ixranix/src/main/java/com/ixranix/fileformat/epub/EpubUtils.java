/*
 * Shared epub helpers for locating the OPF package file, joining paths, looking up first elements
 * and setting up DocumentBuilders. Builders come from the default factory, which is not namespace
 * aware, so callers match prefixed tag names such as "dc:title" as written. Every external entity
 * resolves to empty input.
 */
package com.ixranix.fileformat.epub;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import com.ixranix.util.DbUtils;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class EpubUtils {

	private static Logger LOG = LoggerFactory.getLogger(EpubUtils.class.getName());

	// constants

	private static final String OPF_MEDIA_TYPE = "application/oebps-package+xml";

	/**
	 * Answers every external entity or DTD request with empty content, so a DOCTYPE naming an
	 * external DTD parses without loading it.
	 */
	private static final EntityResolver ENTITY_RESOLVER = (publicId, systemId) -> new InputSource(new StringReader(""));

	/**
	 * Tries three sources in order. First, a rootfile in META-INF/container.xml with the OPF media
	 * type; the loop does not stop, so the last such one wins. Next, the first rootfile's
	 * full-path. Last, any map name ending in ".opf", in HashMap order. Container read or
	 * structure errors are logged and fall through to the name search.
	 */
	public static ZipArchiveEntry findOpfEntry(Map<String, ZipArchiveEntry> entriesByName, ZipFile zipFile,
			DocumentBuilder documentBuilder) {
		ZipArchiveEntry opfEntry = null;
		ZipArchiveEntry containerEntry = entriesByName.get("META-INF/container.xml");
		if (containerEntry != null) {

			InputStream containerStream = null;
			try {
				// read container to get the href to the opf
				containerStream = zipFile.getInputStream(containerEntry);
				Document doc = documentBuilder.parse(containerStream);
				Element rootFilesElement = (Element) doc.getDocumentElement().getElementsByTagName("rootfiles").item(0);

				NodeList rootFileNodes = rootFilesElement.getElementsByTagName("rootfile");
				for (int i = 0; i < rootFileNodes.getLength(); i++) {
					Element rootFile = (Element) rootFileNodes.item(i);
					if (OPF_MEDIA_TYPE.equals(rootFile.getAttribute("media-type"))) {
						String path = rootFile.getAttribute("full-path");
						if (path != null) {
							opfEntry = entriesByName.get(path);
						}
					}
				}

				if (opfEntry == null && rootFileNodes.getLength() > 0) {
					// just use the first one
					String path = ((Element) rootFileNodes.item(0)).getAttribute("full-path");
					if (path != null) {
						opfEntry = entriesByName.get(path);
					}
				}
			} catch (Exception e) {
				LOG.warn("Could not read epub container file", e);
			} finally {
				DbUtils.closeAll(containerStream);
			}
		}

		if (opfEntry == null) {
			// locate any file ending by .opf
			for (String name : entriesByName.keySet()) {
				if (name.endsWith(".opf")) {
					opfEntry = entriesByName.get(name);
					LOG.warn("Could not use container to find opf, using first opf file found: " + name);
					break;
				}
			}
		}

		return opfEntry;
	}

	/**
	 * ("OEBPS", "a.jpg") gives "OEBPS/a.jpg"; a null or empty startPath returns name unchanged.
	 */
	public static String joinPath(String startPath, String name) {
		if (startPath != null && startPath.length() > 0) {
			name = startPath + "/" + name;
		}
		return name;
	}

	/**
	 * "OEBPS/text/content.opf" gives "OEBPS/text"; a root-level name, or one whose only slash
	 * comes first, gives "".
	 */
	public static String getDirectory(ZipArchiveEntry opfEntry) {
		String directory = "";
		String opfPath = opfEntry.getName();
		int pos = opfPath.lastIndexOf('/');
		if (pos > 0) {
			directory = opfPath.substring(0, pos);
		}
		return directory;
	}

	/**
	 * For duplicate names the later entry replaces the earlier one.
	 */
	public static Map<String, ZipArchiveEntry> mapEntriesByName(ZipFile zipFile) {
		Map<String, ZipArchiveEntry> entriesByName = new HashMap<>();
		Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
		while (entries.hasMoreElements()) {
			ZipArchiveEntry entry = entries.nextElement();
			entriesByName.put(entry.getName(), entry);
		}

		return entriesByName;
	}

	/**
	 * The search covers all descendants, not just children, and item(0) is null for an empty list,
	 * so a missing tag returns null.
	 */
	public static Element findFirstElement(Document document, String name) {

		NodeList elements = document.getDocumentElement().getElementsByTagName(name);
		if (elements != null) {
			return (Element) elements.item(0);
		} else {
			return null;
		}
	}

	public static Element findFirstElement(Element parent, String name) {
		NodeList elements = parent.getElementsByTagName(name);
		if (elements != null) {
			return (Element) elements.item(0);
		} else {
			return null;
		}
	}

	public static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		docBuilder.setEntityResolver(ENTITY_RESOLVER);
		return docBuilder;
	}

	public static void resetDocumentBuilder(DocumentBuilder docBuilder) {
		// reset returns the builder to its newly created state, which can drop the entity
		// resolver, so the resolver is set again.
		docBuilder.reset();
		docBuilder.setEntityResolver(ENTITY_RESOLVER);
	}
}
