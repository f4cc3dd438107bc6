/*
 * Runs the server from stubs/start.sh end to end and checks the recorded events, the report on
 * port 8090, the store's access through CDI and JNDI, and the management model. startServer starts
 * the server once for the whole class and deploys shop.war and cdi.war, and stopServer kills it.
 * The server and its store are shared across tests, so the tests compare counts before and after
 * their own requests instead of expecting absolute numbers. The tests run in name order, which
 * puts the subsystem removal last.
 */
package org.braridor.analytics;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the server of stubs/start.sh with shop.war (a web.xml) and cdi.war (CountServlet, beans.xml).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnalyticsServerTest {
    private static final String HOME = "target/jboss-as-7.1.1.Final/standalone/";
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Leftover archives from an earlier run are removed, because the Files.move in deploy
        // fails if the target already exists.
        new File(HOME + "deployments/shop.war").delete();
        new File(HOME + "deployments/cdi.war").delete();
        // All server output goes to target/server.log, which waitFor polls for startup and
        // deployment messages.
        server = new ProcessBuilder("bash", "stubs/start.sh").redirectErrorStream(true)
                .redirectOutput(new File("target/server.log")).start();
        // waitFor returns as soon as a line with this prefix appears. The next check then requires
        // the full code to be in the log at that point, and the whole log is shown if it fails.
        String log = waitFor("target/server.log", "JBAS01587");
        assertTrue(log, log.contains("JBAS015874"));
        // shop.war has a web.xml with no filters and a static page. cdi.war has no web.xml and
        // takes CountServlet from the compiled test classes.
        deploy("shop.war", "WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\"/>",
                "index.html", "hello");
        deploy("cdi.war", "WEB-INF/beans.xml", "<beans/>", "WEB-INF/classes/org/braridor/analytics/CountServlet.class",
                null);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /**
     * entries holds pairs of archive path and text content. A null content means the entry is
     * copied from target/test-classes.
     */
    private static void deploy(String name, String... entries) throws Exception {
        File war = new File("target/" + name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war));
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry(entries[i]));
            // substring(16) cuts "WEB-INF/classes/", which is 16 characters. So
            // "WEB-INF/classes/org/braridor/analytics/CountServlet.class" is read from
            // "org/braridor/analytics/CountServlet.class".
            zip.write(entries[i + 1] != null ? entries[i + 1].getBytes("UTF-8")
                    : Files.readAllBytes(Paths.get("target/test-classes", entries[i].substring(16))));
        }
        zip.close();
        // The archive is written outside the deployments folder and moved in only when it is
        // complete, so the deployment scanner never sees a partly written file.
        Files.move(war.toPath(), Paths.get(HOME + "deployments", name));
        waitFor("target/server.log", "Deployed \"" + name + "\"");
    }

    private static String waitFor(String file, String text) throws Exception {
        // 600 attempts 500 ms apart give up after about 300 seconds. The sleep runs only after a
        // failed check. With an empty text the first read already matches, so the method simply
        // reads the file.
        for (int i = 0; i < 600; i++, Thread.sleep(500)) {
            String content = new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
            if (content.contains(text)) {
                return content;
            }
        }
        throw new AssertionError("no " + text + " in " + file);
    }

    private static String get(String url, String userAgent, String language) throws Exception {
        // url starts with the port, as in "8080/shop/index.html".
        URLConnection connection = new URL("http://localhost:" + url).openConnection();
        // These two headers end up as the event's user agent and its language and country.
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Accept-Language", language);
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }

    private static List<String> report(String path) throws Exception {
        String body = get("8090" + path, "test", "en");
        // An empty body must be handled apart, because "".split("\n") gives one empty string, not
        // an empty list.
        return body.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(body.split("\n"));
    }

    private static String cli(String command) throws Exception {
        return new String(new ProcessBuilder("bash", "stubs/start.sh", "cli", "--command=" + command)
                .redirectErrorStream(true).start().getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void recordsEveryRequestOfEachApplication() throws Exception {
        // Counts taken before the requests make the test independent of events left by the other
        // tests.
        int shop = report("/shop").size(), cdi = report("/cdi").size();
        assertEquals("hello", get("8080/shop/index.html", "Agent/1", "de-CH"));
        get("8080/cdi/count", "Agent/2", "fr-FR");
        List<String> shopEvents = report("/shop"), cdiEvents = report("/cdi");
        assertEquals(shop + 1, shopEvents.size());
        assertEquals(cdi + 1, cdiEvents.size());
        // Events are reported oldest first, so the new event sits at the old size as its index.
        // The two leading numbers are the id and the time, de-CH gives "de" and "CH", and the
        // context path has been cut from the page.
        assertTrue(shopEvents.get(shop).matches("\\d+\t\\d+\tAgent/1\t/index.html\t/shop\tde\t127.0.0.1\tCH"));
        assertTrue(cdiEvents.get(cdi).matches("\\d+\t\\d+\tAgent/2\t/count\t/cdi\tfr\t127.0.0.1\tFR"));
    }

    @Test
    public void reportsTheEventsOfAllOrOneApplicationOldestFirst() throws Exception {
        // The three requests run one after another, so their events take the last three places of
        // the full report in this order.
        for (String page : new String[] { "/shop/index.html", "/cdi/count", "/shop/" }) {
            get("8080" + page, "Agent/3", "it");
        }
        List<String> all = report("/"), shop = report("/shop");
        assertTrue(all.get(all.size() - 3).contains("\t/index.html\t/shop\t"));
        assertTrue(all.get(all.size() - 2).contains("\t/count\t/cdi\t"));
        // "/shop/" is stored with page "/", because the filter removes only the context path.
        assertTrue(all.get(all.size() - 1).contains("\t/\t/shop\t"));
        for (String line : shop) {
            assertTrue(line.contains("\t/shop\t"));
        }
        assertTrue(shop.get(shop.size() - 1).contains("\t/\t/shop\t"));
        // A path that is no application's context path yields no body, and report turns that into
        // an empty list.
        assertEquals(Collections.emptyList(), report("/nothing"));
    }

    @Test
    public void servesAnalyticsThroughCdiAndJndi() throws Exception {
        String[] first = get("8080/cdi/count", "Agent/4", "en").split(" ");
        String[] second = get("8080/cdi/count", "Agent/4", "en").split(" ");
        // Both numbers come from the same store, one through CDI and one through JNDI, so they
        // must agree.
        assertEquals(first[0], first[1]);
        assertEquals(second[0], second[1]);
        // The second request adds exactly one /cdi event before its servlet counts, so its count
        // is one higher.
        assertEquals(Integer.parseInt(first[0]) + 1, Integer.parseInt(second[0]));
    }

    /** Runs last, as the remove takes the subsystem's services down. */
    @Test
    public void writesTheSubsystemBackAfterRemoveAndAdd() throws Exception {
        String description = cli("/subsystem=org.braridor.analytics:read-resource-description(operations=true)");
        // Every text in the bundle must appear as a description in the CLI output; the bundle is
        // loaded from the test class path.
        ResourceBundle texts = ResourceBundle.getBundle("org.braridor.analytics.extension.LocalDescriptions");
        for (String key : texts.keySet()) {
            assertTrue(description, description.contains("\"description\" => \"" + texts.getString(key) + "\""));
        }
        String config = HOME + "configuration/standalone.xml";
        assertTrue(cli("/subsystem=org.braridor.analytics:remove").contains("success"));
        // waitFor with an empty text reads the configuration at once, so the file must already be
        // rewritten when the CLI call returns.
        assertFalse(waitFor(config, "").contains("urn:braridor:analytics"));
        assertTrue(cli("/subsystem=org.braridor.analytics:add").contains("success"));
        // After add, the subsystem comes back as an empty element of namespace version 1.0.
        assertTrue(waitFor(config, "").contains("<subsystem xmlns=\"urn:braridor:analytics:1.0\"/>"));
    }
}
