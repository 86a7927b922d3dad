package com.peldaria.qummute.model;

/**
 * Where the Qummute web API lives. Both values are settings: the system properties
 * "qummute.server" (base URL, no trailing slash) and "qummute.appDomain" (the domain whose
 * branding the app shows) override the defaults, so runs and tests point the app at a server
 * of their choosing.
 */
public class Server {
    private static final String DEFAULT_SERVER = "http://localhost:8080";
    private static final String DEFAULT_APP_DOMAIN = "qummute";

    private static final Server sServer = new Server();

    public static Server get() {
        return sServer;
    }

    private Server() {
    }

    public String getServer() {
        return System.getProperty("qummute.server", DEFAULT_SERVER);
    }

    public String getAppDomain() {
        return System.getProperty("qummute.appDomain", DEFAULT_APP_DOMAIN);
    }
}
