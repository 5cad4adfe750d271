/*
 * Serves the library side: the constructor wires content, OPDS, API and homepage providers around
 * shared DAOs and one theme provider, and process authenticates a request only when user
 * management is on and the chosen provider requires it. OPDS providers use HTTP Basic credentials;
 * all others try the session cookie first and then a timestamped login hash, the latter saving a
 * session and setting a 2592000-second cookie holding base64url of login, "#" and token. A failed
 * login yields a response chosen by provider type or a swap to the login provider, and a
 * successful one records last activity. With user management off, every provider receives a null
 * user.
 */
package com.ixranix.server;

import com.ixranix.NamedValue;
import com.ixranix.data.database.DatabaseManager;
import com.ixranix.data.database.SessionDao;
import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.provider.api.publiq.PublicApiHandler;
import com.ixranix.provider.api.user.UserApiHandler;
import com.ixranix.provider.bookdetails.BookDetailsHandler;
import com.ixranix.provider.book.BookProvider;
import com.ixranix.provider.comic.ComicProvider;
import com.ixranix.provider.comicdetails.ComicDetailsProvider;
import com.ixranix.provider.epubreader.EpubReaderProvider;
import com.ixranix.provider.homepage.HomepageProvider;
import com.ixranix.provider.login.LoginProvider;
import com.ixranix.provider.opds.AbstractOpdsProvider;
import com.ixranix.provider.opds.BookOpdsProvider;
import com.ixranix.provider.opds.ComicOpdsFeed;
import com.ixranix.provider.page.BookPageProvider;
import com.ixranix.provider.page.ComicPageProvider;
import com.ixranix.provider.page.PageProvider;
import com.ixranix.provider.rawfile.RawFileProvider;
import com.ixranix.provider.script.ScriptProvider;
import com.ixranix.provider.theme.ThemeProvider;
import com.ixranix.util.HmacSigner;
import com.ixranix.util.TextUtils;
import com.ixranix.util.WebUtils;
import com.ixranix.web.WebHandler;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purpose: check password / serve normal content.
 */
public class UserHandler extends ProviderDispatchHandler {
	private static Logger log = LoggerFactory.getLogger(UserHandler.class.getName());

	/**
	 * 300000 ms; AdminHandler reads this same window for its own login check.
	 */
	public static final long LOGIN_WINDOW_MS = 1000 * 60 * 5;
	/**
	 * A login containing "#" splits the cookie into more than two parts, so authenticateCookie
	 * rejects it.
	 */
	public static final String SEPARATOR = "#";

	private static final String sessionCookieName = "IxranixSession";
	private static final String authErrorImage = "autherror.png";

	private UserPreferences preferences;
	/**
	 * Kept out of the providers array, so the dispatcher never selects it by prefix; it is reached
	 * only as the fallback for unauthenticated requests.
	 */
	private WebHandler loginProvider;

	// Generate random token
	private java.util.Random random = new java.security.SecureRandom();
	private SessionDao sessionDao;

	public UserHandler(UserPreferences preferences, DatabaseManager databaseManager) {
		this.preferences = preferences;
		sessionDao = databaseManager.getSessionDao();

		RawFileProvider rawFileProvider = new RawFileProvider(preferences);
		ThemeProvider themeProvider = new ThemeProvider(preferences);

		ComicProvider comicProvider = new ComicProvider(preferences, databaseManager.getComicDao(), themeProvider);
		ComicDetailsProvider comicDetailsProvider = new ComicDetailsProvider(preferences, databaseManager.getComicDao(),
				comicProvider);
		ComicPageProvider comicPageProvider = new ComicPageProvider(preferences, databaseManager.getComicDao());
		BookProvider bookProvider = new BookProvider(preferences, databaseManager.getBookDao(), themeProvider);
		BookDetailsHandler bookDetailsHandler = new BookDetailsHandler(preferences, databaseManager.getBookDao(),bookProvider);
		BookPageProvider bookPageProvider = new BookPageProvider(preferences, databaseManager.getBookDao());
		EpubReaderProvider epubReaderProvider = new EpubReaderProvider(preferences, databaseManager.getBookDao(), databaseManager.getBookmarkDao());

		ComicOpdsFeed comicOpdsFeed = new ComicOpdsFeed(preferences, databaseManager.getComicDao(), comicProvider,comicPageProvider);
		BookOpdsProvider bookOpdsProvider = new BookOpdsProvider(preferences, databaseManager.getBookDao(), bookProvider,bookPageProvider);
			
		UserApiHandler userApiHandler = new UserApiHandler(preferences, databaseManager.getBookmarkDao());
		PublicApiHandler publicApiHandler = new PublicApiHandler(preferences);

		loginProvider = new LoginProvider(preferences);

		// The dispatcher takes the first prefix match, so HomepageProvider, listed last, is tried
		// only after every other prefix has failed.
		setProviders(new WebHandler[] { rawFileProvider,
										comicProvider,
										comicDetailsProvider,
										comicPageProvider,
										bookProvider,
										bookDetailsHandler,
										bookPageProvider,
										epubReaderProvider, 
										themeProvider,
										comicOpdsFeed,
										bookOpdsProvider,
										userApiHandler,
										publicApiHandler, 
										new ScriptProvider(preferences),
										
										new HomepageProvider(preferences, rawFileProvider,
												comicProvider, bookProvider)

		});
	}

