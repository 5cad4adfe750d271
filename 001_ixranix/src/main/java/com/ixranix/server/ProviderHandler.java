/*
 * Base Jetty handler that routes each request to one of its providers by URL prefix and leaves the
 * call itself to subclasses. handle rejects CONNECT and picks the first provider whose normalized
 * virtual path starts the target. It adds a trailing slash when the target is a provider's root,
 * then calls dispatchToProvider. No match, or any exception, ends in a 500 response. setProviders
 * must be called before the first request.
 */
package com.ixranix.server;

import com.ixranix.util.StringUtils;
import com.ixranix.provider.BaseProvider;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProviderHandler extends AbstractHandler {

    public static final int DEFAULT_LIMIT = 30;
    private static final Logger LOG = LoggerFactory.getLogger(ProviderHandler.class.getName());

    private BaseProvider[] providers;

    /**
     * The array order is the match order used in handle.
     */
    public void setProviders(BaseProvider... providers) {
        this.providers = providers;
    }

    protected abstract void dispatchToProvider(BaseProvider provider, String relativeURI,
            Request request, HttpServletResponse response) throws Exception;

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        try {

            // Throwing here sends CONNECT down the same 500 path as any other failure.
            if (HttpMethod.CONNECT.asString().equalsIgnoreCase(baseRequest.getMethod())) {
                // Verb CONNECT is used to create proxy tunnels
                throw new Exception("Http method CONNECT ist not authorized");
            }

            // Identify the target provider
            BaseProvider provider = null;

            for (BaseProvider p : providers) {
                // The first match wins, so a provider whose path is a prefix of another's must
                // come later; with "/a" listed before "/ab", "/a" would also catch "/ab/x".
                if (target.startsWith(StringUtils.normalizePath(p.getProviderVirtualPath()))) {
                    provider = p;
                    break;
                }
            }

            // Are we on the provider root ? Then add a '/'
            String targetWithSlash = target + "/";
            // For example, a target "/opds" with provider path "/opds/" becomes "/opds/", so the
            // provider sees its root with the slash.
            if (provider != null && targetWithSlash.equals(provider.getProviderVirtualPath())) {
                target = targetWithSlash;
            }

            // Dispatch to provider implementation
            if (provider != null) {
                dispatchToProvider(provider, target, baseRequest, response);
            } else {
                // An unmatched URL is answered with 500, not 404.
                ResponseUtils.sendError(baseRequest, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Could not find matching provider (wrong URL)");
            }

        } catch (Exception e) {
            LOG.error("Request processing failed for URI: " + baseRequest.getOriginalURI()
                    + " (method:" + request.getMethod() + ")", e);
            // The error body carries the exception's class name and message.
            ResponseUtils.sendError(baseRequest, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "\tInternal server error\n" +
                            "\tClass: " + e.getClass().getName() + "\n" +
                            "\tMessage: " + e.getMessage());
        } finally {
            // Logs when neither the provider nor the error path marked the request handled.
            if (!baseRequest.isHandled()) {
                LOG.error("Request not handled (should never happen, this is a bug !): " + target);
            }
        }

    }

}
