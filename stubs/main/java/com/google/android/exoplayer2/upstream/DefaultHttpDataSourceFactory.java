// Stand-in for ExoPlayer 2.9, which the registry does not serve: reads over HTTP with the user agent, and tells
// the listener of each transfer. A response code of 400 or more is an error.
package com.google.android.exoplayer2.upstream;

import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    private final String userAgent;
    @Nullable private final TransferListener listener;

    public DefaultHttpDataSourceFactory(String userAgent, @Nullable TransferListener listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public DataSource createDataSource() {
        return dataSpec -> {
            long start = System.nanoTime();
            HttpURLConnection connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            try {
                connection.setRequestProperty("User-Agent", userAgent);
                int responseCode = connection.getResponseCode();
                if (responseCode >= 400) {
                    throw new IOException("Response code: " + responseCode + " for " + dataSpec.uri);
                }
                byte[] data;
                try (InputStream in = connection.getInputStream()) {
                    data = in.readAllBytes();
                }
                if (listener != null) {
                    listener.onTransferEnd(data.length, (System.nanoTime() - start) / 1_000_000);
                }
                return data;
            } finally {
                connection.disconnect();
            }
        };
    }
}
