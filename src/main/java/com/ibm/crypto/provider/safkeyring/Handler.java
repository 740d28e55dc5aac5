/*
 * Parses URLs for this keyring protocol and hands them to SafKeyringURLConnection: the text
 * between the second and third slash of the spec becomes the host, and everything from the third
 * slash on becomes the path.
 */
package com.ibm.crypto.provider.safkeyring;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    private static final String protocolName = "";

    @Override
    public void parseURL(URL u, String spec, int start, int limit) {
        int index = spec.indexOf('/');
        int seperator = spec.indexOf('/', (index + 1));
        int endSeperator = spec.indexOf('/', (seperator + 1));
        String host = spec.substring(seperator + 1, endSeperator);
        String path = spec.substring(endSeperator);
        String authority = null;
        if (host != null && host.length() != 0)
            authority = host + "" + 0;
        setURL(u, protocolName, host, 0, authority, null, path, null, null);
    }

    @Override
    public URLConnection openConnection(URL u) {
        return new SafKeyringURLConnection(u);
    }
}
