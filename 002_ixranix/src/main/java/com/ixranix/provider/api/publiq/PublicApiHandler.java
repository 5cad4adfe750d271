/*
 * Answers unauthenticated requests under the public-api servlet path, dispatching on the name left
 * after the URL prefix. "preferences" returns the preferences as JSON, serialized by
 * WritableUserPreferences.serializeAsPublicPreferences. Any other name is logged and answered with
 * 404. A JSON serialization failure is logged and answered with 500 carrying the exception
 * message.
 */
package com.ixranix.provider.api.publiq;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.pref.WritableUserPreferences;
import com.ixranix.web.WebHandler;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublicApiHandler extends WebHandler {
	private static Logger LOG = LoggerFactory.getLogger(PublicApiHandler.class.getName());
	private static final String API_NAME = "public-api";

	public PublicApiHandler(UserPreferences preferences) {
		super(preferences, null);
	}

	@Override
	public String getServletPath() {
		return API_NAME;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletResponse response, User user)	throws Exception {
		// What is left after the prefix must equal a case label exactly, so for example a trailing
		// slash after preferences falls to the 404 branch.
		String path = target.substring(getUrlPrefix().length());
		switch (path) {
		case "preferences":
			sendPreferences(baseRequest, response);
			break;

		default:
			LOG.error("Could not understand request: "+path);
			sendError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "Could not understand request: "+path);
			break;
		}
	}

	private void sendPreferences(Request baseRequest, HttpServletResponse response) {
		try {
			sendText(baseRequest, response, WritableUserPreferences.serializeAsPublicPreferences(preferences), "application/json");
		} catch (JsonProcessingException e) {
			LOG.error("Could not serialize preferences", e);
			sendError(baseRequest, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		
	}

}
