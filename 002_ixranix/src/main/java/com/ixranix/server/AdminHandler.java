/*
 * Guards the admin endpoints: the constructor registers four providers with the inherited
 * dispatcher, and process, called once the dispatcher has picked one, decides whether the request
 * carries admin credentials before handing it on. A request is accepted through a stored session
 * cookie, checked first, or else through a timestamped HMAC of the admin password hash, which on
 * success stores a token in the session DAO and sets the cookie. Every authenticated request is
 * bound to one fixed internal user, and admin sessions are stored under that user's name, so a
 * logout deletes all admin sessions at once.
 */
package com.ixranix.server;

import com.ixranix.NamedValue;
import com.ixranix.ServerController;
import com.ixranix.Ixranix;
import com.ixranix.data.database.DatabaseManager;
import com.ixranix.data.database.SessionDao;
import com.ixranix.data.feeder.FeedScanner;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.api.admin.AdminApiHandler;
import com.ixranix.provider.api.admin.AdminPageHandler;
import com.ixranix.provider.api.admin.ResourceHandler;
import com.ixranix.provider.script.ScriptProvider;
import com.ixranix.util.HmacSigner;
import com.ixranix.util.WebUtils;
import com.ixranix.web.WebHandler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purpose: check cookie / check password / select resource provider.
 */
public class AdminHandler extends ProviderDispatchHandler {
    private static Logger log = LoggerFactory.getLogger(AdminHandler.class.getName());
    
    /**
     * Cookie name read by validateSession and written both by startSession and by the logout
     * branch that expires it.
     */
    public static final String adminSessionCookie = "IxranixAdminSession";
    /**
     * Every admin session row in the DAO is keyed by this name, since there is only one admin
     * identity.
     */
    public static final String internalAdminUserName = "IxranixInternalAdministratorUserName";
    /**
     * Passed to the provider as the user for every authenticated admin request; providers that
     * need no authentication get null instead.
     */
    private static final User internalAdminUser = new User(internalAdminUserName, "");

    //Generate random token
    private java.util.Random random = new java.security.SecureRandom();
    /**
     * The same DAO instance is handed to AdminPageHandler in the constructor, so both read and
     * write one session store.
     */
    private SessionDao database;

    public AdminHandler(UserPreferences preferences, DatabaseManager databaseManager, FeedScanner feedScanner,
            ServerController serverController) {
        database = databaseManager.getSessionDao();

        ResourceHandler resourceHandler = new ResourceHandler(preferences);

        // Order matters because ProviderDispatchHandler picks the first provider whose prefix
        // starts the target, so a provider listed earlier with a shorter prefix would capture a
        // later provider's URLs.
        setProviders(new WebHandler[] {
                new ScriptProvider(preferences),
                resourceHandler,
                new AdminApiHandler(preferences, feedScanner, serverController),
                new AdminPageHandler(preferences, database, resourceHandler)
        });
    }

    @Override
    public void process(WebHandler provider, String target, Request baseRequest, HttpServletResponse response)
            throws Exception {

        User user = null;

        // Providers that need no authentication always receive a null user.
        if (provider.isAuthenticationRequired()) {
            // The credentials are read again on every request to a provider that needs authentication.
            String passwordHash = Ixranix.loadWebAdminCredentials();

            // The hash login runs only when the cookie check returns false, which includes the
            // case where the cookie was valid but the request asked to log out.
            boolean authenticated = validateSession(baseRequest, response) || authenticateWithHash(baseRequest, response, passwordHash);
            if (authenticated) {
                user = internalAdminUser;
            }
        }

        provider.handle(target, baseRequest, response, user);
    }

