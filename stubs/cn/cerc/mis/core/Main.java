// Stand-in for the host framework's start: builds the Spring context, starts the embedded servlet
// container on localhost and serves /forms/<Form>[.<method>] and /services/<Service>.<method>.
package cn.cerc.mis.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Session;
import cn.cerc.mis.security.Webform;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class Main {
    private static final Logger log = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = start(Integer.parseInt(ServerConfig.getProperty("app.port", "8080")));
        tomcat.getServer().await();
    }

    /** Builds the Spring context and starts the servlet container on 127.0.0.1 at that port. */
    public static Tomcat start(int port) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.sytenix",
                "site.diteng", "cn.cerc");
        Application.setContext(context);

        Tomcat tomcat = new Tomcat();
        File baseDir = Files.createTempDirectory("tomcat").toFile();
        baseDir.deleteOnExit();
        tomcat.setBaseDir(baseDir.getAbsolutePath());
        tomcat.setHostname("localhost");
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context root = tomcat.addContext("", baseDir.getAbsolutePath());
        Tomcat.addServlet(root, "host", new HostServlet());
        root.addServletMappingDecoded("/", "host");
        tomcat.start();
        log.info("listening on http://127.0.0.1:{}/", port);
        return tomcat;
    }

    public static class HostServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            request.setCharacterEncoding("UTF-8");
            response.setCharacterEncoding("UTF-8");
            String path = request.getRequestURI().substring(request.getContextPath().length());
            if (path.isEmpty() || "/".equals(path))
                response.sendRedirect("/forms/TFrmStockCW");
            else if (path.startsWith("/forms/") && path.indexOf('/', "/forms/".length()) > 0)
                sendFile(path.substring("/forms/".length()), response);
            else if (path.startsWith("/forms/"))
                runForm(path.substring("/forms/".length()), org.apache.commons.fileupload2.jakarta.servlet6
                        .JakartaServletFileUpload.isMultipartContent(request) ? new MultipartRequest(request) : request,
                        response);
            else if (path.startsWith("/services/") && "POST".equals(request.getMethod()))
                runService(path.substring("/services/".length()), request, response);
            else
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }

        private void runForm(String name, HttpServletRequest request, HttpServletResponse response)
                throws IOException {
            int dot = name.indexOf('.');
            String formId = dot > 0 ? name.substring(0, dot) : name;
            String funcId = dot > 0 ? name.substring(dot + 1) : "execute";
            Object bean = Application.getBean(formId);
            if (!(bean instanceof AbstractForm form) || bean.getClass().getAnnotation(Webform.class) == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "no form " + formId);
                return;
            }
            try (Session session = new Session()) {
                form.setRequest(request);
                form.setResponse(response);
                form.setSession(session);
                session.setProperty("request", request);
                session.setProperty("response", response);
                String text = form._call(funcId);
                if (text != null && !response.isCommitted()) {
                    response.setContentType("text/html;charset=UTF-8");
                    response.getWriter().print(text);
                }
            } catch (NoSuchMethodException e) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "no method " + name);
            } catch (Exception e) {
                // a refusal of the program's rules (a DataException) is shown as a message page;
                // anything else is a server error
                boolean refusal = e instanceof DataException;
                if (refusal)
                    log.info("{} refused: {}", name, e.getMessage());
                else
                    log.error("{} failed", name, e);
                if (response.isCommitted())
                    return;
                response.reset();
                response.setCharacterEncoding("UTF-8");
                response.setStatus(refusal ? HttpServletResponse.SC_OK : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.setContentType("text/html;charset=UTF-8");
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                response.getWriter().printf("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>%s</title>"
                        + "</head><body><div class=\"message\">%s</div></body></html>", refusal ? "提示" : "Error",
                        escape(message));
            }
        }

        /** A page's script, style sheet or image, from the classpath folder static/ (a webjar's files under webjars/). */
        private void sendFile(String name, HttpServletResponse response) throws IOException {
            try (var in = name.contains("..") ? null : Main.class.getResourceAsStream(
                    (name.startsWith("webjars/") ? "/META-INF/resources/" : "/static/") + name)) {
                if (in == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                response.setContentType(name.endsWith(".js") ? "text/javascript;charset=UTF-8"
                        : name.endsWith(".css") ? "text/css;charset=UTF-8"
                        : name.endsWith(".svg") ? "image/svg+xml" : "application/octet-stream");
                in.transferTo(response.getOutputStream());
            }
        }

        private void runService(String name, HttpServletRequest request, HttpServletResponse response)
                throws IOException {
            String body = new String(request.getInputStream().readAllBytes(), "UTF-8");
            DataSet dataOut;
            try (Session session = new Session()) {
                DataSet dataIn = new DataSet().setJson(body);
                Handle handle = new Handle(session);
                // a page that will export the rows asks (?exportKey) for the key of the call's input
                String exportKey = request.getParameter("exportKey") == null ? null
                        : cn.cerc.mis.client.ServiceSign.saveExportKey(handle, dataIn);
                dataOut = LocalService.call(handle, name, dataIn);
                if (exportKey != null)
                    dataOut.head().setValue("exportKey", exportKey);
            } catch (RuntimeException e) {
                dataOut = new DataSet().setError().setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            }
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().print(dataOut.json());
        }

        private static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
