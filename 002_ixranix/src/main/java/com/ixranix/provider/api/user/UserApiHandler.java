/*
 * Serves authenticated per-user calls under the user-api path, dispatching on the name left after
 * the URL prefix. "token" answers 204 with an empty body. "bookmark" reads, stores or deletes one
 * bookmark keyed by user name, document id and the book/comic flag, picking the action from the
 * HTTP method. Other names get 404. Inside the bookmark path every exception, including bad
 * parameters and unparsable JSON, becomes a 400 response.
 */
package com.ixranix.provider.api.user;

import com.ixranix.data.database.BookmarkDao;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.util.JsonMappers;
import com.ixranix.web.WebHandler;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserApiHandler extends WebHandler {
	private static Logger LOG = LoggerFactory.getLogger(UserApiHandler.class.getName());
	private static final String API_NAME = "user-api";
	/**
	 * Supplies bookmark lookup, document existence checks, saves and deletes; set once in the
	 * constructor.
	 */
	private BookmarkDao bookmarkDatabase;

	public UserApiHandler(UserPreferences preferences, BookmarkDao bookmarkDatabase) {
		super(preferences, null);
		this.bookmarkDatabase=bookmarkDatabase;
	}

	@Override
	public String getServletPath() {
		return API_NAME;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletResponse response, User user)	throws Exception {
		String path = target.substring(getUrlPrefix().length());
		switch (path) {
		case "token":
			sendNoContent(baseRequest, response, user);
			break;
		case "bookmark":
			handleBookmark(baseRequest, response, user);
			break;

		default:
			LOG.error("Could not understand request: "+path);
			sendError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "Could not understand request: "+path);
			break;
		}
	}

	private void sendNoContent(Request baseRequest, HttpServletResponse response, User user) {
		sendStatusMessage(baseRequest, response, HttpServletResponse.SC_NO_CONTENT, "", "text/plain");
	}

	private void handleBookmark(Request baseRequest, HttpServletResponse response, User user) {
		try {
			String isBookString = baseRequest.getParameter("isBook");
			// A missing or non-numeric docId throws NumberFormatException here, which the catch
			// below turns into 400.
			long docId = Long.valueOf(baseRequest.getParameter("docId"));
			// Anything other than "true" in any letter case, including a missing parameter, yields
			// false.
			boolean isBook= Boolean.valueOf(isBookString);
			// Without a user, the bookmark is read and written under the shared PUBLIC_USER name.
			String userName=user!=null?user.getName():BookmarkDao.PUBLIC_USER;
			switch (baseRequest.getMethod()) {
			case "GET":
				Bookmark storedBookmark=bookmarkDatabase.getBookmark(userName, docId, isBook);
				if(storedBookmark!=null) {
					sendText(baseRequest, response, JsonMappers.getMapper().writeValueAsString(storedBookmark), "application/json");
				} else {
					// No stored bookmark is reported as 204 with an empty body rather than 404.
					sendStatusMessage(baseRequest, response, HttpServletResponse.SC_NO_CONTENT, "", "text/plain");
				}
				break;
			
			case "PUT":
				// Only the first line of the body is read, so the JSON bookmark must be sent on a
				// single line.
				String json=baseRequest.getReader().readLine();
				Bookmark bookmark = JsonMappers.getMapper().readValue(json, Bookmark.class);
				String errorMessage = null;
				if(bookmark!=null) {
					// A bookmark is saved only for a document the DAO reports as existing;
					// otherwise the request gets 400 with the message set below.
					if(bookmarkDatabase.documentExists(docId, isBook)) {
						bookmarkDatabase.saveBookmark(userName, docId, isBook, bookmark.getMark(),bookmark.isFinished());
					} else {
						errorMessage="Cannot insert bookmark for a book/comic that does not exists";
					}
				} else {
					errorMessage="Cannot insert empty bookmark";
				}
				
				if(errorMessage==null) {
					sendStatusMessage(baseRequest, response, HttpServletResponse.SC_NO_CONTENT, null, "text/plain");
				} else {
					LOG.error(errorMessage);
					sendError(baseRequest, response, HttpServletResponse.SC_BAD_REQUEST, errorMessage);					
				}
				break;
				
			case "DELETE":
				bookmarkDatabase.deleteBookmark(userName, docId, isBook);
				sendStatusMessage(baseRequest, response, HttpServletResponse.SC_NO_CONTENT, null, "text/plain");
				break;
				
			default:
				LOG.warn("Unexpected method for bookmark access: "+baseRequest.getMethod());
				// Caught by the surrounding catch, so an unsupported method also ends as 400.
				throw new Exception("Unexpected method for bookmark access");
			}
		} catch (Exception e) {
			LOG.error("Could not process bookmark request", e);
			sendError(baseRequest, response, HttpServletResponse.SC_BAD_REQUEST, "Could not process bookmark request. "+e.getClass()+" : "+e.getMessage());
		}
	}

}
