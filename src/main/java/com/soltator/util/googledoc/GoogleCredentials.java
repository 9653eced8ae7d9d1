/*
 * Holds a user name and password, as public final fields, for signing in to the spreadsheet
 * service.
 */
package com.soltator.util.googledoc;

/**
 * The user name and password for signing in to a Google spreadsheet service.
 */
public class GoogleCredentials {

    public final String username;
    public final String password;

    public GoogleCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
