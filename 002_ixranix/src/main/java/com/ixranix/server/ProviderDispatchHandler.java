/*
 * Jetty handler that routes each request to the first registered WebHandler whose URL prefix, with
 * any trailing slash removed, begins the target, then passes it to the subclass's process, which
 * handles authentication. A request arriving before setProviders gets a 500, because iterating the
 * null array throws inside the try. Exceptions from process also become a 500 with the exception
 * message, and a final check logs any request left unhandled.
 */
package com.ixranix.server;

import com.ixranix.util.TextUtils;
import com.ixranix.web.WebHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects the correct provider for the requested target and lets the subclass process the request.
 *
 */
public abstract class ProviderDispatchHandler extends AbstractHandler {
    private static Logger log = LoggerFactory.getLogger(ProviderDispatchHandler.class.getName());

    public static final int DEFAULT_LIMIT = 30;

    private WebHandler[] providers;

    public void setProviders(WebHandler[] providers) {
        this.providers = providers;
    }

    protected abstract void process(WebHandler provider, String target, Request baseRequest,
            HttpServletResponse response) throws Exception;

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        try {
            WebHandler selected = null;
            // First match wins, so array order decides: a stripped prefix "/comics" matches
            // "/comics", "/comics/12" and any target that starts with those characters.
            for (WebHandler p : providers) {
                String prefix = TextUtils.stripTrailingSlash(p.getUrlPrefix());
                if (target.startsWith(prefix)) {
                    selected = p;
                    break;
                }
            }
            
            // Add Support for trailling slash URI           
            String targetWithSlash = target + "/";
            if (selected != null && targetWithSlash.equals(selected.getUrlPrefix())) {
                target = targetWithSlash;
            }
            
            if (selected != null) {
                process(selected, target, baseRequest, response);
            } else {
                // No prefix matched the target, which is reported as a 500 rather than a 404.
                HttpResponses.sendError(baseRequest, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Could not find matching provider (wrong URL)");
            }          
        } catch (Exception e) {
            log.error("Request processing failed for URI: " + baseRequest.getOriginalURI()
                    + " (method:" + request.getMethod() + ")", e);
            // The exception message is sent to the client inside the error text.
            HttpResponses.sendError(baseRequest, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Internal server error: " + e.getMessage());
        } finally {
            // Sanity check, just in case
            if (!baseRequest.isHandled()) {
                log.error("Request not handled (should never happen, this is a bug !): " + target);
            }
        }
    }
}
