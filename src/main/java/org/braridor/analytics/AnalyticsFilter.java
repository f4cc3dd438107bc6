/*
 * Records one event for each request that reaches it and then passes the request on unchanged. The
 * event holds the time, the User-Agent header, the path inside the application, the context path,
 * the language and country of the request locale, and the client address. The locale comes from
 * Accept-Language, so "de-CH" gives language "de" and country "CH".
 */
package org.braridor.analytics;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.braridor.analytics.cdi.AnalyticsProducer;

/**
 * Stores one event per request; AnalyticsWebFilterProcessor maps it to /* in every web application.
 */
public class AnalyticsFilter implements Filter {

    public void init(FilterConfig filterConfig) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The cast assumes an HTTP request, which holds for a filter mapped in web-application
        // metadata.
        HttpServletRequest req = (HttpServletRequest) request;
        Locale locale = req.getLocale();
        // The page is the URI with the context path cut off, so "/shop/index.html" in "/shop" is
        // stored as "/index.html" and "/shop/" as "/". The event is stored before chain.doFilter,
        // so it is already in the store when the servlet runs, and CountServlet's counts include
        // the current request.
        new AnalyticsProducer().createAnalytics().store(new EventImpl(System.currentTimeMillis(),
                req.getHeader("User-Agent"), req.getRequestURI().substring(req.getContextPath().length()),
                req.getContextPath(), locale.getLanguage(), req.getRemoteAddr(), locale.getCountry()));
        chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
