/*
 * Answers GET /count in the tests' cdi.war with two numbers separated by a space. Both count the
 * events of the servlet's own context path, once through the injected Analytics and once through a
 * JNDI lookup. The filter stores an event before the servlet runs, so both counts include the
 * current request. A failed lookup is rethrown as a ServletException.
 */
package org.braridor.analytics;

import java.io.IOException;

import javax.inject.Inject;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * In the tests' cdi.war: the number of events of its context path, through CDI and through JNDI.
 */
@WebServlet("/count")
public class CountServlet extends HttpServlet {
    @Inject
    private Analytics analytics;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        try {
            // The lookup runs on every request, so the JNDI binding is checked each time and not
            // just once.
            Analytics looked = (Analytics) new InitialContext().lookup("java:jboss/AnalyticsService");
            resp.getWriter().print(analytics.getEvents(req.getContextPath()).size() + " "
                    + looked.getEvents(req.getContextPath()).size());
        } catch (NamingException e) {
            throw new ServletException(e);
        }
    }
}
