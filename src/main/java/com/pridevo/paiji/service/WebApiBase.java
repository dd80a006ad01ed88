/*
 * The one setting that moves the public web APIs (apihz weather and address, Open-Meteo) off their
 * real hosts: when the system property paiji.webapi holds a base address such as
 * http://127.0.0.1:8089, rebase swaps each request URL's scheme and host for it and keeps the path
 * and query. Unset (the default, and always on a phone) the real hosts are used.
 */
package com.pridevo.paiji.service;

final class WebApiBase {
    static final String PROP = "paiji.webapi";

    private WebApiBase() {}

    static String rebase(String url) {
        String base = System.getProperty(PROP, "");
        return base.isEmpty() ? url : base + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }
}