	@Override
	public void process(WebHandler provider, String target, Request baseRequest, HttpServletResponse response)
			throws Exception {

		User user = null;

		// When disabled, user stays null and every provider is called without authentication.
		if (preferences.isUserManagementEnabled()) {
			if (provider.isAuthenticationRequired()) {
				String remoteAddr = baseRequest.getRemoteAddr();

				// OPDS clients never go through the cookie or login-hash paths, only Basic
				// authentication.
				if (provider instanceof AbstractOpdsProvider) {
					user = authenticateBasic(baseRequest, remoteAddr);
				} else {
					user = authenticateCookie(baseRequest, response, remoteAddr);
					if (user == null) {
						user = authenticateLogin(baseRequest, response, remoteAddr);
					}
				}

				if (user == null) {
					// The branches are tested in this order; a provider that is none of these
					// types falls through to the login page.
					if (provider instanceof BookDetailsHandler) {
						HttpResponses.sendHtml(baseRequest, response, BookDetailsHandler.buildLoginRequiredHtml());
						return;
					} else if (provider instanceof ComicDetailsProvider) {
						HttpResponses.sendHtml(baseRequest, response, ComicDetailsProvider.buildUnauthorizedDetails());
						return;
					} else if (provider instanceof AbstractOpdsProvider) {
						// Basic Auth
						response.setHeader("WWW-Authenticate", "Basic realm=\"Enter Ixranix login and password\"");
						HttpResponses.sendError(baseRequest, response, HttpServletResponse.SC_UNAUTHORIZED,
								"Please identify yourself");
						return;
					} else if (provider instanceof PageProvider) {
						// If user is not authenticated send a specific
						// image
						try (InputStream is = getClass().getClassLoader().getResourceAsStream(authErrorImage)) {
							HttpResponses.sendStream(baseRequest, response, is, "image/png", null, 0);
						}
						return;
					} else if (provider instanceof UserApiHandler) {
						// If user is not authenticated send a
						// specific response that can be used by clients
						HttpResponses.sendUnauthorized(baseRequest, response);
						return;
					} else {
						// The target is left unchanged, so the login provider receives the URL the
						// user asked for.
						provider = loginProvider;
					}
				} else {
					long now = System.currentTimeMillis();
					// Recorded only after a successful authentication, under the stored user name.
					sessionDao.updateLastActivity(user.getName(), now);
				}
			}
		}

		provider.handle(target, baseRequest, response, user);
	}

	private User authenticateBasic(HttpServletRequest baseRequest, String remoteAddr) {
		User user = null;
		String authHeader = baseRequest.getHeader("authorization");

		if (!TextUtils.isBlank(authHeader)) {
			// Splitting on a single space means "Basic" followed by two spaces yields three parts
			// and is rejected.
			String[] parts = authHeader.split(" ");
			if (parts.length == 2 && parts[0].equals("Basic")) {
				String encoded = parts[1];

				try {
					byte[] decodedBytes = TextUtils.base64UrlDecode(encoded);
					// Decoded as ISO-8859-1, the HTTP spec charset
					String decoded = new String(decodedBytes, "ISO-8859-1");
					// Java's split drops trailing empties, so "bob:" gives one part and "bob:a:b"
					// gives three; both fail the length check.
					String[] credentials = decoded.split(":");

					if (credentials.length == 2) {
						String clientLogin = credentials[0];

						// The plain password is hashed and compared exactly with the stored hash,
						// while the login match ignores case.
						String clientPasswordHash = HmacSigner.sign(credentials[1]);

						for (User candidate : preferences.getUsers()) {
							if (clientLogin.toLowerCase().equals(candidate.getName().toLowerCase())
									&& clientPasswordHash.equals(candidate.getPasswordHash())) {
								user = candidate;
								break;
							}
						}

						if (user == null) {
							log.info("Basic authentication failed. Access Denied. {}",
									buildLogContext(clientLogin, remoteAddr));
						}
					}

				} catch (UnsupportedEncodingException e) {
					log.error("Failed to decode Basic Auth payload", e);
				} catch (InvalidKeyException | NoSuchAlgorithmException e) {
					log.error("Failed to hash Basic Auth password", e);
				}
			}
		}

		return user;
	}

