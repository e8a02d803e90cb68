/*
 * Fetches a URL's body as UTF-8 text through one shared instance; getURLData uses only its url
 * argument, always disconnects, and returns null on failure.
 */
package com.adventnet.fa.server.download;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class DownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public String getURLData(final String url, final Properties props, final String value, final boolean flag1, final boolean flag2) {
        try {
            final HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            finally {
                conn.disconnect();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
