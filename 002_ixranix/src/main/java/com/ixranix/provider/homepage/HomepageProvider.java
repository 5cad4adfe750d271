/*
 * Builds the signed-in landing page as HTML, linking to the comics, books and raw-files sections
 * only when each section is enabled and the user may reach at least one of its configured paths.
 * The constructor reads each section handler's URL prefix and servlet path once; handle then
 * writes the whole page through an XML stream writer into a StringBuilder and sends the finished
 * string. countAccessiblePaths decides each section's visibility: with a user it counts the paths
 * whose authorized users include that name, and without a user it counts every path.
 */
package com.ixranix.provider.homepage;

import com.ixranix.pref.ContentPath;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.web.WebHandler;

import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jetty.server.Request;

public class HomepageProvider extends WebHandler {
	public static final String HOMEPAGE_CSS = "homepage.css";

	private String	comicsUrl;
	private String	filesUrl;
	private String	booksUrl;
	private String	comicsId;
	private String	filesId;
	private String	booksId;

	/**
	 * Prefixes and servlet paths are copied here, so the links reflect the section handlers'
	 * values at construction time, not at request time.
	 */
	public HomepageProvider(UserPreferences preferences, WebHandler fileProvider, WebHandler comicProvider, WebHandler bookProvider) {
		super(preferences, null);
		comicsUrl = comicProvider.getUrlPrefix();
		booksUrl = bookProvider.getUrlPrefix();
		filesUrl = fileProvider.getUrlPrefix();
		comicsId = comicProvider.getServletPath();
		filesId = fileProvider.getServletPath();
		booksId = bookProvider.getServletPath();
	}

	@Override
	public String getServletPath() {
		return null;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public void handle(String requesturi, Request request, HttpServletResponse response, User user) throws Exception {
		StringBuilder sb = new StringBuilder();
		XMLStreamWriter xsw = createXmlWriter(sb);

		writeHtmlHeader(xsw, HOMEPAGE_CSS);

		xsw.writeStartElement("div");
		xsw.writeAttribute("id", "banner");
		xsw.writeEndElement();
		// With no user the "Connected as" block and log-out link are skipped, and
		// countAccessiblePaths treats every configured path as reachable.
		if(user != null) {
			xsw.writeStartElement("div");
			xsw.writeAttribute("id", "userinfo");
			xsw.writeCharacters("Connected as ");
			xsw.writeCharacters(user.getName());
			xsw.writeCharacters(" - ");
			writeLink(xsw, "Log out", "./?logout=true", "logoutlink", null);
			xsw.writeEndElement();
		}

		xsw.writeStartElement("div");
		xsw.writeAttribute("id", "group");
		// A section shows only if it is enabled and at least one path is accessible; e.g. two
		// comics paths with the user listed on neither gives a count of 0, so neither the Comics
		// link nor the Latest comics link appears.
		boolean hasComics = (preferences.isComicsProviderEnabled() && countAccessiblePaths(preferences.getComicsPaths(), user) > 0);
		if(hasComics) {
			writeLink(xsw, "Comics", urlEncode(comicsUrl), comicsId, null);
		}
		boolean hasBooks = (preferences.isBooksProviderEnabled() && countAccessiblePaths(preferences.getBooksPaths(), user) > 0);
		if(hasBooks) {
			writeLink(xsw, "Books", urlEncode(booksUrl), booksId, null);
		}
		boolean hasFiles = (preferences.isFilesProviderEnabled() && countAccessiblePaths(preferences.getFilesPaths(), user) > 0);
		if(hasFiles) {
			writeLink(xsw, "Raw files", urlEncode(filesUrl), filesId, null);
		}

		xsw.writeEmptyElement("br");
		xsw.writeEmptyElement("br");

		// The same flags gate the "latest" shortcuts, which reuse the encoded section URL with
		// latest=true appended as the query.
		if(hasComics) {
			writeLink(xsw, "Latest comics", urlEncode(comicsUrl) + "?latest=true", "latest-comics", null);
		}
		if(hasBooks) {
			writeLink(xsw, "Latest books", urlEncode(booksUrl) + "?latest=true", "latest-books", null);
		}
		// Shown when all three flags are false, which also covers enabled sections where the user
		// is authorized on no path.
		if(!hasBooks && !hasComics && !hasFiles) {
			xsw.writeStartElement("div");
			xsw.writeAttribute("id", "message");
			xsw.writeCharacters("No file to display.");
			xsw.writeEmptyElement("br");
			xsw.writeEmptyElement("br");
			xsw.writeCharacters("If you just installed Ixranix, you need to configure it by choosing the folders you want to include in your collection.");
			xsw.writeEmptyElement("br");
			xsw.writeCharacters("If user access management is activated, check that you configured authorizations for each folder included in your collection.");
			xsw.writeEndElement();
		}
		
		// Closes the "group" div, so the help message above is nested inside it.
		xsw.writeEndElement();

		xsw.writeEmptyElement("br");
		xsw.writeEmptyElement("br");
		writeLink(xsw, "Powered by Ixranix", "http://ebookserver.example/ixranix", "poweredby", null);

		writeHtmlFooter(xsw);
		xsw.close();

		sendMessage(request, response, sb.toString());
	}

	/**
	 * Each path counts at most once, because contains only checks whether the name is present; an
	 * empty list gives 0 whether or not there is a user.
	 */
	private int countAccessiblePaths(List<ContentPath> paths, User user) {
		int i = 0;
		if(user != null) {
			for(ContentPath path : paths) {
				if(path.getAuthorizedUsers().contains(user.getName())) {
					i++;
				}
			}
		} else {
			i = paths.size();
		}
		return i;
	}

}