    //Vérifie la validité du jeton de session
    private boolean validateSession(Request baseRequest, HttpServletResponse response) {
        boolean authenticated = false;

        // Check if user sent a valid session cookie
        String token = WebUtils.getCookieValue(baseRequest, adminSessionCookie);
        if (token != null) {
            NamedValue session = database.findSession(internalAdminUserName, token);
            // The stored value is compared as a start time in milliseconds: a session saved at T
            // passes while now is below T + 2592000000, that is 30 days later.
            if (session != null && (session.getValue() + 2592000000L) > System.currentTimeMillis()) {
                authenticated = true;
                
                //Déconnexion de l'utilisateur
                if(Boolean.valueOf(baseRequest.getParameter("logout"))) {
					// Update cookies
					database.deleteSessions(internalAdminUserName);
					// A null value with max age 0 and the same path "/" as startSession makes the
					// browser drop the existing cookie.
					Cookie cookie = new Cookie(adminSessionCookie, null);
					cookie.setMaxAge(0);
					cookie.setPath("/");
					response.addCookie(cookie);
					log.info("Admin logged off");
					// Returning false lets the caller still try the hash login on this same
					// request.
					authenticated = false;
                }
                
            } else {
                // Only reached when a cookie was actually sent; a request without the cookie logs
                // nothing here.
                log.info("Admin cookie token invalid or too old. Access Denied. [ip:{}]", baseRequest.getRemoteAddr());
            }
        }

        return authenticated;
    }

    //Retourne vrai si le hash reçu correspond à celui calculé avec le password admin et l'heure serveur
    private boolean authenticateWithHash(Request baseRequest, HttpServletResponse response, String passwordHash) {
        boolean authenticated = false;

        try {
            // Check if user sent a correct hash in the request
            String hmacIncomingTS = baseRequest.getParameter("servertime");
            String hmacIncomingSign = baseRequest.getParameter("hash");
            boolean remember = Boolean.valueOf(baseRequest.getParameter("remember"));

            if (hmacIncomingTS != null && hmacIncomingSign != null) {
                // A non-numeric timestamp throws NumberFormatException, which the catch below
                // turns into a failed login.
                long logonTS = Long.parseLong(hmacIncomingTS);

                // Check if timestamp is not too far from server time
                if (Math.abs(System.currentTimeMillis() - logonTS) < UserHandler.LOGIN_WINDOW_MS) {
                    // Calculate challenge with user infos, using server time
                    String expectedHash = HmacSigner.sign(passwordHash, hmacIncomingTS);
                    // Both hashes are compared as UTF-8 bytes through MessageDigest.isEqual rather
                    // than String.equals.
                    if (MessageDigest.isEqual(expectedHash.getBytes(StandardCharsets.UTF_8),
                            hmacIncomingSign.getBytes(StandardCharsets.UTF_8))) {
                        // Generate a session token
                        String token = String.valueOf(random.nextLong());
                        database.saveSession(internalAdminUserName, token, System.currentTimeMillis());

                        // Update cookies
                        startSession(response, remember);
                        authenticated = true;
                    } else {
                        log.info("Password provided for admin is wrong. Access denied. [ip:{}]", baseRequest.getRemoteAddr());
                    }
                } else {
                    log.info("Admin logon attempt with expired timestamp. Access denied. [ip:{}]", baseRequest.getRemoteAddr());
                }
            }

        } catch (Exception e) {
            // Any exception during parsing or signing ends here and leaves the result false
            // instead of reaching the dispatcher.
            log.error("Cannot process admin login infos sent by client.", e);
        }

        return authenticated;
    }

    //Start the new session
    private void startSession(HttpServletResponse response, boolean remember) {
    	String token = String.valueOf(random.nextLong());
    	database.saveSession(internalAdminUserName, token, System.currentTimeMillis());
        log.info("Admin successfully logged in");

        Cookie cookie = new Cookie(adminSessionCookie, token);
        // Without remember the cookie gets no max age and lasts only for the browser session; with
        // it, 2592000 seconds matches the 30-day check in validateSession.
        if (remember) {
            cookie.setMaxAge(2592000);
        }
        // Path "/" sends the cookie with every admin URL and matches the path used when the logout
        // branch expires it.
        cookie.setPath("/");
        response.addCookie(cookie);
    }

}
