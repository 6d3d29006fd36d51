package com.galdeza.theater.base;

public class ApiConfig {
    // One server for every path; tests point it at a local server with -Dtheater.server.
    public static final String BASE_URL = System.getProperty("theater.server", "http://127.0.0.1:8090");
    /**
     * All three aliases equal BASE_URL, so setting the system property moves every host together.
     */
    public static final String API_HOST = BASE_URL;
    public static final String H5_URL = BASE_URL;
    public static final String PAY_HOST = BASE_URL;
}
