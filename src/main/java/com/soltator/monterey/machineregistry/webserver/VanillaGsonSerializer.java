/*
 * Builds one Gson with HTML escaping turned off and hands that same instance to every caller of
 * getGson.
 */
package com.soltator.monterey.machineregistry.webserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The registry's JSON: plain Gson, with no adapters and no class loading context, for machines,
 * dumps, booleans and strings. Characters such as '=' are written as they are, not as HTML-safe
 * escapes. Map keys (the machines in a dump's used pool) are written with their toString, i.e. as
 * machines-file rows.
 */
public class VanillaGsonSerializer {

    private final Gson gson;

    public VanillaGsonSerializer() {
        // Gson instances are thread-safe, so this single instance can be shared by all callers.
        gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    public Gson getGson() {
        return gson;
    }
}
