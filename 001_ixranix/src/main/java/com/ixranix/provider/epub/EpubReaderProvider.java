/*
 * Serves an EPUB book to a signed-in reader over HTTP: the reader's own static assets, font files
 * from the data directory, a generated table of contents, and the book's chapters, with HTML
 * chapters rewritten to carry navigation and reader UI. processRequest strips the provider prefix
 * and routes "static/..." paths to assets or fonts. It routes "<bookId>/..." paths to book content
 * after a repository access check. For book paths it opens one EpubArchive per request and closes
 * it in a finally block. An empty chapter name redirects to the saved or first spine page, "toc"
 * builds the contents page, and anything else is served as a chapter, whose prev/next links come
 * from its spine position.
 */
package com.ixranix.provider.epub;

import com.ixranix.Ixranix;
import com.ixranix.model.Book;
import com.ixranix.model.dao.BookRepository;
import com.ixranix.model.dao.ReadingProgressRepository;
import com.ixranix.file.epub.EpubArchive;
import com.ixranix.file.epub.EpubToc;
import com.ixranix.file.epub.EpubTocEntry;
import com.ixranix.util.RequestParams;
import com.ixranix.util.ResourceUtils;
import com.ixranix.util.StringUtils;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.BaseProvider;
import com.ixranix.provider.data.progress.ReadingProgress;
import com.ixranix.server.ResponseUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Epub reader provider.
 * 
 */
public class EpubReaderProvider extends BaseProvider {

  /** Logger. */
  private static Logger logger = LoggerFactory.getLogger(EpubReaderProvider.class.getName());
  
  public static final String PROVIDER_NAME = "epubreader";
  private static final String TOC_PAGE_NAME = "toc";
  /**
   * Max age for cached static resources, in seconds (3600).
   */
  private static final int CACHE_MAX_AGE = 60 * 60; // 1 hr
  /**
   * Extensions treated as chapter markup and rewritten by injectReaderHtml; isHtmlFile compares
   * them after lowercasing, so "XHTML" also matches.
   */
  private static final String[] HTML_EXTENSIONS = { "htm", "html", "xhtml", "xml" };
  private static final String RESOURCE_FOLDER = "epubreader";
  private static final String CSS_RESOURCE = "epubreader.css";
  /**
   * Text resources that are read into a string and rewritten before serving, so they are served
   * without the resource ETag.
   */
  private static final List<String> INJECTED_RESOURCES = Arrays.asList("epubtoc.css", CSS_RESOURCE, "menu.html",
      "menu.css");
  
  private BookRepository bookRepository;
  private ReadingProgressRepository progressRepository;
  
  /**
   * One ETag for all non-injected static resources, fixed for the life of this provider instance,
   * so clients revalidate against the same value until a new instance is created.
   */
  private String resourceEtag = Ixranix.generateEtag();
  
  private String fontFaceCss;
  
  public EpubReaderProvider(UserPreferences prefs, BookRepository bookRepo, ReadingProgressRepository progRepo) {
    super(PROVIDER_NAME, prefs);
    bookRepository = bookRepo;
    progressRepository = progRepo;
    
    // Font-face CSS is read once here and reused for every epubreader.css response, so CSS files
    // added to the data directory later are not picked up by this instance.
    fontFaceCss = loadFontFaceCss();
  }
  
  @Override
  public boolean isSecured() {
    return true;
  }
    
  @Override
  public void processRequest(String target, Request baseRequest, HttpServletResponse response, User user) throws Exception {
    // The remainder is either "static/<resource>" or "<bookId>/<entry path>", where an empty entry
    // path means "open the book".
    String path = target.substring(getProviderVirtualPath().length());
    String ifNoneMatch = baseRequest.getHeader(HttpHeader.IF_NONE_MATCH.asString());
    if(path.startsWith("static/")) {
      if(path.startsWith("static/fonts/")) {
        String fontPath = path.substring("static/fonts/".length());
        File fontDirectory = new File(Ixranix.getDataDirectory());
        File fontFile = new File(fontDirectory, fontPath);
        Path fontBase = fontDirectory.toPath().toAbsolutePath().normalize();
        Path fontTarget = fontFile.toPath().toAbsolutePath().normalize();
        // The normalized target must lie strictly inside the data directory: a path that climbs
        // out through ".." or resolves to the directory itself (empty font path) gets a 404
        // instead of being served.
        if (!fontTarget.startsWith(fontBase) || fontTarget.equals(fontBase)) {
          logger.error("Font file not found : " + fontPath);
          serveError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "Font file not found");
          return;
        }
        serveFile(baseRequest, response, fontFile.toPath());
      } else {
        serveStaticResource(baseRequest, response, path.substring("static/".length(), path.length()), ifNoneMatch);
      }
      return;
    }
    
