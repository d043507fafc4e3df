package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.internalapi.HelpUrls;
import com.atlassian.fisheye.plugin.web.helpers.VelocityHelper;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.sal.api.net.RequestFactory;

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
 * atlassian-plugin.xml, and serves the servlet with Jetty on 127.0.0.1.
 */
public class StandInHost {
    private final RepositoryAdminService repositoryAdminService = new RepositoryAdminService();
    private final List<Object> beans = new ArrayList<>();
    private final Server server;

    public StandInHost(int port, String jdbcUrl, String... repositories) throws Exception {
        for (String repository : repositories) {
            String[] names = repository.split(":", 2);
            repositoryAdminService.add(new RepositoryData(names[0], names[names.length - 1]));
        }
        ActiveObjects ao = new ActiveObjects(jdbcUrl);
        beans.addAll(Arrays.asList(ao, new EventPublisher(), new RequestFactory<>(), new VelocityHelper(), new HelpUrls(), repositoryAdminService));
        ServletContextHandler context = new ServletContextHandler();
        NodeList modules = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement().getChildNodes();
        for (int i = 0; i < modules.getLength(); i++) {
            if (!(modules.item(i) instanceof Element module)) {
                continue;
            }
            String text = module.getTextContent().trim();
            switch (module.getTagName()) {
                case "ao" -> {
                    for (String entity : text.split("\\s+")) {
                        ao.migrate(Class.forName(entity));
                    }
                }
                case "component" -> {
                    Object component = create(module);
                    if (component instanceof InitializingBean bean) {
                        bean.afterPropertiesSet();
                    }
                    beans.add(component);
                }
                case "servlet" -> context.addServlet(new ServletHolder((Servlet) create(module)), "/plugins/servlet" + text);
            }
        }
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
    }

    /** Creates the module's class, its constructor given the services and components by type. */
    private Object create(Element module) throws Exception {
        Constructor<?> constructor = Class.forName(module.getAttribute("class")).getConstructors()[0];
        Object[] parameters = new Object[constructor.getParameterCount()];
        for (int i = 0; i < parameters.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            parameters[i] = beans.stream().filter(type::isInstance).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Nothing to give as " + type.getName()));
        }
        return constructor.newInstance(parameters);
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

    /** Arguments: the repositories, NAME[:Display name]. Settings: -Dport, -Ddb (H2). */
    public static void main(String[] args) throws Exception {
        StandInHost host = new StandInHost(Integer.getInteger("port", 8990), System.getProperty("db", "jdbc:h2:./target/webhooks"), args);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        System.out.println("Serving http://127.0.0.1:" + host.getPort() + "/plugins/servlet/webhooks/list");
        host.server.join();
    }
}
