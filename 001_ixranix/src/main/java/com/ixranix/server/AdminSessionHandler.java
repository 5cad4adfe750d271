/*
 * Puts the admin web providers behind a single built-in admin identity. Requests arrive through
 * the base handler's dispatchToProvider. For a secured provider, access is granted by either a
 * stored session cookie or a fresh login that uses a time-stamped hash of the admin password. On
 * success the provider receives ADMIN_USER, otherwise null. Sessions live in the UserStore under
 * the fixed admin user name, which the cookie check, login and logout paths all share. Rejecting a
 * null user is left to the provider.
 */
package com.ixranix.server;

import com.ixranix.LibraryContext;
import com.ixranix.UserSession;
import com.ixranix.Ixranix;
import com.ixranix.data.store.StoreFactory;
import com.ixranix.data.store.UserStore;
import com.ixranix.data.library.LibraryIndex;
import com.ixranix.util.CookieUtils;
import com.ixranix.util.PasswordHash;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.BaseProvider;
import com.ixranix.provider.admin.web.DownloadProvider;
import com.ixranix.provider.admin.web.ImageProvider;
import com.ixranix.provider.admin.web.OpdsProvider;
import com.ixranix.provider.admin.web.SearchProvider;
import com.ixranix.provider.script.ScriptProvider;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.security.SecureRandom;
import java.util.Random;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminSessionHandler extends ProviderHandler {

    private static final Logger LOG = LoggerFactory.getLogger(AdminSessionHandler.class.getName());

    public static final String ADMIN_COOKIE_NAME = "IxranixAdminSession";
    public static final String ADMIN_USER_NAME = "IxranixInternalAdministratorUserName";
    /**
     * Identity passed to providers once authentication succeeds; every admin session is stored
     * under its name.
     */
    private static final User ADMIN_USER = new User(ADMIN_USER_NAME, "");

    /**
     * Session tokens are drawn from SecureRandom.
     */
    private final Random random = new SecureRandom();
    private final UserStore userStore;
    /**
     * Controls the Secure flag on issued cookies.
     */
    private boolean secure = false;

    public AdminSessionHandler(UserPreferences userPreferences, StoreFactory storeFactory, LibraryIndex libraryIndex,
            LibraryContext libraryContext, boolean secure) {

        this.secure = secure;
        this.userStore = storeFactory.getUserStore();

        // Held in a local because the OPDS provider is built on this same search provider
        // instance.
        SearchProvider searchProvider = new SearchProvider(userPreferences);

        // Order matters: ProviderHandler picks the first provider whose path is a prefix of the
        // target.
        setProviders(new ScriptProvider(userPreferences), searchProvider,
                new DownloadProvider(userPreferences, libraryIndex, libraryContext),
                new OpdsProvider(userPreferences, searchProvider), new ImageProvider(userPreferences));

    }

    @Override
    public void dispatchToProvider(BaseProvider provider, String relativeURI,
            Request request, HttpServletResponse response) throws Exception {

        // Stays null for unsecured providers and when both checks fail.
        User user = null;

        if (provider.isSecured()) {
            String adminHash = Ixranix.getAdminPasswordHash();

            // Check for session cookie
            if (checkSessionCookie(request, response) || checkLoginHash(request, response, adminHash)) {
                user = ADMIN_USER;
            }

        }

        provider.processRequest(relativeURI, request, response, user);

    }

    private boolean checkSessionCookie(Request request, HttpServletResponse response) {

        boolean isLogged = false;
        String cookieValue = CookieUtils.getCookieValue(request, ADMIN_COOKIE_NAME);
        if (cookieValue != null) {
            // The stored session must match both the admin name and the cookie's token.
            UserSession userSession = userStore.getSession(ADMIN_USER_NAME, cookieValue);
            if (userSession == null
                    || userSession.getCreatedAt() + (3600L * 1000 * 24 * 30) <= System.currentTimeMillis()) {
                LOG.info("Admin cookie token invalid or too old. Access Denied. [ip:{}]", request.getRemoteAddr());
            } else {
                // Session token is valid and less than 30 days old
                isLogged = true;

                // Logout is honoured only with a valid session, and only when the parameter parses
                // as true (case-insensitive).
                if (Boolean.parseBoolean(request.getParameter("logout"))) {

                    // Logout case
                    // Invalidate session on server
                    userStore.removeSession(ADMIN_USER_NAME);
                    // Invalidate cookie on client
                    Cookie cookie = new Cookie(ADMIN_COOKIE_NAME, null);
                    // Max age 0 asks the browser to delete the cookie, and the path must match the
                    // "/" used when it was issued.
                    cookie.setMaxAge(0);
                    cookie.setPath("/");
                    // Jetty reads this comment marker as a request to emit SameSite=Lax.
                    cookie.setComment("__SAME_SITE_LAX__");
                    response.addCookie(cookie);
                    isLogged = false;
                    LOG.info("Admin logged off");
                }
            }

        }

        return isLogged;
    }

    /**
     * Expects the client to send servertime in milliseconds and a hash. The expected value is
     * PasswordHash.hash of the stored admin hash with that time, and a match opens a session and
     * sets the cookie.
     */
    private boolean checkLoginHash(Request request, HttpServletResponse response, String adminPasswordHash) {

        boolean isLogged = false;
        try {
            // extract parameters to be used
            String serverTime = request.getParameter("servertime");
            String clientHash = request.getParameter("hash");
            // A missing or non-true value gives false, which means a browser-session cookie.
            boolean rememberUser = Boolean.parseBoolean(request.getParameter("remember"));

            if (serverTime != null && clientHash != null) {

                // Simple session: we check the request was made in a 5mnts time window
                long time = Long.parseLong(serverTime);
                // The window spans five minutes either side of now: a time 299,999 ms off passes
                // and 300,000 ms fails.
                if (Math.abs(System.currentTimeMillis() - time) < (5 * 60 * 1000)) {

                    // Combine the stored admin hash with the server time sent by the client
                    String expectedHash = PasswordHash.hash(adminPasswordHash, serverTime);

                    if (PasswordHash.matches(expectedHash, clientHash)) {
                        String token = String.valueOf(random.nextLong());
                        userStore.putSession(ADMIN_USER_NAME, token, System.currentTimeMillis());
                        issueSessionCookie(response, rememberUser);
                        isLogged = true;
                    } else {
                        LOG.info(
                                "Password provided for admin is wrong. Access denied. [ip:{}]",
                                request.getRemoteAddr());
                    }
                } else {
                    LOG.info("Admin logon attempt with expired timestamp. Access denied. [ip:{}]",
                            request.getRemoteAddr());
                }
            }

        } catch (Exception e) {
            // Any failure here is logged and yields false, so the request still reaches the
            // provider without a user.
            LOG.error("Cannot process admin login infos sent by client.", e);
        }

        return isLogged;
    }

    /**
     * Records a new random token with the current time as the admin session and sends it as an
     * HttpOnly cookie on path "/".
     */
    private void issueSessionCookie(HttpServletResponse response, boolean rememberUser) {

        // password is right, let's setup a session
        String token = String.valueOf(random.nextLong());
        userStore.putSession(ADMIN_USER_NAME, token, System.currentTimeMillis());
        LOG.info("Admin successfully logged in");

        // Create the login cookie
        Cookie cookie = new Cookie(ADMIN_COOKIE_NAME, token);
        // Without remember, the cookie has no max age and lasts for the browser session. With it,
        // the cookie lasts 30 days, matching the server-side limit in checkSessionCookie.
        if (rememberUser) {
            cookie.setMaxAge(60 * 60 * 24 * 30); // 30 days
        }
        cookie.setPath("/");
        cookie.setSecure(secure);
        cookie.setHttpOnly(true);
        cookie.setComment("__SAME_SITE_LAX__");
        response.addCookie(cookie);

    }

}
