/*
 * Serves the comics section of the web interface. handle reads the query flags and the display
 * settings, taken either from a posted settings form or from the ComicSettings cookie, and then
 * does exactly one thing: it renders a listing page, sends a cover image, sends a folder info
 * file, or streams the comic file. The listing and root pages are written into a StringBuilder
 * through an XMLStreamWriter by buildListingPage and buildRootPage. Both call writeTopBar, which
 * builds the navigation arrows, and writePopups, which adds the hidden menus. Those arrows and
 * menus produce URLs with index, search, random, cover or settings parameters, and these URLs lead
 * back into handle.
 */
package com.ixranix.provider.comic;

import com.ixranix.Ixranix;
import com.ixranix.data.database.ComicDatabase;
import com.ixranix.data.shrinker.ShrunkComicCache;
import com.ixranix.library.Comic;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.theme.ThemeProvider;
import com.ixranix.util.FolderInfo;
import com.ixranix.util.RequestParams;
import com.ixranix.util.TextUtils;
import com.ixranix.util.Triple;
import com.ixranix.util.WebUtils;
import com.ixranix.web.WebHandler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComicProvider extends WebHandler {
          private static Logger logger=LoggerFactory.getLogger(ComicProvider.class.getName());
          /**
           * Passed as the max age, together with the theme cache key, whenever a default theme
           * image stands in for a missing cover.
           */
          private static final int CACHE_MAX_AGE=3600;
          private static final int COOKIE_MAX_AGE=31536000;
          public static final String COMICS="comics";
          /**
           * Cover thumbnails sit in a comics folder under the cache directory and are named by
           * comic id, which getCoverPath appends.
           */
          private static final String IMAGE_PATH_PREFIX=Ixranix.getCacheDir()+Ixranix.fileSeparator+"comics"+Ixranix.fileSeparator;
          private static final String CSS_FILE="comics.css";
          private static final String COOKIE_NAME="ComicSettings";
          /**
           * Supplies every lookup: single entries, children, search results, counts and root
           * folders.
           */
          private ComicDatabase database;
          private ThemeProvider themeProvider;
          /**
           * The base handler gets the configured comics paths along with the preferences.
           */
          public ComicProvider(UserPreferences preferences,ComicDatabase database,ThemeProvider themeProvider)
          {
                    super(preferences,preferences.getComicsPaths());
                    this.database=database;
                    this.themeProvider=themeProvider;
          }
          @Override
          public String getServletPath()
          {
                    // The section enum decides the servlet path, so this provider's URL prefix
                    // follows that enum name.
                    return Section.comics.toString();
          }
          @Override
          public boolean isAuthenticationRequired()
          {
                    return true;
          }
          /**
           * Builds the cover file path from the id alone, for example id 7 gives the prefix
           * followed by 7.jpg; whether the file exists is checked by the caller.
           */
          public static String getCoverPath(long id)
          {
                    return IMAGE_PATH_PREFIX+id+".jpg";
          }
          @Override
          public void handle(String path,Request request,HttpServletResponse response,User user) throws Exception
          {
                    // When the provider is disabled, every request gets 403 and nothing else is
                    // read.
                    if(preferences.isComicsProviderEnabled()==false)
                    {
                              logger.error("Comics sharing is not activated");
                              sendError(request,response,HttpServletResponse.SC_FORBIDDEN,"Comics sharing is not activated");
                              return;
                    }
                    // The decoded path is used only to detect the section root; entry lookups
                    // through findEntry parse the raw path.
                    String decodedPath=urlDecode(path);
                    int paginationNumber=preferences.getComicsPaginationNumber();
                    int index=0;
                    String searchString=null;
                    boolean cover=false;
                    boolean random=false;
                    boolean latest=false;
                    boolean settings=false;
                    String folderInfo=null;
                    // A request without parameters keeps all the defaults: index 0, no flags, and
                    // no folder info name.
                    if(request.getParameterMap().isEmpty()==false)
                    {
                              cover=Boolean.parseBoolean(RequestParams.getParameterOrDefault(request,"cover","false"));
                              // A negative index is clamped to 0. A non-numeric index makes
                              // parseInt throw, and the exception leaves handle.
                              index=Math.max(0,Integer.parseInt(RequestParams.getParameterOrDefault(request,"index","0")));
                              boolean search=Boolean.parseBoolean(RequestParams.getParameterOrDefault(request,"search","false"));
                              if(search)
                              {
                                        // The search text is read only when search=true; without
                                        // it searchString stays null and the request falls through
                                        // to the later branches.
                                        searchString=RequestParams.getParameterOrDefault(request,"searchstring",null);
                              }
                              random=Boolean.parseBoolean(RequestParams.getParameterOrDefault(request,"random","false"));
                              latest=Boolean.parseBoolean(RequestParams.getParameterOrDefault(request,"latest","false"));
                              settings=Boolean.parseBoolean(RequestParams.getParameterOrDefault(request,"settings","false"));
                              // Names a file inside the requested folder; it is checked and
                              // resolved in the folderinfo branch further down.
                              folderInfo=RequestParams.getParameterOrDefault(request,"folderinfo",null);
                    }
                    ComicDisplaySettings displaySettings=null;
                    if(settings)
                    {
                              // Settings posted from the settings form are built from the whole
                              // parameter map, stored in a cookie, and used right away by this
                              // same request.
                              displaySettings=new ComicDisplaySettings(request.getParameterMap());
                              Cookie cookie=new Cookie(COOKIE_NAME,displaySettings.toCookieString());
                              // set cookie validity to one year
                              cookie.setMaxAge(COOKIE_MAX_AGE);
                              // apply to all paths
                              cookie.setPath("/");
                              response.addCookie(cookie);
                    }
                    else
                    {
                              String cookieValue=WebUtils.getCookieValue(request,COOKIE_NAME);
                              // Without a settings post, the settings come from whatever the
                              // settings branch stored in the cookie earlier.
                              displaySettings=new ComicDisplaySettings(cookieValue);
                    }
                    // An absent user becomes a null user name, and that null is passed to the
                    // database queries as is.
                    String userName=user!=null?user.getName():null;
                    if(searchString!=null)
                    {
                              // The flat flag goes to both the search and the count, so the page
                              // total matches the kind of results listed.
                              boolean flat=ComicDisplaySettings.GroupingMode.flat.equals(displaySettings.getGrouping());
                              List<Comic> results=database.searchComics(userName,searchString,paginationNumber,index,flat);
                              sendMessage(request,response,buildListingPage(null,results,database.countSearchResults(userName,searchString,flat),index,searchString,false,false,displaySettings,user));
                    }
                    else if(latest)
                    {
                              // Latest additions ignore the cookie and always use a flat,
                              // newest-first order from index 0.
                              ComicDisplaySettings latestSettings=new ComicDisplaySettings(ComicDisplaySettings.GroupingMode.flat,ComicDisplaySettings.SortingCriterion.date,ComicDisplaySettings.SortingOrder.desc);
                              // The count passed is the page size itself, so the right arrows stay
                              // hidden: index 0 is never below childrenCount - paginationNumber,
                              // which is 0. The page label is replaced by the latest text.
                              sendMessage(request,response,buildListingPage(null,database.listUserComics(userName,paginationNumber,0,latestSettings),paginationNumber,0,null,false,true,latestSettings,user));
                    }
                    else if(cover)
                    {
                              // The entry is looked up from the id in the path, for example the id
                              // segment of a folder cover link ending in folderCover.
                              Comic comic=findEntry(path);
                              // A missing entry and a denied user get the same 500 reply, so the
                              // response does not reveal which of the two happened.
                              if((comic==null)||(isAuthorizedFor(user,comic.getPath())==false))
                              {
                                        logger.error("Comic entry not found or user not authorized");
                                        sendError(request,response,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Entry not found or user not authorized");
                                        return;
                              }
                              // The theme cache key acts as the validator for the default images
                              // only; real cover files are sent through serveFileWithName.
                              String cacheKey=themeProvider.getCacheKey();
                              String ifNoneMatch=request.getHeader(HttpHeader.IF_NONE_MATCH.asString());
                              if(comic.isFolder())
                              {
                                        File folderImageFile=null;
                                        // A folder image found in the folder itself is used only
                                        // while folder metadata display is enabled.
                                        if(preferences.isEnableFolderMetadataDisplay())
                                                  folderImageFile=FolderInfo.findFolderImage(comic.getPath());
                                        if(folderImageFile==null)
                                        {
                                                  // Otherwise the folder shows the cover of the first
                                                  // comic findFirstComic reaches inside it.
                                                  long firstId=findFirstComic(comic.getId());
                                                  folderImageFile=new File(getCoverPath(firstId));
                                        }
                                        // If neither image exists as a file, the theme's folder
                                        // image is sent, or 304 when the client already holds the
                                        // current cache key.
                                        if(folderImageFile.isFile())
                                                  serveFileWithName(request,response,folderImageFile.toPath());
                                        else
                                        {
                                                  if(TextUtils.equalsNullSafe(ifNoneMatch,cacheKey))
                                                  {
                                                            sendNotModified(request,response,cacheKey,CACHE_MAX_AGE);
                                                  }
                                                  else
                                                  {
                                                            sendStream(request,response,themeProvider.getComicFolderStream(),"image/png",cacheKey,CACHE_MAX_AGE);
                                                  }
                                        }
                              }
                              else
                              {
                                        // Comic covers are looked up purely by id in the cover
                                        // cache; a missing cover falls back to the theme's cover
                                        // image under the same caching rule.
                                        File coverFile=new File(getCoverPath(comic.getId()));
                                        if(coverFile.isFile())
                                                  serveFileWithName(request,response,coverFile.toPath());
                                        else
                                        {
                                                  if(TextUtils.equalsNullSafe(ifNoneMatch,cacheKey))
                                                  {
                                                            sendNotModified(request,response,cacheKey,CACHE_MAX_AGE);
                                                  }
                                                  else
                                                  {
                                                            sendStream(request,response,themeProvider.getComicCoverStream(),"image/png",cacheKey,CACHE_MAX_AGE);
                                                  }
                                        }
                              }
                    }
                    else if(random)
                    {
                              // Random listings use the number of results returned as their count,
                              // so their page total never exceeds one page of entries.
                              List<Comic> results=database.listRandomComics(userName,paginationNumber);
                              sendMessage(request,response,buildListingPage(null,results,results.size(),index,null,true,false,displaySettings,user));
                    }
                    else if(TextUtils.isBlank(folderInfo)==false)
                    {
                              // Folder info needs metadata display enabled, and a name containing
                              // .. is refused; every refusal, missing entry or missing file ends
                              // in the same 404 below.
                              if(preferences.isEnableFolderMetadataDisplay()&&null!=folderInfo&&!folderInfo.contains(".."))
                              {
                                        Comic comic=findEntry(path);
                                        if(comic!=null&&comic.isFolder()&&isAuthorizedFor(user,comic.getPath()))
                                        {
                                                  // The info file name is joined directly under the
                                                  // folder's own path with the platform separator.
                                                  File infoFile=new File(comic.getPath()+Ixranix.fileSeparator+folderInfo);
                                                  if(infoFile.isFile())
                                                  {
                                                            serveFile(request,response,infoFile.toPath());
                                                            return;
                                                  }
                                        }
                              }
                              logger.error("Folder info resource not found or access not authorized");
                              sendError(request,response,HttpServletResponse.SC_NOT_FOUND,"Folder info resource not found or access not authorized");
                    }
                    else if(getUrlPrefix().equals(decodedPath))
                    {
                              if(ComicDisplaySettings.GroupingMode.folder.equals(displaySettings.getGrouping()))
                              {
                                        // With single-root bypass on and exactly one root the user
                                        // may see, the browser is redirected to that folder, for
                                        // example the prefix followed by 12/ for root id 12.
                                        if(preferences.isBypassSingleRootFolder())
                                        {
                                                  List<Triple<String,String,Long>> roots=filterAuthorized(database.listRootComics(),user);
                                                  if(roots.size()==1)
                                                  {    // bypass
                                                            sendRedirect(request,response,getUrlPrefix()+roots.get(0).getThird()+"/");
                                                            return;
                                                  }
                                        }
                                        sendMessage(request,response,buildRootPage(user,displaySettings));
                              }
                              else
                              {
                                        // Flat mode lists every comic page by page, using the
                                        // user's sort settings and the flat count for paging.
                                        sendMessage(request,response,buildListingPage(null,database.listUserComics(userName,paginationNumber,index,displaySettings),database.countFlatComics(userName),index,null,false,false,displaySettings,user));
                              }
                    }
                    else
                    {
                              Comic comic=findEntry(path);
                              if((comic!=null)&&(isAuthorizedFor(user,comic.getPath())))
                              {
                                        // Only a folder in folder grouping is listed. A comic
                                        // file, or a folder reached in flat grouping, goes to file
                                        // serving, where a folder fails the isFile check and gets
                                        // 404.
                                        if(ComicDisplaySettings.GroupingMode.folder.equals(displaySettings.getGrouping())&&comic.isFolder())
                                        {
                                                  sendMessage(request,response,buildListingPage(comic,database.listChildren(comic.getId(),paginationNumber,index,displaySettings),database.countChildren(comic.getId()),index,null,false,false,displaySettings,user));
                                        }
                                        else
                                        {
                                                  File shrunkFile=null;
                                                  // A shrunk copy is looked up only when the shrinking
                                                  // cache is enabled.
                                                  if(preferences.isShrinkingCacheEnabled())
                                                            shrunkFile=ShrunkComicCache.getShrunkComicFile(comic.getId(),preferences);
                                                  File file=new File(comic.getPath());
                                                  // Existence is checked on the original file. When a
                                                  // shrunk copy was returned, that copy is served
                                                  // instead of the original.
                                                  if(file.isFile())
                                                  {
                                                            serveFile(request,response,shrunkFile!=null?shrunkFile.toPath():file.toPath());
                                                  }
                                                  else
                                                  {
                                                            logger.warn("File not found: "+file.getAbsolutePath());
                                                            sendError(request,response,HttpServletResponse.SC_NOT_FOUND,"File not found");
                                                  }
                                        }
                              }
                              else
                              {
                                        logger.error("Comic entry not found or user not authorized");
                                        sendError(request,response,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Entry not found or user not authorized");
                              }
                    }
          }
          /**
           * The base class parses the id from the path, and the id is resolved through the
           * database.
           */
          private Comic findEntry(String path)
          {
                    return super.parseId(path,id -> database.getComic(id));
          }
          /**
           * Finds the first non-folder entry under a folder, searching breadth-first in the order
           * the default settings give to each child list. Example: if folder A lists subfolder B
           * and then comic C, B is queued, C is returned at once, and B's contents are never read.
           * Returns -1 when the whole subtree holds no comic.
           */
          private long findFirstComic(long comicId)
          {
                    long result=-1;
                    Queue<Long> folders=new LinkedList<>();
                    folders.add(comicId);
                    while(folders.size()>0)
                    {
                              Long current=folders.poll();
                              // Each folder's children are read with -1 and 0 as the paging
                              // arguments and the default sort.
                              List<Comic> children=database.listChildren(current,-1,0,ComicDisplaySettings.DEFAULT);
                              for(Comic comic:children)
                              {
                                        if(comic.isFolder())
                                                  folders.add(comic.getId());
                                        else
                                                  return comic.getId();
                              }
                    }
                    return result;
          }
          /**
           * Renders the folder-grouping root page: a top bar with every arrow and the page label
           * hidden, one link per root folder the user is authorized for, and then the popups.
           */
          private String buildRootPage(User user,ComicDisplaySettings displaySettings) throws XMLStreamException,IOException
          {
                    StringBuilder builder=new StringBuilder();
                    XMLStreamWriter writer=createXmlWriter(builder);
                    writeHtmlHeader(writer,CSS_FILE);
                    // Index -1, count -1 and page size 1 hide every arrow and the page label. For
                    // example, right10 gets min(9, -2) = -2 and is hidden because -1 >= -3. The
                    // page label is hidden because -1 <= 1.
                    writeTopBar(writer,null,-1,-1,1,null,false,false,user);
                    writer.writeStartElement("div");
                    writer.writeAttribute("id","group");
                    writer.writeEmptyElement("br");
                    writer.writeEmptyElement("br");
                    writer.writeEmptyElement("br");
                    // Each root is a triple: the third value is the id put into the folder URL,
                    // the second is the display name, and the first is the label used when that
                    // name is blank.
                    List<Triple<String,String,Long>> rootFolders=filterAuthorized(database.listRootComics(),user);
                    for(Triple<String,String,Long> folder:rootFolders)
                    {
                              String folderPath=getUrlPrefix()+folder.getThird()+"/";
                              String folderName=folder.getSecond();
                              if(TextUtils.isBlank(folderName))
                                        folderName=folder.getFirst();
                              writeLink(writer,folderName,folderPath,null,"rootlink");
                              writer.writeEmptyElement("br");
                              writer.writeEmptyElement("br");
                    }
                    writer.writeEndElement(); // group
                    // With count and page size 0, the page selector loop never runs, so it comes
                    // out as an empty popup; the search, details and settings popups are still
                    // written.
                    writePopups(writer,null,0,0,0,displaySettings);
                    writeHtmlFooter(writer);
                    writer.close();
                    return builder.toString();
          }
          /**
           * Renders one page of entries as a grid. All folders in the given list are written first
           * and all comics second, each group keeping the database order. The top bar and the page
           * selector use childrenCount and index to work out paging. A null folder means a
           * section-level list such as search, random, latest or flat.
           */
          private String buildListingPage(Comic folder,List<Comic> children,int childrenCount,int index,String searchString,boolean random,boolean latest,ComicDisplaySettings displaySettings,User user) throws IOException,XMLStreamException
          {
                    StringBuilder builder=new StringBuilder();
                    XMLStreamWriter writer=createXmlWriter(builder);
                    // Paging here always uses the current preference, the same value handle used
                    // to fetch this page.
                    int paginationNumber=preferences.getComicsPaginationNumber();
                    writeHtmlHeader(writer,CSS_FILE);
                    writeTopBar(writer,folder,index,childrenCount,paginationNumber,searchString,random,latest,user);
                    writer.writeStartElement("div");
                    writer.writeAttribute("id","group");
                    // Folder info is shown only above the first page of a real folder, so later
                    // pages do not repeat it.
                    if(preferences.isEnableFolderMetadataDisplay()&&folder!=null&&index==0)
                    {
                              String folderInfoContent=FolderInfo.loadFolderInfo(folder,getEntryUrl(folder));
                              if(folderInfoContent!=null)
                              {
                                        writer.writeStartElement("div");
                                        writer.writeAttribute("id","folderinfo");
                                        // Writing empty text makes the writer close the folderinfo
                                        // start tag. The flush then pushes the writer's buffered
                                        // output into builder, so the folder info appended
                                        // next lands inside the div. That content goes in as raw
                                        // markup, not escaped text, and reordering these three
                                        // calls would put it in the wrong place.
                                        writer.writeCharacters("");
                                        writer.flush();
                                        builder.append(folderInfoContent);
                                        writer.writeEndElement();
                              }
                    }
                    for(Comic child:children)
                    {
                              if(child.isFolder()==false)
                                        continue;
                              // Each folder cell shows a file count, which costs one database
                              // query per folder on the page.
                              String count=String.valueOf(database.getFileCount(child.getId()));
                              writer.writeStartElement("div");
                              writer.writeAttribute("class","cellcontainer");
                              writer.writeStartElement("div");
                              writer.writeAttribute("class","cell");
                              writer.writeStartElement("div");
                              writer.writeAttribute("class","thumb");
                              // A folder's entry URL ends in "/", so its cover link is
                              // "<prefix><id>/folderCover" and the image source adds
                              // "?cover=true". The cover branch of handle finds the entry from the
                              // id in that path.
                              writeFolderCover(writer,getEntryUrl(child)+"folderCover");
                              writer.writeEndElement(); // thumb
                              writer.writeStartElement("div");
                              writer.writeAttribute("class","label");
                              writer.writeCharacters(child.getName());
                              writer.writeEndElement(); // label
                              writer.writeStartElement("div");
                              writer.writeAttribute("class","numberblock");
                              writer.writeStartElement("div");
                              writer.writeAttribute("class","number");
                              writer.writeStartElement("span");
                              writer.writeCharacters(count);
                              writer.writeEndElement(); // span
                              writer.writeEndElement(); // number
                              writer.writeEndElement(); // numberblock
                              writer.writeEndElement(); // cell
                              writer.writeEndElement(); // cellcontainer
                    }
                    for(Comic child:children)
                    {
                              if(child.isFolder())
                                        continue;
                              writer.writeStartElement("div");
                              writer.writeAttribute("class","cellcontainer");
                              writer.writeStartElement("div");
                              writer.writeAttribute("class","cell");
                              writer.writeStartElement("div");
                              writer.writeAttribute("class","thumb");
                              writer.writeStartElement("a");
                              writer.writeAttribute("href","#");
                              // The thumbnail link goes nowhere; its script receives the comic id
                              // and the root URL and returns false, so the browser does not follow
                              // the # target.
                              writer.writeAttribute("onclick","showHidePopupMenu('comicdetails','searchbox','pageselector','settingsbox');loadComicDetails("+child.getId()+",'"+getRootUrl()+"');return false;");
                              writer.writeStartElement("img");
                              // The cover image source is the comic's entry URL with cover=true,
                              // which the cover branch of handle answers.
                              writer.writeAttribute("src",getEntryUrl(child)+"?cover=true");
                              writer.writeEndElement(); // img
                              writer.writeEndElement(); // a
                              writer.writeEndElement(); // thumb
                              writer.writeStartElement("div");
                              writer.writeAttribute("class","label");
                              // The label is the comic's title or its file name, depending on the
                              // user preferences.
                              writer.writeCharacters(preferences.isDisplayTitleInsteadOfFileName()?child.getTitle():child.getName());
                              writer.writeEndElement(); // label
                              writer.writeEndElement(); // cell
                              writer.writeEndElement(); // cellcontainer
                    }
                    writer.writeEndElement(); // group
                    writePopups(writer,folder,index,childrenCount,paginationNumber,displaySettings);
                    writeHtmlFooter(writer);
                    writer.close();
                    return builder.toString();
          }
          /**
           * Builds an entry link: a null entry gives an empty string, so links made from it stay
           * relative to the current page. A folder gives the prefix, its id and a trailing slash.
           * A comic also gets its URL-encoded file name, taken from after the last separator of
           * its path, for example prefix, 42/, then the encoded form of Book 1.cbz.
           */
          public String getEntryUrl(Comic entry) throws UnsupportedEncodingException
          {
                    String result="";
                    if(entry!=null)
                    {
                              String nameUrl="";
                              if(entry.isFolder()==false)
                              {
                                        String path=entry.getPath();
                                        nameUrl=urlEncode(path.substring(path.lastIndexOf(Ixranix.fileSeparator)+1));
                              }
                              result=getUrlPrefix()+entry.getId()+"/"+nameUrl;
                    }
                    return result;
          }
          /**
           * Wraps the cover image in a link to the same URL, so a click opens the folder and the
           * image itself carries cover=true.
           */
          private void writeFolderCover(XMLStreamWriter writer,String url) throws XMLStreamException
          {
                    writer.writeStartElement("a");
                    writer.writeAttribute("href",url);
                    writer.writeStartElement("img");
                    writer.writeAttribute("src",url+"?cover=true");
                    writer.writeEndElement(); // img
                    writer.writeEndElement(); // a
          }
          /**
           * Writes one entry per page start i = 0, pn, 2pn and so on below childrenCount. For
           * example, 25 entries at 10 per page give pages 1, 2 and 3 for the starts 0, 10 and 20.
           * Only a page whose start equals index exactly is shown as the current page; every other
           * page is a link carrying ?index=i.
           */
          private void writePageSelector(XMLStreamWriter writer,Comic folder,int index,int childrenCount,int paginationNumber) throws IOException,XMLStreamException
          {
                    writer.writeStartElement("div");
                    writer.writeAttribute("class","popupmenu");
                    writer.writeAttribute("id","pageselector");
                    writer.writeStartElement("div");
                    writer.writeAttribute("class","popuptitle");
                    writer.writeCharacters("Go to page");
                    writer.writeEndElement();
                    for(int i=0;i<childrenCount;i+=paginationNumber)
                    {
                              String pageNumber=String.valueOf((i/paginationNumber)+1);
                              if(index==i)
                              {
                                        writer.writeStartElement("div");
                                        writer.writeAttribute("class","pagenumber currentpagenumber");
                                        writer.writeCharacters(pageNumber);
                                        writer.writeEndElement();
                              }
                              else
                              {
                                        // Page links are appended to the folder's entry URL, or to
                                        // an empty string for section-level lists, so they keep
                                        // the current path.
                                        writeLink(writer,pageNumber,getEntryUrl(folder)+String.format("?index=%s",i),null,"pagenumber");
                              }
                    }
                    writer.writeEndElement(); // popupmenu
          }
          private void writeSearchBox(XMLStreamWriter writer) throws IOException,XMLStreamException
          {
                    writer.writeStartElement("div");
                    writer.writeAttribute("class","popupmenu");
                    writer.writeAttribute("id","searchbox");
                    writer.writeStartElement("div");
                    writer.writeAttribute("class","popuptitle");
                    writer.writeCharacters("Find comic book");
                    writer.writeEndElement(); // popuptitle
                    writer.writeStartElement("form");
                    writer.writeAttribute("id","searchform");
                    writer.writeAttribute("method","POST");
                    // Posts the searchstring field with search=true, the two parameters handle
                    // reads to run a search.
                    writer.writeAttribute("action",getRootUrl()+"comics/?search=true");
                    writer.writeStartElement("input");
                    writer.writeAttribute("class","textbox");
                    writer.writeAttribute("type","text");
                    writer.writeAttribute("name","searchstring");
                    writer.writeEndElement();
                    writer.writeStartElement("input");
                    writer.writeAttribute("class","actionbutton");
                    writer.writeAttribute("type","submit");
                    writer.writeAttribute("value","Search");
                    writer.writeEndElement();
                    writer.writeEndElement(); // form
                    writer.writeEmptyElement("br");
                    writer.writeEndElement(); // popupmenu
          }
          /**
           * An empty container whose content is supplied by the loadComicDetails script the comic
           * thumbnails call.
           */
          private void writeComicDetailsPopup(XMLStreamWriter writer) throws IOException,XMLStreamException
          {
                    writer.writeStartElement("div");
                    writer.writeAttribute("class","popupmenu");
                    writer.writeAttribute("id","comicdetails");
                    writer.writeEndElement(); // popupmenu
          }
          /**
           * Writes the display settings form with radio groups for grouping, sort criterion and
           * sort order, and marks the current values of the given settings as checked.
           */
          private void writeSettingsBox(XMLStreamWriter writer,ComicDisplaySettings settings) throws IOException,XMLStreamException
          {
                    writer.writeStartElement("div");
                    writer.writeAttribute("class","popupmenu");
                    writer.writeAttribute("id","settingsbox");
                    writer.writeStartElement("div");
                    writer.writeAttribute("class","popuptitle");
                    writer.writeCharacters("Display settings");
                    writer.writeEndElement(); // popuptitle
                    writer.writeStartElement("form");
                    writer.writeAttribute("id","settingsform");
                    writer.writeAttribute("method","POST");
                    // Posting here brings handle the settings flag with these fields. It stores
                    // them in the cookie and renders the section root with them.
                    writer.writeAttribute("action",getUrlPrefix()+"?settings=true");
                    writer.writeStartElement("div");
                    writer.writeAttribute("class","sectiontitle");
                    writer.writeCharacters("Grouping");
                    writer.writeEndElement(); // sectiontitle
                    writer.writeStartElement("label");
                    writer.writeAttribute("class","radiolabel");
                    writer.writeStartElement("input");
                    writer.writeAttribute("type","radio");
                    // The input names grouping, sortingCriterion and sortingOrder are keys of the
                    // parameter map that handle hands to ComicDisplaySettings.
                    writer.writeAttribute("name","grouping");
                    writer.writeAttribute("value","folder");
                    if(settings.getGrouping().equals(ComicDisplaySettings.GroupingMode.folder))
                    {
                              writer.writeAttribute("checked","true");
                    }
                    writer.writeEndElement();
                    writer.writeCharacters("Folder");
                    writer.writeEndElement();
                    writer.writeStartElement("label");
                    writer.writeAttribute("class","radiolabel");
                    writer.writeStartElement("input");
                    writer.writeAttribute("type","radio");
                    writer.writeAttribute("name","grouping");
                    writer.writeAttribute("value","flat");
                    if(settings.getGrouping().equals(ComicDisplaySettings.GroupingMode.flat))
                    {
                              writer.writeAttribute("checked","true");
                    }
                    writer.writeEndElement();
                    writer.writeCharacters("Flat");
                    writer.writeEndElement();
                    writer.writeEmptyElement("br");
                    writer.writeEmptyElement("br");
                    writer.writeStartElement("div");
                    writer.writeAttribute("class","sectiontitle");
                    writer.writeCharacters("Sorting criterion");
                    writer.writeEndElement(); // sectiontitle
                    writer.writeStartElement("label");
                    writer.writeAttribute("class","radiolabel");
                    writer.writeStartElement("input");
                    writer.writeAttribute("type","radio");
                    writer.writeAttribute("name","sortingCriterion");
                    writer.writeAttribute("value","path");
                    if(settings.getSortingCriterion().equals(ComicDisplaySettings.SortingCriterion.path))
                    {
                              writer.writeAttribute("checked","true");
                    }
                    writer.writeEndElement();
                    writer.writeCharacters("Path");
                    writer.writeEndElement();
                    writer.writeStartElement("label");
                    writer.writeAttribute("class","radiolabel");
                    writer.writeStartElement("input");
                    writer.writeAttribute("type","radio");
                    writer.writeAttribute("name","sortingCriterion");
                    // In this and the descending input, the checked attribute is written before
                    // value; attribute order does not change what the form submits.
                    if(settings.getSortingCriterion().equals(ComicDisplaySettings.SortingCriterion.date))
                    {
                              writer.writeAttribute("checked","true");
                    }
                    writer.writeAttribute("value","date");
                    writer.writeEndElement();
                    writer.writeCharacters("Date");
                    writer.writeEndElement();
                    writer.writeEmptyElement("br");
                    writer.writeEmptyElement("br");
                    writer.writeStartElement("div");
                    writer.writeAttribute("class","sectiontitle");
                    writer.writeCharacters("Sorting order");
                    writer.writeEndElement(); // sectiontitle
                    writer.writeStartElement("label");
                    writer.writeAttribute("class","radiolabel");
                    writer.writeStartElement("input");
                    writer.writeAttribute("type","radio");
                    writer.writeAttribute("name","sortingOrder");
                    writer.writeAttribute("value","asc");
                    if(settings.getSortingOrder().equals(ComicDisplaySettings.SortingOrder.asc))
                    {
                              writer.writeAttribute("checked","true");
                    }
                    writer.writeEndElement();
                    writer.writeCharacters("Ascending");
                    writer.writeEndElement();
                    writer.writeStartElement("label");
                    writer.writeAttribute("class","radiolabel");
                    writer.writeStartElement("input");
                    writer.writeAttribute("type","radio");
                    writer.writeAttribute("name","sortingOrder");
                    if(settings.getSortingOrder().equals(ComicDisplaySettings.SortingOrder.desc))
                    {
                              writer.writeAttribute("checked","true");
                    }
                    writer.writeAttribute("value","desc");
                    writer.writeEndElement();
                    writer.writeCharacters("Descending");
                    writer.writeEndElement();
                    writer.writeEmptyElement("br");
                    writer.writeEmptyElement("br");
                    writer.writeStartElement("input");
                    writer.writeAttribute("class","actionbutton");
                    writer.writeAttribute("type","submit");
                    writer.writeAttribute("value","Apply");
                    writer.writeEndElement();
                    writer.writeEndElement(); // form
                    writer.writeEmptyElement("br");
                    writer.writeEndElement(); // popupmenu
          }
          /**
           * Picks the up arrow target. Without a folder it is the root URL. A folder with a
           * positive parent id goes to that parent's listing. A top-level folder goes to the
           * section prefix, except when bypass is on and the user sees exactly one root. In that
           * case handle would redirect the prefix straight back to this folder, so the root URL is
           * used instead.
           */
          private void writeUpButton(XMLStreamWriter writer,Comic folder,User user) throws XMLStreamException
          {
                    String target;
                    if(folder==null)
                    {
                              target=getRootUrl();
                    }
                    else
                    {
                              long parentId=folder.getParentId();
                              if(parentId>0)
                              {
                                        target=getUrlPrefix()+String.valueOf(parentId)+"/";
                              }
                              else
                              {
                                        if(preferences.isBypassSingleRootFolder()&&filterAuthorized(database.listRootComics(),user).size()==1)
                                        {
                                                  target=getRootUrl();
                                        }
                                        else
                                        {
                                                  target=getUrlPrefix();
                                        }
                              }
                    }
                    writeLink(writer,"",target,"arrowup","topbutton");
          }
          /**
           * Writes the top bar: two left arrows, the centre buttons and page label, and two right
           * arrows. An arrow is hidden by giving it the hidden class. In search mode each visible
           * arrow becomes a small POST form, so the search text survives paging. Callers must pass
           * a nonzero page size, because every branch divides by it.
           */
          private void writeTopBar(XMLStreamWriter writer,Comic folder,int index,int childrenCount,int paginationNumber,String searchString,boolean random,boolean latest,User user) throws IOException,XMLStreamException
          {
                    writer.writeStartElement("div");
                    writer.writeAttribute("id","toppagebar");
                    writer.writeStartElement("div");
                    writer.writeAttribute("id","topbarleft");
                    // The jump back lands ten pages earlier, clamped at 0. For example, index 30
                    // at 10 per page gives 0. The button appears only from the third page on,
                    // where index / paginationNumber >= 2.
                    int targetIndex=Math.max(index-10*paginationNumber,0);
                    if((searchString!=null)&&(index/paginationNumber>=2))
                    {
                              writeSearchArrow(writer,searchString,targetIndex,"searchleft10");
                    }
                    else
                    {
                              // With index 10 at 10 per page the quotient is 1, so this button is
                              // hidden and the single-step arrow alone leads back to page 1.
                              writeLink(writer,"",getEntryUrl(folder)+String.format("?index=%s",targetIndex),"arrowleft10",(index/paginationNumber<2)?"hidden topbutton":"topbutton");
                    }
                    // The single step back is one page size; the link is hidden on the first page,
                    // where index is 0, so its negative target is never offered.
                    targetIndex=index-paginationNumber;
                    if((searchString!=null)&&(index>0))
                    {
                              writeSearchArrow(writer,searchString,targetIndex,"searchleft");
                    }
                    else
                    {
                              writeLink(writer,"",getEntryUrl(folder)+String.format("?index=%s",targetIndex),"arrowleft",(index>0)?"topbutton":"hidden topbutton");
                    }
                    writer.writeEndElement(); // topbarleft
                    writer.writeStartElement("div");
                    writer.writeAttribute("id","topbarcenter");
                    // The settings, page label and search buttons each open one popup through the
                    // script, and pass the other popup ids to close; all return false, so # is
                    // never followed.
                    writeLink(writer,"","#","settings","topbutton","showHidePopupMenu('settingsbox','pageselector','searchbox','comicdetails');return false;");
                    writeUpButton(writer,folder,user);
                    if(searchString!=null)
                    {
                              writer.writeStartElement("div");
                              writer.writeAttribute("id","pagelabel");
                              writer.writeCharacters("Search results");
                              writer.writeEndElement();
                    }
                    else if(random)
                    {
                              writer.writeStartElement("div");
                              writer.writeAttribute("id","pagelabel");
                              writer.writeCharacters("Random selection");
                              writer.writeEndElement();
                    }
                    else if(latest)
                    {
                              writer.writeStartElement("div");
                              writer.writeAttribute("id","pagelabel");
                              writer.writeCharacters("Latest additions");
                              writer.writeEndElement();
                    }
                    else
                    {
                              // The page numbers come from integer division and a ceiling. For
                              // example, 95 entries at 10 per page with index 30 show Page 4 of
                              // 10. The label is hidden when everything fits on one page.
                              int currentPage=index/paginationNumber+1;
                              int maxPage=(int)Math.ceil(childrenCount/(double)paginationNumber);
                              writer.writeStartElement("div");
                              writer.writeAttribute("id","pagelabel");
                              if(childrenCount<=paginationNumber)
                              {
                                        writer.writeAttribute("class","hidden");
                              }
                              writeLink(writer,"Page "+String.valueOf(currentPage),"#",null,null,"showHidePopupMenu('pageselector','searchbox','settingsbox','comicdetails');return false;");
                              writer.writeEmptyElement("br");
                              writeLink(writer," of "+String.valueOf(maxPage),"#","pagelabeltotal",null,"showHidePopupMenu('pageselector','searchbox','settingsbox','comicdetails');return false;");
                              writer.writeEndElement(); // pagelabel
                    }
                    writeLink(writer,"","#","search","topbutton","showHidePopupMenu('searchbox','pageselector','settingsbox','comicdetails');document.forms.searchform.searchstring.focus();return false;");
                    // The random link keeps the current folder path, but the random branch of
                    // handle ignores the folder and lists comics from the user's whole collection.
                    writeLink(writer,"",getEntryUrl(folder)+"?random=true","random","topbutton");
                    writer.writeEndElement(); // topbarcenter
                    writer.writeStartElement("div");
                    writer.writeAttribute("id","topbarright");
                    // With 95 entries at 10 per page, index 80 shows the arrow since 80 < 85, and
                    // index 90 hides it.
                    targetIndex=index+paginationNumber;
                    // Right shows while another full page start remains: index < childrenCount -
                    // paginationNumber.
                    if((searchString!=null)&&(index<childrenCount-paginationNumber))
                    {
                              writeSearchArrow(writer,searchString,targetIndex,"searchright");
                    }
                    else
                    {
                              writeLink(writer,"",getEntryUrl(folder)+String.format("?index=%s",targetIndex),"arrowright",(index>=childrenCount-paginationNumber)?"hidden topbutton":"topbutton");
                    }
                    // The target is clamped to the start of the last page. With 95 entries, 10 per
                    // page and index 30, that is min(130, 90) = 90; with 100 entries it is also 90.
                    targetIndex=Math.min(index+10*paginationNumber,((childrenCount-1)/paginationNumber)*paginationNumber);
                    // The ten-page jump forward shows only while index < childrenCount - 2 *
                    // paginationNumber. For example, with 95 entries at 10 per page, index 70
                    // shows it since 70 < 75, and index 80 hides it.
                    if((searchString!=null)&&(index<childrenCount-paginationNumber*2))
                    {
                              writeSearchArrow(writer,searchString,targetIndex,"searchright10");
                    }
                    else
                    {
                              writeLink(writer,"",getEntryUrl(folder)+String.format("?index=%s",targetIndex),"arrowright10",(index>=childrenCount-paginationNumber*2)?"hidden topbutton":"topbutton");
                    }
                    writer.writeEndElement(); // topbarright
                    writer.writeEndElement(); // toppagebar
          }
          /**
           * Writes a one-button POST form that repeats the search at the target index, sending the
           * search text as a hidden searchstring field. The button id decides which arrow it is.
           */
          private void writeSearchArrow(XMLStreamWriter writer,String searchString,int targetIndex,String buttonId) throws XMLStreamException
          {
                    writer.writeStartElement("form");
                    writer.writeAttribute("class","searcharrowform");
                    writer.writeAttribute("method","POST");
                    // The search flag and the index travel in the query string and the search text
                    // in the body, which matches the parameters handle reads for a search.
                    writer.writeAttribute("action",getRootUrl()+"comics/?search=true&index="+targetIndex);
                    writer.writeStartElement("input");
                    writer.writeAttribute("type","hidden");
                    writer.writeAttribute("name","searchstring");
                    writer.writeAttribute("value",searchString);
                    writer.writeEndElement();
                    writer.writeStartElement("button");
                    writer.writeAttribute("type","submit");
                    writer.writeAttribute("id",buttonId);
                    writer.writeAttribute("class","topbutton");
                    writer.writeEndElement();
                    writer.writeEndElement(); // form
          }
          /**
           * Writes the dim overlay and four popups: page selector, search box, comic details and
           * settings. Their ids are the ones the showHidePopupMenu calls toggle. Every page built
           * here contains all four popups.
           */
          private void writePopups(XMLStreamWriter writer,Comic folder,int index,int childrenCount,int paginationNumber,ComicDisplaySettings displaySettings) throws IOException,XMLStreamException
          {
                    writer.writeStartElement("div");
                    writer.writeAttribute("id","dimoverlay");
                    writer.writeEndElement();
                    writePageSelector(writer,folder,index,childrenCount,paginationNumber);
                    writeSearchBox(writer);
                    writeComicDetailsPopup(writer);
                    writeSettingsBox(writer,displaySettings);
          }
}
