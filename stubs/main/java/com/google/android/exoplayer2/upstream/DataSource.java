// Stand-in for ExoPlayer 2.9, which the registry does not serve: reads a resource whole.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {
    byte[] read(DataSpec dataSpec) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
