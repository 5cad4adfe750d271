/*
 * Serves the admin HTML page. A signed-in user gets the admin page. An anonymous visitor gets the
 * login page if web admin credentials are already stored, or the password-setup page if they are
 * not. During setup, a non-empty "hash" request parameter is saved as the credentials before the
 * login page is shown. Each page is sent through the shared ResourceHandler with caching disabled,
 * so the choice of page is never served from a client cache.
 */
package com.ixranix.provider.api.admin;

import com.ixranix.Ixranix;
import com.ixranix.data.database.SessionDao;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminPageHandler extends com.ixranix.web.WebHandler {
    private static Logger logger = LoggerFactory.getLogger(AdminPageHandler.class.getName());
    private static final String NAME = "admin";

    private String prefix;
    private SessionDao database;
    private ResourceHandler resources;

    public AdminPageHandler(UserPreferences preferences, SessionDao database, ResourceHandler resources) {
        super(preferences, null);
        this.preferences = preferences;
        this.database = database;
        this.resources = resources;
        this.prefix = "/" + getServletPath() + "/";
    }

    @Override
    public String getServletPath() {
        return NAME;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public void handle(String target, Request request, HttpServletResponse response, User user) throws Exception {
        if (user == null) {
            // Trace: with no stored credentials, a first request without "hash" gets the password
            // page; a later request carrying hash=... stores it and gets the login page.
            if (Ixranix.loadWebAdminCredentials() == null) {
                String hash = request.getParameter("hash");
                if (hash != null && hash.length() > 0) {
                    Ixranix.saveWebAdminCredentials(hash);
                    resources.sendResource(request, response, ResourceHandler.LOGIN_PAGE, true);
                } else {
                    resources.sendResource(request, response, ResourceHandler.PASSWORD_PAGE, true);
                }
            } else {
                resources.sendResource(request, response, ResourceHandler.LOGIN_PAGE, true);
            }
        } else {
            resources.sendResource(request, response, ResourceHandler.ADMIN_PAGE, true);
        }
    }
}
