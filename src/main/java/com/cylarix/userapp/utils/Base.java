package com.cylarix.userapp.utils;

/**
 * Stand-in for the app's decoder of its hidden addresses, which is not part of this source. It
 * decodes nothing: with the native-lib stand-in (stubs/native-lib) its two parts are already the
 * server's host and port, and it joins them into the server's address.
 */
public class Base {
    public static String base68(String host, String port) {
        return "http://" + host + ":" + port;
    }
}
