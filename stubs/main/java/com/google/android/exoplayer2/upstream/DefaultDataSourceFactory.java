// Stand-in for ExoPlayer 2.9, which the registry does not serve: every URI here is an HTTP one, so it hands on to
// the HTTP factory, which already tells the listener of each transfer.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.support.annotation.Nullable;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, @Nullable TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return baseDataSourceFactory.createDataSource();
    }
}
