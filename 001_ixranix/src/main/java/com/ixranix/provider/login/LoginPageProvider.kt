/*
 * Serves the login form through the LOGIN template without requiring authentication. The model map
 * pairs the form's element ids with an inline script and three hidden inputs. The script looks
 * these elements up by id, so the id strings in the map, the script and the hidden inputs must
 * stay in step.
 */
package com.ixranix.provider.login

import com.ixranix.util.PasswordHash
import com.ixranix.pref.User
import com.ixranix.pref.UserPreferences
import com.ixranix.provider.BaseProvider
import com.ixranix.provider.template.PageTemplate
import com.ixranix.provider.template.ThemeProvider
import jakarta.servlet.http.HttpServletResponse
import org.eclipse.jetty.server.Request

class LoginPageProvider(
    preferences: UserPreferences,
    private val templateRenderer: ThemeProvider
) : BaseProvider(null, preferences) {

    /**
     * Returning false lets this page be served when there is no authenticated user.
     */
    override fun isSecured(): Boolean = false

    override fun processRequest(uri: String, request: Request, response: HttpServletResponse, authenticatedUser: User?) {
        val map = mapOf(
            "rootPath" to rootPath,
            "loginScripts" to buildLoginScripts(),
            "hiddenInputs" to buildHiddenInputs(),
            "formId" to "loginform",
            "loginFieldName" to "login",
            "passwordFieldId" to "passwordfield",
            "onLoginClick" to "submitform();"
        )

        serveHtml(request, response, templateRenderer.renderPage(PageTemplate.LOGIN, map))
    }

    // The password is hashed client-side with the server salt, then with the server time, before submitting
    private fun buildLoginScripts() = """
        <script type="text/javascript" src="$rootPath/scripts/sha256-min.js"></script>
        <script type="text/javascript">
        function submitform() {
            document.getElementById('hash').value = hex_hmac_sha256(hex_hmac_sha256(document.getElementById('passwordfield').value,document.getElementById('serversalt').value), document.getElementById('servertime').value);
            document.getElementById('passwordfield').value = '';
            document.forms['loginform'].submit();
        }
        </script>
    """.trimIndent()

    /**
     * The salt and the time are read fresh on every render. The time is posted with the hash,
     * while the salt input has no name attribute, so the form does not submit it.
     */
    private fun buildHiddenInputs() = """
        <input type="hidden" id="serversalt" value="${PasswordHash.getServerSalt()}"/>
        <input type="hidden" id="servertime" name="servertime" value="${System.currentTimeMillis()}"/>
        <input type="hidden" id="hash" name="hash"/>
    """.trimIndent()
}