    // The book id is the text before the first '/', so "42/ch1.xhtml" gives id 42 and filename
    // "ch1.xhtml"; a path with no '/' makes substring throw.
    long bookId = Long.parseLong(path.substring(0, path.indexOf('/')));
    Book book = bookRepository.findById(bookId);
    
    String filename = path.substring(path.indexOf('/') + 1, path.length());
    // A missing book and a denied user get the same 500 response, so the caller cannot tell the
    // two cases apart.
    if ((book != null) && (bookRepository.canAccess(user, book))) {
      // Logging the read only when "opening=true" is passed keeps chapter-to-chapter navigation
      // from logging once per page.
      boolean displayLog = Boolean.parseBoolean(RequestParams.getParameter(baseRequest, "opening", "false"));
      String userName = (user != null) ? user.getName() : "Someone";
      if (displayLog) {
        logger.info("{} is reading {}", userName, book.getFilePath());
      }

      EpubArchive epub = new EpubArchive(Paths.get(book.getFilePath()));
      try {
        if (TOC_PAGE_NAME.equals(filename)) {
          serveHtml(baseRequest, response, buildTocHtml(epub, bookId));
        } else {
          // Get spine
          int spineIndex = 0;
          List<String> spine = epub.getSpine();

          // Opening the bare book URL looks up the saved spine index, falling back to 0, then
          // redirects to the resolved archive path of that spine item.
          if (StringUtils.isEmpty(filename)) {
            spineIndex = getSavedPageIndex(baseRequest, bookId, spineIndex, user);
            String firstPage = spine.get(spineIndex);
            String realName = epub.resolvePath(firstPage);
            if (realName == null) {
              // Page missing, try to find another chapter
              logger.warn("Epub problem, could not find internal page, trying to find another page. Missing page: "
                  + firstPage);
              // Only later spine items are tried; if none after the saved one resolves, the
              // request ends in a 404.
              realName = findReadableChapter(epub, spine, spineIndex);
              if (realName == null) {
                logger.error("Could not read epub file: " + book.getFilePath());
                serveError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND,
                    "Could not read epub file: " + book.getFilePath());
                return;
              }
            }
            serveRedirection(baseRequest, response, realName);
          } else {
            // Find spine index
            String spineId = epub.getSpineId(filename);
            // indexOf gives -1 when the entry is not in the spine; in injectReaderHtml that
            // suppresses the previous link and makes the next link point at spine item 0.
            spineIndex = spine.indexOf(spineId);
            
            serveChapter(baseRequest, response, epub, filename, spine, spineIndex, bookId);
          }
        }
      } finally {
        // Runs even after serveChapter has already closed the archive for non-HTML entries, so the
        // archive is closed on every path out of this block.
        ResourceUtils.closeAll(epub);
      }
    } else {
      logger.error("Epub entry not found or user not authorized");
      serveError(baseRequest, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Entry not found or user not authorized");
    }
  }
  
  /**
   * Unauthenticated readers share the "public_usr" progress key. The stored value must have
   * exactly two '#'-separated parts; for "3#anything" the result is 3, and any other shape leaves
   * the passed-in default.
   */
  private int getSavedPageIndex(Request baseRequest, long bookId, int spineIndex, User user) {
    int idx = spineIndex;
    String userName = (user != null) ? user.getName() : "public_usr";
    
    // Look up last reading position
    ReadingProgress progress = progressRepository.findProgress(userName, bookId);
    if(progress != null) {
      String[] params = progress.getValue().split("#");
      if(params.length == 2) {
        idx = Integer.parseInt(params[0]);
      }
    }
    
    return idx;
  }
  
  /**
   * Walks forward from the entry after originalSpineIndex and returns the first spine item that
   * resolves to a real archive path, or null when the end of the spine is reached.
   */
  private String findReadableChapter(EpubArchive epub, List<String> spine, int originalSpineIndex) {
    String realName = null;
    int spineIndex = originalSpineIndex + 1;
    while(spineIndex < spine.size()) {
      String page = spine.get(spineIndex);
      realName = epub.resolvePath(page);
      if(realName != null)
        break;
      spineIndex++;
    }

    return realName;
  }
  
  /**
   * Writes one <li> with a link to the entry's href under this book, then recurses into children
   * inside a nested <ul>. The nested list is emitted only when there are children, so leaf entries
   * have no empty <ul>.
   */
  private void writeTocEntry(XMLStreamWriter writer, EpubTocEntry entry, long bookId) throws XMLStreamException {
    writer.writeStartElement("li");
    String link = getProviderVirtualPath() + bookId + "/" + entry.getHref();
    writeLink(writer, entry.getTitle(), link, null, null);
    if(entry.getChildren().size() > 0) {
      writer.writeStartElement("ul");
      for(EpubTocEntry child : entry.getChildren()) {
        writeTocEntry(writer, child, bookId);
      }
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }
  
  /**
   * HTML entries are decoded as UTF-8, rewritten and sent as XHTML whatever their own extension.
   * Other entries such as images are copied to memory, and the archive is closed, before the bytes
   * are streamed with a MIME type taken from the filename.
   */
  private void serveChapter(Request baseRequest, HttpServletResponse response, EpubArchive epub, String filename,
      List<String> spine, int spineIndex, long bookId) throws IOException {
    InputStream entryIs = epub.openEntry(filename);
    if(isHtmlFile(filename)) {
      StringWriter writer = new StringWriter();
      IOUtils.copy(entryIs, writer, "UTF-8");
      String html = writer.toString();
      html = injectReaderHtml(html, epub, spine, spineIndex, bookId);
      String mimeType = ResponseUtils.MIME_TYPES.getMimeByExtension(".xhtml");
      serveText(baseRequest, response, html, mimeType);
    } else {
      // Read stream in memory so the archive can be closed before serving
      byte[] bytes = IOUtils.toByteArray(entryIs);
      ByteArrayInputStream copyInputStream = new ByteArrayInputStream(bytes);
      String mimeType = ResponseUtils.MIME_TYPES.getMimeByExtension(filename);
      entryIs.close();
      epub.close();
      serveStream(baseRequest, response, copyInputStream, mimeType, "", 0);
    }
  }
  
  /**
   * Jsoup parses the chapter and rewrites it. The icon goes first in head. The reader stylesheet
   * is appended last, so it follows the book's own styles. Angular attributes on <html> bind the
   * whole page to the reader controller. Prev/next chapter buttons, the menu iframe, the font list
   * script, data holders and reader scripts are added to body.
   */
  private String injectReaderHtml(String html, EpubArchive epub, List<String> spine, int spineIndex, long bookId) {
    Document doc = Jsoup.parse(html);
    // XML syntax with XHTML escaping makes the output well-formed, which matters because it is
    // served with the XHTML MIME type.
    doc.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
    doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
    doc.head().prepend("<link rel=\"icon\" href=\"" + getProviderVirtualPath() + "static/favicon.ico\">");
    doc.head().append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + getProviderVirtualPath() + "static/" + CSS_RESOURCE + "\">");
    doc.getElementsByTag("html").first().attr("ng-app", "readerApp");
    doc.getElementsByTag("html").first().attr("ng-controller", "readerController");
    doc.getElementsByTag("html").first().attr("ng-click", "toggleMenu();");
    doc.getElementsByTag("html").first().attr("ng-keydown", "handleKey($event);");
    
    // A previous-chapter button is added only when a previous spine item exists and resolves to an
    // archive path; the next-chapter block applies the same rule at the other end.
    if(spineIndex > 0) {
      String prevPage = spine.get(spineIndex - 1);
      String prevRealName = epub.resolvePath(prevPage);
      
      if(prevRealName != null) {
        String prevLink = getProviderVirtualPath() + bookId + "/" + prevRealName;
        doc.body().prepend("<a id=\"prevchapter\" class=\"chapterbutton\" href=\"" + prevLink + "\"><img src=\"" + getProviderVirtualPath() + "static/prevchapter.png\"></a><hr class=\"chapterline\"/>");
      }
    }
    
    if(spineIndex < spine.size() - 1) {
      String nextPage = spine.get(spineIndex + 1);
      String nextRealName = epub.resolvePath(nextPage);
      
      if(nextRealName != null) {
        String nextLink = getProviderVirtualPath() + bookId + "/" + nextRealName;
        doc.body().append("<hr class=\"chapterline\"/><a id=\"nextchapter\" class=\"readerui chapterbutton\" href=\"" + nextLink + "\"><img src=\"" + getProviderVirtualPath() + "static/nextchapter.png\"></a>");
      }
    }
    doc.body().append("<iframe id=\"menuFrame\" ng-show=\"displayMenu\" class=\"ng-cloak\" src=\"" + getProviderVirtualPath() + "static/menu.html\" ></iframe>");
    doc.body().append("<div id=\"dimoverlay\" ng-show=\"displayMenu\" class=\"ng-cloak\"></div>");
    doc.body().append(buildFontListScript());
    // These divs put the spine index, book id, TOC URL and proxy prefix into the page as element
    // text, each reachable by its id.
    doc.body().append("<div id=\"spineIndex\">" + spineIndex + "</div>");
    doc.body().append("<div id=\"bookId\">" + bookId + "</div>");
    doc.body().append("<div id=\"tocUrl\">" + getProviderVirtualPath() + bookId + "/" + "toc</div>");
    String reverseProxyPrefix = userPrefs.getReverseProxyPrefix();
    doc.body().append("<div id=\"proxyPrefix\">" + reverseProxyPrefix + "</div>");
    doc.body().append("<script src=\"" + getProviderVirtualPath() + "static/angular.min.js\"></script>");
    doc.body().append("<script src=\"" + getProviderVirtualPath() + "static/angular-cookies.min.js\"></script>");
    doc.body().append("<script src=\"" + getProviderVirtualPath() + "static/epubreader.js\"></script>");
    
    // Jsoup lowercases attribute names, which turns SVG's case-sensitive viewBox into viewbox;
    // this puts the capital B back wherever the text "viewbox=" appears.
    return doc.outerHtml().replace("viewbox=", "viewBox=");
  }
  
  /**
   * Builds the contents page with an XMLStreamWriter, which escapes the book title and entry text.
   * The page has a head with its stylesheet, title and icon, a back button, an h1 title and one
   * top-level <ul> holding each TOC entry recursively.
   */
  private String buildTocHtml(EpubArchive epub, long bookId) throws XMLStreamException {
    StringBuilder sb = new StringBuilder();
    EpubToc toc = epub.getToc();
    
    XMLStreamWriter xmlWriter = createXmlStreamWriter(sb);
    
    xmlWriter.writeDTD("<!doctype html>");
    xmlWriter.writeStartElement("html");
    xmlWriter.writeStartElement("head");
    xmlWriter.writeStartElement("meta");
    xmlWriter.writeAttribute("http-equiv", "Content-Type");
    xmlWriter.writeAttribute("content", "text/html; charset=UTF-8");
    xmlWriter.writeEndElement();
    xmlWriter.writeStartElement("link");
    xmlWriter.writeAttribute("rel", "stylesheet");
    xmlWriter.writeAttribute("type", "text/css");
    xmlWriter.writeAttribute("href", getProviderVirtualPath() + "static/epubtoc.css");
    xmlWriter.writeEndElement();
    xmlWriter.writeStartElement("title");
    xmlWriter.writeCharacters("TOC - " + toc.getTitle());
    xmlWriter.writeEndElement();
    xmlWriter.writeStartElement("link");
    xmlWriter.writeAttribute("rel", "icon");
    xmlWriter.writeAttribute("href", getProviderVirtualPath() + "static/favicon.ico");
    xmlWriter.writeEndElement();
    xmlWriter.writeEndElement();
    xmlWriter.writeStartElement("body");
    
    xmlWriter.writeStartElement("button");
    xmlWriter.writeAttribute("type", "button");
    xmlWriter.writeAttribute("id", "closebutton");
    xmlWriter.writeAttribute("class", "btn");
    // The close button goes back in browser history instead of linking to a chapter, returning the
    // reader to whatever page opened the contents.
    xmlWriter.writeAttribute("onclick", "history.back();return false;");
    xmlWriter.writeCharacters("Close TOC");
    xmlWriter.writeEndElement();
    
    xmlWriter.writeStartElement("h1");
    xmlWriter.writeCharacters(toc.getTitle());
    xmlWriter.writeEndElement();
    
    List<EpubTocEntry> entries = toc.getEntries();
    xmlWriter.writeStartElement("ul");
    for(EpubTocEntry e : entries) {
      writeTocEntry(xmlWriter, e, bookId);
    }
    xmlWriter.writeEndElement();
    
    xmlWriter.writeEndElement();
    xmlWriter.writeEndElement();
    xmlWriter.close();

    return sb.toString();
  }
  
  /**
   * Example: "OEBPS/Chapter1.XHTML" gives extension "xhtml" and true; a name with no extension
   * gives "" and false.
   */
  private boolean isHtmlFile(String filename) {
    String ext = FilenameUtils.getExtension(filename).toLowerCase();
    boolean isHtml = false;
    for(String htmlExt : HTML_EXTENSIONS) {
      if(htmlExt.equals(ext)) {
        isHtml = true;
        break;
      }
    }
    
    return isHtml;
  }
  
  private void serveStaticResource(Request baseRequest, HttpServletResponse response, String path, String ifNoneMatch) throws IOException {
    // 1. Check etag (only for resources)
    if(StringUtils.etagMatches(ifNoneMatch, resourceEtag)) {
      serveNotModified(baseRequest, response, resourceEtag, CACHE_MAX_AGE);
      return;
    }
    
    // 2. Check existence
    String fullPath = RESOURCE_FOLDER + "/" + path;
    ClassLoader cl = getClass().getClassLoader();
    InputStream entryIs = cl.getResourceAsStream(fullPath);
    
    if(entryIs != null) {
      // 3. Identify mime-type
      String mimeType = ResponseUtils.MIME_TYPES.getMimeByExtension(path);
      if(mimeType == null) {
        logger.error("Trying to access unknown resource type from epub reader");
        serveError(baseRequest, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
            "Trying to access unknown resource type from epub reader");
      } else {
        // Injected resources have the "/epubreader/" prefix rewritten to the provider's virtual
        // path when a root path is set. epubreader.css also gets the font-face CSS prepended.
        if(INJECTED_RESOURCES.contains(path)) {
          StringWriter writer = new StringWriter();
          IOUtils.copy(entryIs, writer, "UTF-8");
          String text = writer.toString();
          
          if(!getRootPath().isEmpty()) {
            text = text.replaceAll("/" + RESOURCE_FOLDER + "/", getProviderVirtualPath());
          }
          
          if(CSS_RESOURCE.equals(path)) {
            text = fontFaceCss + "\n" + text;
          }
          
          // Rewritten text is sent with the general cache-control value and no resource ETag,
          // while other resources are streamed with resourceEtag.
          serveText(baseRequest, response, text, mimeType, Ixranix.getCacheControl(), CACHE_MAX_AGE);
        } else {
          serveStream(baseRequest, response, entryIs, mimeType, resourceEtag, CACHE_MAX_AGE);
        }
      }
    } else {
      logger.error("Epub reader resource not found : " + path);
      serveError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "Epub reader resource not found : " + path);
    }
    // The resource stream is closed here: neither serveStream nor the text copy closes it.
    IOUtils.closeQuietly(entryIs);
  }
  
  /**
   * Concatenates every regular ".css" file in the data directory, matched case-insensitively, each
   * preceded by a newline. A file that fails to read is logged and skipped, so one bad file does
   * not drop the others.
   */
  private String loadFontFaceCss() {
    String css = "";
    File dataDirectory = new File(Ixranix.getDataDirectory());
    File[] fontCssFiles = dataDirectory.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name){
        return name.toLowerCase().endsWith(".css");
      }
    });
    for(File fontCssFile : fontCssFiles) {
      if(fontCssFile.isFile()) {
        try {
          css = css + "\n" + FileUtils.readFileToString(fontCssFile, "UTF-8");
        } catch(IOException e) {
          logger.error("Could not read font face css file: " + fontCssFile.getName(), e);
        }
      }
    }
    
    return css;
  }
  
  /**
   * Built on each chapter request, so the list reflects the data directory at that moment.
   * Example: files "Serif.css" and "mono.CSS" give "<script>fontList =
   * ['Default','Serif','mono'];</script>".
   */
  private String buildFontListScript() {
    StringBuilder builder = new StringBuilder();
    builder.append("<script>fontList = ['Default'");
    
    File dataDirectory = new File(Ixranix.getDataDirectory());
    File[] fontCssFiles = dataDirectory.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name){
        return name.toLowerCase().endsWith(".css");
      }
    });
    // Unlike loadFontFaceCss this loop has no isFile check, so a directory whose name ends in
    // ".css" also adds a name to the list.
    for(File fontCssFile : fontCssFiles) {
      String cssName = FilenameUtils.getBaseName(fontCssFile.getName());
      builder.append(",'");
      builder.append(cssName);
      builder.append("'");
    }
    builder.append("];</script>");
    
    return builder.toString();
  }

}
