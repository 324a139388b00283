package com.calmelix.external.sso;

import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * An interface implemented by external security services.
 */
public interface SSOSecurity {
    /**
     * Authenticate user with the request and target location
     *
     * @param request        ServletRequest
     * @param response       ServletResponse
     * @param targetlocation Request value
     * @return Authentication details
     */
    Map<String, Object> authenticate(ServletRequest request, ServletResponse response, String targetlocation);
}
