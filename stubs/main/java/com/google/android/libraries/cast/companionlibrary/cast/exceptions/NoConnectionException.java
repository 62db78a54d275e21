// Stand-in for the cast companion library, which the registry does not serve: no cast session is connected.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {
}
