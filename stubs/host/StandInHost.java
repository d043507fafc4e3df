package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.internalapi.HelpUrls;
import com.atlassian.fisheye.event.*;
import com.atlassian.fisheye.plugin.web.helpers.VelocityHelper;
import com.atlassian.fisheye.spi.data.*;
import com.atlassian.fisheye.spi.services.*;
import com.atlassian.sal.api.net.RequestFactory;

import java.io.*;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.*;

import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.*;
import org.springframework.beans.factory.*;
import org.w3c.dom.*;

/**
 * Stand-in for the host: makes the stand-in services, the tables, components and servlet of
 * atlassian-plugin.xml, serves the servlet with Jetty on 127.0.0.1 and runs typed commands.
 */
public class StandInHost {
    private final RepositoryService repositoryService = new RepositoryService();
    private final RevisionDataService revisionDataService = new RevisionDataService();
    private final EventPublisher eventPublisher = new EventPublisher();
    private final List<Object> beans = new ArrayList<>();
    private final Server server;

    public StandInHost(int port, String jdbcUrl, String... repositories) throws Exception {
        for (String repository : repositories) {
            String[] names = repository.split(":", 2);
            repositoryService.add(new RepositoryDataFE(names[0], names[names.length - 1], true, RepositoryDataFE.RepositoryState.RUNNING, true));
        }
        ActiveObjects ao = new ActiveObjects(jdbcUrl);
        beans.addAll(List.of(ao, eventPublisher, new RequestFactory<>(), new VelocityHelper(), new HelpUrls(), repositoryService, revisionDataService));
        ServletContextHandler context = new ServletContextHandler();
        NodeList modules = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement().getChildNodes();
        for (int i = 0; i < modules.getLength(); i++) {
            if (modules.item(i) instanceof Element module) {
                String text = module.getTextContent().trim();
                switch (module.getTagName()) {
                    case "ao" -> ao.migrate(Class.forName(text));
                    case "component" -> beans.add(create(module));
                    case "servlet" -> context.addServlet(new ServletHolder((Servlet) create(module)), "/plugins/servlet" + text);
                }
            }
        }
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
    }

    /** Creates the module's class with the services and components its constructor takes. */
    private Object create(Element module) throws Exception {
        // Uses the first constructor that getConstructors gives and, for each parameter, the first
        // bean made earlier that fits its type. So a component can take only the services and
        // components listed before it, whereas Spring's wiring in the real host does not depend on
        // that order.
        Constructor<?> constructor = Class.forName(module.getAttribute("class")).getConstructors()[0];
        Object created = constructor.newInstance(Arrays.stream(constructor.getParameterTypes())
                .map(type -> beans.stream().filter(type::isInstance).findFirst().orElseThrow()).toArray());
        if (created instanceof InitializingBean bean) {
            bean.afterPropertiesSet();
        }
        return created;
    }

    /** Runs a typed command, "commit REPO CSID AUTHOR COMMENT" or "delete REPO", and tells what came of it. */
    public String command(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 5);
        if (!(words.length == 2 && words[0].equals("delete") || words.length == 5 && words[0].equals("commit"))) {
            return "Commands: commit REPO CSID AUTHOR COMMENT, delete REPO";
        } else if (repositoryService.getRepositoryData(words[1]) == null) {
            return "No repository called " + words[1];
        } else if (words[0].equals("delete")) {
            repositoryService.remove(words[1]);
            eventPublisher.publish(new RepositoryDeletedEvent(words[1]));
        } else {
            revisionDataService.add(words[1], ChangesetDataFE.newBuilder().setCsid(words[2]).setDisplayId(words[2]).setAuthor(words[3])
                    .setComment(words[4]).setDate(new Date()).setBranches(Set.of()).setParents(Set.of()));
            eventPublisher.publish(new CommitEvent(words[1], words[2]));
        }
        return "Done";
    }

    public int getPort() {
        return server.getURI().getPort();
    }

    public void stop() throws Exception {
        server.stop();
        for (Object bean : beans) {
            if (bean instanceof DisposableBean disposable) {
                disposable.destroy();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StandInHost host = new StandInHost(Integer.getInteger("port", 8990), System.getProperty("db", "jdbc:h2:./target/webhooks"), args);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Serving http://127.0.0.1:" + host.getPort() + "/plugins/servlet/webhooks/list");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println(host.command(line));
        }
        host.server.join();
    }
}
