/*
 * Renders the login form, reachable without authentication, so the browser never posts the plain
 * password. An inline submitform script, backed by a SHA-256 library loaded first, computes an
 * HMAC from the password and the server salt field, then an HMAC of that hex result with the
 * server time field. It stores the result in the hidden hash field, clears the password box and
 * submits the form to the root URL. Only login, servertime and hash carry a name attribute, so
 * these three are the form's only posted fields.
 */
package com.ixranix.provider.login;

import com.ixranix.pref.User;
import com.ixranix.pref.UserPreferences;
import com.ixranix.util.HmacSigner;
import com.ixranix.web.WebHandler;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jetty.server.Request;

public class LoginProvider extends WebHandler {
	public static final String CSS_FILE = "homepage.css";

	public LoginProvider(UserPreferences preferences) {
		super(preferences, null);
	}

	@Override
	public String getServletPath() {
		return null;
	}

	@Override
	public boolean isAuthenticationRequired() {
		// Must stay false: this page is where credentials are entered, so requiring authentication
		// here would leave no way to sign in.
		return false;
	}

	@Override
	public void handle(String requestUri, Request request, HttpServletResponse response, User user) throws Exception {
		StringBuilder sb = new StringBuilder();
		XMLStreamWriter xsw = createXmlWriter(sb);

		writeHtmlHeader(xsw, CSS_FILE);
		
		// Provides hex_hmac_sha256, which submitform calls; it is loaded before the inline script
		// that uses it.
		xsw.writeStartElement("script");
		xsw.writeAttribute("type", "text/javascript");
		xsw.writeAttribute("src", getRootUrl() + "scripts/sha256-min.js");
		xsw.writeEndElement();

		xsw.writeStartElement("script");
		xsw.writeAttribute("type", "text/javascript");
		// Two chained HMACs: the first combines the password with serversalt, the second combines
		// that hex digest with servertime. Clearing the password field before submit() keeps the
		// typed text out of the request.
		xsw.writeCharacters("function submitform(){" +
				"document.getElementById('hash').value = hex_hmac_sha256(hex_hmac_sha256(document.getElementById('passwordfield').value,document.getElementById('serversalt').value), document.getElementById('servertime').value);" +
				"document.getElementById('passwordfield').value = '';" +
				"document.forms['loginform'].submit();" +
		"}");
		xsw.writeEndElement();

		xsw.writeStartElement("div");
		xsw.writeAttribute("id", "banner");
		xsw.writeEndElement();
		
		xsw.writeStartElement("form");
		xsw.writeAttribute("id", "loginform");
		xsw.writeAttribute("method", "POST");
		xsw.writeAttribute("action", this.getRootUrl());
		xsw.writeCharacters("Please identify yourself");
		xsw.writeStartElement("br");
		xsw.writeEndElement();
		xsw.writeStartElement("br");
		xsw.writeEndElement();
		xsw.writeStartElement("input");
		xsw.writeAttribute("type", "hidden");
		xsw.writeAttribute("id", "serversalt");
		// Has an id but no name, so the salt is read by the script but not posted back.
		xsw.writeAttribute("value", HmacSigner.getSalt());
		xsw.writeEndElement();
		xsw.writeStartElement("input");
		xsw.writeAttribute("type", "hidden");
		xsw.writeAttribute("id", "servertime");
		xsw.writeAttribute("name", "servertime");
		// Both an HMAC input and a named field, so the server receives the same millisecond value
		// the browser hashed.
		xsw.writeAttribute("value", String.valueOf(System.currentTimeMillis()));
		xsw.writeEndElement();
		xsw.writeCharacters("Username ");
		xsw.writeStartElement("input");
		xsw.writeAttribute("type", "text");
		xsw.writeAttribute("id", "loginfield");
		xsw.writeAttribute("name", "login");
		xsw.writeAttribute("onfocus", "if(this.value == 'username') { this.value = ''; }");
		xsw.writeAttribute("value", "");
		xsw.writeEndElement();
		xsw.writeStartElement("br");
		xsw.writeEndElement();
		xsw.writeCharacters("Password ");
		// No name attribute: the password is never sent as a parameter, only through the hash
		// computed from it.
		xsw.writeStartElement("input");
		xsw.writeAttribute("type", "password");
		xsw.writeAttribute("id", "passwordfield");
		xsw.writeAttribute("onfocus", "if(this.value == 'password') { this.value = ''; }");
		xsw.writeAttribute("value", "");
		xsw.writeEndElement();
		xsw.writeStartElement("input");
		xsw.writeAttribute("type", "hidden");
		xsw.writeAttribute("id", "hash");
		xsw.writeAttribute("name", "hash");
		xsw.writeEndElement();
		xsw.writeStartElement("br");
		xsw.writeEndElement();
		xsw.writeStartElement("br");
		xsw.writeEndElement();
		xsw.writeStartElement("input");
		xsw.writeAttribute("type", "submit");
		xsw.writeAttribute("id", "loginbutton");
		// Clicking runs submitform, which fills the hash and submits the form itself.
		xsw.writeAttribute("onclick", "submitform();");
		xsw.writeAttribute("value", "log in");
		xsw.writeEndElement();
		xsw.writeEndElement();

		writeHtmlFooter(xsw);
		xsw.close();

		sendMessage(request, response, sb.toString());
	}

}
