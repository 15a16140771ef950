// Stand-in for the host's URL service: the site runs on localhost at the "web.port" setting.
package kd.bos.url;

import kd.bos.standin.Settings;

public final class UrlService {
    private UrlService() {
    }

    /** The site's address with its context path, e.g. "http://localhost:8000/ierp". */
    public static String getDomainContextUrl() {
        return "http://localhost:" + Settings.get("web.port") + "/ierp";
    }
}
