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
	private static Logger LOG3 = LoggerFactory.getLogger(UserApiHandler.class.getName());
	private static final String API_NAME = "user-api";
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
		String request = target.substring(getUrlPrefix().length());
		switch (request) {
		case "token":
			sendNoContent(baseRequest, response, user);
			break;
		case "bookmark":
			handleBookmark(baseRequest, response, user);
			break;

		default:
			LOG3.error("Could not understand request: "+request);
			sendError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "Could not understand request: "+request);
			break;
		}
	}

	private void sendNoContent(Request baseRequest, HttpServletResponse response, User user) {
		sendStatusMessage(baseRequest, response, HttpServletResponse.SC_NO_CONTENT, "", "text/plain");
	}

	private void handleBookmark(Request baseRequest, HttpServletResponse response, User user) {
		try {
			String isBookString = baseRequest.getParameter("isBook");
			long docId = Long.valueOf(baseRequest.getParameter("docId"));
			boolean isBook= Boolean.valueOf(isBookString);
			String usr=user!=null?user.getName():"public_usr";
			switch (baseRequest.getMethod()) {
			case "GET":
				Bookmark b=bookmarkDatabase.getBookmark(usr, docId, isBook);
				if(b!=null) {
					sendText(baseRequest, response, JsonMappers.getMapper().writeValueAsString(b), "application/json");
				} else {
					sendStatusMessage(baseRequest, response, HttpServletResponse.SC_NO_CONTENT, "", "text/plain");
				}
				break;
			
			case "PUT":
				String s=baseRequest.getReader().readLine();
				Bookmark bookmark = JsonMappers.getMapper().readValue(s, Bookmark.class);
				String errorMessage = null;
				if(bookmark!=null) {
					if(bookmarkDatabase.documentExists(docId, isBook)) {
						bookmarkDatabase.saveBookmark(usr, docId, isBook, bookmark.getPosition(),bookmark.getProgress());
					} else {
						errorMessage="Cannot insert bookmark for a book/comic that does not exists";
					}
				} else {
					errorMessage="Cannot insert empty bookmark";
				}
				
				if(errorMessage==null) {
					sendStatusMessage(baseRequest, response, HttpServletResponse.SC_NO_CONTENT, null, "text/plain");
				} else {
					LOG3.error(errorMessage);
					sendError(baseRequest, response, HttpServletResponse.SC_BAD_REQUEST, errorMessage);					
				}
				break;
				
			case "DELETE":
				bookmarkDatabase.deleteBookmark(usr, docId, isBook);
				sendStatusMessage(baseRequest, response, HttpServletResponse.SC_NO_CONTENT, null, "text/plain");
				break;
				
			default:
				LOG3.warn("Unexpected method for bookmark access: "+baseRequest.getMethod());
				throw new Exception("Unexpected method for bookmark access");
			}
		} catch (Exception e) {
			LOG3.error("Could not process bookmark request", e);
			sendError(baseRequest, response, HttpServletResponse.SC_BAD_REQUEST, "Could not process bookmark request. "+e.getClass()+" : "+e.getMessage());
		}
	}

}
