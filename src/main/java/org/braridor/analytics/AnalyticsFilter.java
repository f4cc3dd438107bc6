package org.braridor.analytics;

import java.io.IOException;
import java.util.Locale;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Stores one event per request; AnalyticsWebFilterProcessor maps it to /* in every web application.
 */
public class AnalyticsFilter implements Filter {

    public void init(FilterConfig filterConfig) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        Locale locale = req.getLocale();
        try {
            Analytics analytics = (Analytics) new InitialContext().lookup("java:jboss/AnalyticsService");
            analytics.store(new EventImpl(System.currentTimeMillis(), req.getHeader("User-Agent"),
                    req.getRequestURI().substring(req.getContextPath().length()), req.getContextPath(),
                    locale.getLanguage(), req.getRemoteAddr(), locale.getCountry()));
        } catch (NamingException e) {
            throw new ServletException(e);
        }
        chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