	private User authenticateCookie(HttpServletRequest baseRequest, HttpServletResponse response, String remoteAddr)
			throws UnsupportedEncodingException {

		User user = null;

		String[] infos = null;
		if (baseRequest.getHeader("cookie") != null) {
			// Check if user sent a valid session cookie
			String cookieValue = WebUtils.getCookieValue(baseRequest, sessionCookieName);
			if (cookieValue != null) {
				byte[] decodedBytes = TextUtils.base64UrlDecode(cookieValue);
				// For example a cookie decoding to "alice#123" yields login "alice" and token
				// "123".
				String decoded = new String(decodedBytes, "UTF-8");
				infos = decoded.split(SEPARATOR);
			}
		}

		if (infos != null && infos.length == 2) {
			String clientLogin = infos[0];
			String clientToken = infos[1];

			User currentUser = null;
			// Retrieve user if login matches
			for (User candidate : preferences.getUsers()) {
				// The lookup ignores case, but the session is then searched under the stored name,
				// not the cookie's spelling.
				if (clientLogin.toLowerCase().equals(candidate.getName().toLowerCase())) {
					currentUser = candidate;
					break;
				}
			}
			if (currentUser != null) {
				NamedValue session = sessionDao.findSession(currentUser.getName(), clientToken);
				// Same 2592000000 ms limit as the admin sessions: a session saved at T is accepted
				// while now is below T + 2592000000.
				if (session != null && (session.getValue() + 2592000000L) > System.currentTimeMillis()) {
					user = currentUser;
				} else {
					log.info("Cookie token invalid or too old. Access Denied. {}",
							buildLogContext(currentUser.getName(), remoteAddr));
				}
			}
		}

		if (user != null) {
			// Handle logout
			boolean logout = Boolean.valueOf(baseRequest.getParameter("logout"));
			// Logout deletes every session of this user, not only the current one, and expires the
			// cookie with the same "/" path it was set with.
			if (logout && user.getName() != null) {
				// Update cookies
				sessionDao.deleteSessions(user.getName());
				Cookie cookie = new Cookie(sessionCookieName, null);
				cookie.setMaxAge(0);
				cookie.setPath("/");
				response.addCookie(cookie);
				log.info("User {} logged off", user.getName());
				user = null;
			}
		}

		return user;
	}

	private User authenticateLogin(HttpServletRequest baseRequest, HttpServletResponse response, String remoteAddr) {
		User user = null;

		try {
			// Check if user sent a correct hash in the request
			String logonTSStr = baseRequest.getParameter("servertime");
			String incomingLogin = baseRequest.getParameter("login");
			String incomingSign = baseRequest.getParameter("hash");

			// Unless all three parameters are present, nothing is logged and the result stays
			// null.
			if (logonTSStr != null && incomingLogin != null && incomingSign != null) {
				long logonTS = Long.parseLong(logonTSStr);

				// Check if timestamp is not too far from server time
				if (Math.abs(System.currentTimeMillis() - logonTS) < LOGIN_WINDOW_MS) {
					User currentUser = null;
					for (User candidate : preferences.getUsers()) {
						if (incomingLogin.toLowerCase().equals(candidate.getName().toLowerCase())) {
							currentUser = candidate;
							break;
						}
					}

					if (currentUser != null) {
						// Calculate challenge with user infos, using
						// server time
						String expectedHash = HmacSigner.sign(currentUser.getPasswordHash(), logonTSStr);
						if (MessageDigest.isEqual(expectedHash.getBytes(StandardCharsets.UTF_8),
								incomingSign.getBytes(StandardCharsets.UTF_8))) {
							// Generate a session token
							String token = String.valueOf(random.nextLong());

							sessionDao.saveSession(currentUser.getName(), token, System.currentTimeMillis());
							user = currentUser;

							log.info("User successfuly logged in. {}", buildLogContext(user.getName(), remoteAddr));

							// Set session cookie
							String cookieValue = TextUtils
									.base64UrlEncode((incomingLogin + SEPARATOR + token).getBytes("UTF-8"));
							Cookie cookie = new Cookie(sessionCookieName, cookieValue);
							cookie.setMaxAge(2592000);
							cookie.setPath("/");
							response.addCookie(cookie);
						} else {
							log.info("Password provided is wrong. Access denied. {}",
									buildLogContext(currentUser.getName(), remoteAddr));
						}
					} else {
						log.info("User unknown. Access denied. {}", buildLogContext(incomingLogin, remoteAddr));
					}
				} else {
					log.info("Logon attempt with expired timestamp. Access denied. {}",
							buildLogContext(incomingLogin, remoteAddr));
				}
			}

		} catch (Exception e) {
			// Any exception, including a non-numeric timestamp, leaves the user null so process
			// treats the request as unauthenticated.
			log.error("Cannot process user info sent by client.", e);
		}

		return user;
	}

	/**
	 * Null parts are skipped: ("a", "b") gives "[login:a][ip:b]" and (null, "b") gives "[ip:b]".
	 */
	private String buildLogContext(String login, String ip) {
		StringBuilder sb = new StringBuilder();

		if (login != null) {
			sb.append("[login:");
			sb.append(login);
			sb.append("]");
		}
		if (ip != null) {
			sb.append("[ip:");
			sb.append(ip);
			sb.append("]");
		}

		return sb.toString();
	}
}
