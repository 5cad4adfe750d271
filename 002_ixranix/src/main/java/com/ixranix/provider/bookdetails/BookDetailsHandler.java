/*
 * Builds the HTML fragment shown as a book's detail popup, served under bookdetails followed by
 * the numeric book id. handle loads the entry from the book database and checks that the books
 * provider is enabled and the user is authorized for the file path. It then sends the markup from
 * buildDetailsHtml. That method writes the structure with an XMLStreamWriter into a StringBuilder,
 * so text and attributes are escaped, and then appends the sanitized description as raw HTML.
 * buildLoginRequiredHtml is a static variant holding only a not-logged-in message.
 */
package com.ixranix.provider.bookdetails;

import com.ixranix.data.database.BookDatabase;
import com.ixranix.library.LibraryEntry;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.book.BookProvider;
import com.ixranix.util.TextUtils;
import com.ixranix.web.WebHandler;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.StringBuilderWriter;
import org.eclipse.jetty.server.Request;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class BookDetailsHandler extends WebHandler {
	
	public static final String PATH="bookdetails";
	/**
	 * A double, so file sizes divide into fractional megabytes.
	 */
	private static final double MEGABYTE = 1024 * 1024;
	/**
	 * At most one decimal: 1572864 bytes gives 1.5, 1048576 gives 1.
	 */
	private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("0.#");
	private BookDatabase bookDatabase;
	private BookProvider bookUrls;
	/**
	 * Matches a font-size declaration up to the first following semicolon, so description styles
	 * lose their font sizes before sanitizing.
	 */
	private Pattern fontSizePattern;
	
	public BookDetailsHandler(UserPreferences preferences, BookDatabase bookDatabase, BookProvider bookUrls) {
		super(preferences, preferences.getBooksPaths());
		this.bookDatabase = bookDatabase;
		this.bookUrls=bookUrls;
		fontSizePattern=Pattern.compile("font-size: .*?;");
	}


	@Override
	public String getServletPath() {
		return PATH;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public void handle(String pathInfo, Request baseRequest, HttpServletResponse response, User user)	throws Exception {
		// When the provider is disabled, the book is unknown or the user is not authorized, this
		// method sends nothing.
		if(preferences.isBooksProviderEnabled()) {
			// A non-numeric id throws NumberFormatException out of handle.
			long bookId = Long.parseLong(pathInfo.substring(getUrlPrefix().length()));
			LibraryEntry book = bookDatabase.getBook(bookId);
			if(book!=null && isAuthorizedFor(user, book.getFilePath())) {
				sendMessage(baseRequest, response, buildDetailsHtml(book));
			}
		}
	}
	
	private String buildDetailsHtml(LibraryEntry book) throws XMLStreamException, UnsupportedEncodingException {
		
			StringBuilder out = new StringBuilder();
			
			XMLStreamWriter xmlOut = createXmlWriter(out);
			
			xmlOut.writeStartElement("div");
			xmlOut.writeAttribute("id", "details");
			
			xmlOut.writeStartElement("a");
			xmlOut.writeAttribute("id", "details_close");
			xmlOut.writeAttribute("href", "#");
			xmlOut.writeAttribute("onclick","showHidePopupMenu('bookdetails','searchbox','pageselector','settingsbox');return false;");
			xmlOut.writeEndElement();
			
			xmlOut.writeStartElement("div");
			xmlOut.writeAttribute("id", "details_cover");
			xmlOut.writeStartElement("img");
			// The cover comes from the same item URL as the download link, with cover=true added.
			xmlOut.writeAttribute("src", bookUrls.getItemUrl(book)+"?cover=true");
			xmlOut.writeEndElement();
			xmlOut.writeEndElement();
			
			xmlOut.writeStartElement("div");
			xmlOut.writeAttribute("id", "details_title");
			xmlOut.writeCharacters(book.getTitle());
			xmlOut.writeEndElement();
			
			xmlOut.writeStartElement("div");
			xmlOut.writeAttribute("id", "details_authors");
			xmlOut.writeCharacters(book.getAuthors());
			xmlOut.writeEndElement();
			
			// The series line appears only with a non-empty name and a positive index, rendered as
			// (name - index).
			if(book.getSeriesName()!=null && book.getSeriesName().length()>0 && book.getSeriesIndex()>0) {
				xmlOut.writeStartElement("div");
				xmlOut.writeAttribute("id", "details_series");
				xmlOut.writeCharacters("("+book.getSeriesName());
				xmlOut.writeCharacters(" - "+String.valueOf(book.getSeriesIndex())+")");
				xmlOut.writeEndElement();			
			}
			
			xmlOut.writeStartElement("div");
			xmlOut.writeAttribute("id", "details_tags");
			xmlOut.writeCharacters(TextUtils.join(book.getTags(), ", "));
			xmlOut.writeEndElement();
			
			String language = book.getLanguage();
			String publicationDate = book.getPublicationDate();
			// Starts as extension plus size: Dune.epub of 1572864 bytes gives "EPUB 1.5MB ".
			// Language in upper case and the publication date are added when present.
			String infoLine=FilenameUtils.getExtension(book.getFilePath()).toUpperCase() + " " + formatSize(book.getFileSize() / MEGABYTE) + "MB ";
			xmlOut.writeStartElement("div");
			xmlOut.writeAttribute("id", "details_language_pubdate");
			if(!TextUtils.isBlank(language) || !TextUtils.isBlank(publicationDate)) {
				infoLine= infoLine + ( !TextUtils.isBlank(language) ? language.toUpperCase() + " " : "");
				if(!TextUtils.isBlank(publicationDate)) {
					infoLine=infoLine + publicationDate;
				}
			}
			xmlOut.writeCharacters(infoLine);
			xmlOut.writeEndElement();
			
			
			xmlOut.writeStartElement("div");
			xmlOut.writeAttribute("class", "details_rating");
			// The element id encodes half the rating, the only place the rating appears in this
			// fragment.
			xmlOut.writeAttribute("id", "details_rating"+String.valueOf(book.getRating()/2));
			xmlOut.writeEndElement();
			
			xmlOut.writeStartElement("a");
			xmlOut.writeAttribute("id", "details_download");
			xmlOut.writeAttribute("href",bookUrls.getItemUrl(book));
			xmlOut.writeEndElement();
			
			// Extension checks ignore case. PDF and DjVu open in the book reader and EPUB in the
			// EPUB reader; other formats get no read link.
			if (book.getFilePath().toLowerCase().endsWith(".pdf")	|| book.getFilePath().toLowerCase().endsWith(".djvu")) {
				xmlOut.writeStartElement("a");
				xmlOut.writeAttribute("id", "details_read");
				
				// The revProxy parameter is added only when a reverse-proxy prefix is configured.
				String reverseProxyPrefixParam= TextUtils.isBlank(preferences.getReverseProxyPrefix())?"":"&revProxy="+preferences.getReverseProxyPrefix();
				xmlOut.writeAttribute("href", getRootUrl()	+ "bookreader/reader.html#?docId="	+ book.getId() + reverseProxyPrefixParam + "&startIndex=0&type=book&nbPages="+book.getPageCount());
				xmlOut.writeAttribute("onclick","showHidePopupMenu('bookdetails','searchbox','pageselector','settingsbox');"); // hiding the details menu
				xmlOut.writeEndElement(); // a
			} else if(book.getFilePath().toLowerCase().endsWith(".epub")) {
				xmlOut.writeStartElement("a");
				xmlOut.writeAttribute("id", "details_read");
				xmlOut.writeAttribute("href", getRootUrl()	+ "epubreader/"+book.getId()+"/?opening=true");
				xmlOut.writeAttribute("onclick","showHidePopupMenu('bookdetails','searchbox','pageselector','settingsbox');"); // hiding the details menu
				xmlOut.writeEndElement(); // a
			}
			
			xmlOut.writeStartElement("div");
			xmlOut.writeAttribute("id", "details_description");
			xmlOut.writeEndElement();
			
			// The details div has had no end tag written here; the second append below supplies
			// it.
			xmlOut.close();
			
			// ugly hack to insert the description in this html:
			// the last 6 characters (a closing tag) are removed, the description is appended and the divs are closed by hand
			out.delete(out.length()-6, out.length());
			String description=book.getDescription();
			if ( description!= null ) {
				// Jsoup.clean keeps only tags and attributes allowed by the relaxed safelist, so
				// scripts and event-handler attributes in stored descriptions are dropped.
				out.append(Jsoup.clean(fontSizePattern.matcher(description).replaceAll(""), Safelist.relaxed()));
			}
			out.append("</div>");
			out.append("</div>");
			
			return out.toString();
	}

	
	/**
	 * Static, so callers need no handler instance. It mirrors the opening of the details popup,
	 * with the same close link, but holds only a message.
	 */
	public static String buildLoginRequiredHtml() throws XMLStreamException {
			StringBuilder out = new StringBuilder();
			StringBuilderWriter writer = new StringBuilderWriter(out);
			XMLStreamWriter xmlOut = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
			xmlOut.writeStartElement("div");
			xmlOut.writeAttribute("id", "details");
			xmlOut.writeStartElement("a");
			xmlOut.writeAttribute("id", "details_close");
			xmlOut.writeAttribute("href", "#");
			xmlOut.writeAttribute("onclick","showHidePopupMenu('bookdetails','searchbox','pageselector','settingsbox');return false;");
			xmlOut.writeEndElement();
			xmlOut.writeStartElement("div");
			xmlOut.writeAttribute("id", "details_title");
			xmlOut.writeCharacters("Can't get informations. User is not logged in.");
			xmlOut.writeEndElement();
			// push the buffered XML into the builder before closing the div by hand
			xmlOut.flush();
			// Closes the details div; the title div was already ended by the writer.
			out.append("</div>");
			return out.toString();
	}
	
	/**
	 * Synchronized because DecimalFormat is not synchronized and SIZE_FORMAT is shared.
	 */
	private synchronized String formatSize(double size) {
		return SIZE_FORMAT.format(size);
	}
}
