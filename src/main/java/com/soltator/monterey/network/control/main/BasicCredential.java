/*
 * Holds a management web user's name and password as an immutable, serializable value that the web
 * server reads through ServerCredentials.
 */
package com.soltator.monterey.network.control.main;

import com.soltator.util.web.server.ServerCredentials;

import java.io.Serializable;

/**
 * A web user of the management node: a user name and its password. Equality and hash use both
 * fields.
 */
public class BasicCredential implements ServerCredentials, Serializable {

    private static final long serialVersionUID = -6218040713517625123L;

    private final String name;
    private final String password;

    public BasicCredential(String name, String password) {
        // Both fields must be non-null so that equals and hashCode can use them without null
        // checks. The error message shows the name but only masks the password.
        if (name == null || password == null) {
            throw new NullPointerException("Must not be null: name="+name+"; password="+(password != null ? "*****" : null));
        }
        this.name = name;
        this.password = password;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object other) {
        // The instanceof test returns false for null and lets a subclass compare equal when both
        // fields match.
        if (!(other instanceof BasicCredential)) return false;
        BasicCredential o = (BasicCredential) other;
        return name.equals(o.name) && password.equals(o.password);
    }

    @Override
    public int hashCode() {
        // Combines the two field hashes with multiplier 31, so equal credentials always hash
        // alike.
        return name.hashCode() * 31 + password.hashCode();
    }

    @Override
    public String toString() {
        // The password is masked.
        return "name="+name+"; password=*****";
    }
}
