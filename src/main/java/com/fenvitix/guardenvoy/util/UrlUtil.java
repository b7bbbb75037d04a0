package com.fenvitix.guardenvoy.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class UrlUtil {

    /**
     * 添加token至url<br>
     *
     * @param originUrl originUrl<br>
     * @param token     token<br>
     * @return resultUrl<br>
     */
    public static String addTokenToUrl(String originUrl, String token) {
        // Stays the empty string when parsing fails, so callers get "" instead of an exception.
        String resultUrl = "";
        try {
            URI originUri = new URI(originUrl);
            String query = originUri.getRawQuery();
            String newQuery;
            if (query == null) {
                newQuery = "token=" + token;
            } else {
                newQuery = query + "&token=" + token;
            }
            // Rebuilt from the raw parts, so an escaped "&" or "=" in a value keeps its meaning.
            String fragment = originUri.getRawFragment() == null ? "" : "#" + originUri.getRawFragment();
            URI updateUri = new URI(originUri.getScheme() + "://" + originUri.getRawAuthority() + originUri.getRawPath() + "?" + newQuery + fragment);
            resultUrl = updateUri.toString();
        } catch (URISyntaxException e) {
        }
        return resultUrl;
    }

    public static boolean isHostEqualTo(String urlString, String another) {
        boolean isEqual = false;
        try {
            URL baseUrl = new URL(urlString);
            String baseUrlHost = baseUrl.getHost().replaceFirst("^www\\.", "");
            // another is treated as a bare host, not parsed as a URL.
            String anotherHost = another.replaceFirst("^www\\.", "");
            if (baseUrlHost.equalsIgnoreCase(anotherHost)) {
                isEqual = true;
            }
        } catch (MalformedURLException e) {
        }
        return isEqual;
    }

}
