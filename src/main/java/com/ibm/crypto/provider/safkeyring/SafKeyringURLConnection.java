/*
 * Exposes a keyring URL as RACF streams: the URL host and its path without the leading slash are
 * passed to a new RACFInputStream or RACFOutputStream on each get call. connect does nothing, so
 * nothing is opened before a stream is requested.
 */
package com.ibm.crypto.provider.safkeyring;

import com.ibm.crypto.provider.RACFInputStream;
import com.ibm.crypto.provider.RACFOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class SafKeyringURLConnection extends URLConnection {
    String host = null;
    String path = null;
    private static final String[] messages = {"", ""};

    public SafKeyringURLConnection(URL url) {
        super(url);
        host = url.getHost();
        // An empty file part makes substring(1) throw, so the URL must carry at least the leading
        // slash.
        path = url.getFile().substring(1); // strip off the leading '/'
    }

    @Override
    public void connect() throws IOException {
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Both stream getters run the same checks, with messages[0] for a missing host and
        // messages[1] for a missing path.
        if (host == null) {
            throw new IOException(messages[0]);
        }

        if (path == null) {
            throw new IOException(messages[1]);
        }
        return new RACFInputStream(host, path, null);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (host == null) {
            throw new IOException(messages[0]);
        }

        if (path == null) {
            throw new IOException(messages[1]);
        }
        return new RACFOutputStream(host, path, null);
    }

}
