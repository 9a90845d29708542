// Stand-in for the host framework's description of the browser or device making the request.
package cn.cerc.mis.core;

import jakarta.servlet.http.HttpServletRequest;

public class AppClient {
    private final HttpServletRequest request;

    public AppClient(HttpServletRequest request) {
        this.request = request;
    }

    /** A phone asks for the narrow layout: its User-Agent names a mobile device, or device=phone. */
    public boolean isPhone() {
        if (request == null)
            return false;
        if ("phone".equals(request.getParameter("device")))
            return true;
        String agent = request.getHeader("User-Agent");
        return agent != null && (agent.contains("Mobile") || agent.contains("Android") || agent.contains("iPhone"));
    }
}
