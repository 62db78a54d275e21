// Stand-in for ExoPlayer 2.9, which the registry does not serve: told of each finished transfer.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
    void onTransferEnd(long bytes, long elapsedMs);
}
