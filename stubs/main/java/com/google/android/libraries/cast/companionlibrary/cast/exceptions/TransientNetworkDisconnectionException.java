// Stand-in for the cast companion library, which the registry does not serve: the cast session's connection is suspended.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
