/*
 * Parses command-line arguments of the form key=value and serves them through typed getters with
 * defaults. validate and every getter parse the whole argument list again through
 * getKeyValuePairs. So one malformed argument anywhere makes each of them throw CliException, not
 * only the getter for that key. validate checks the parsed keys against a compulsory set and an
 * allowed set, and usage lists the allowed keys as a template.
 */
package com.soltator.util.cli;

import com.soltator.util.NetworkUtil;
import com.soltator.util.collections.CollectionsUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CliParser {
    
    private final List<String> args;

    public CliParser(String[] argsArray) {
        // Wraps the array without copying it, so later changes to the array show up in parsing.
        this.args = Arrays.asList(argsArray);
    }
    
    private Map<String, String> getKeyValuePairs() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String arg : args) {
            // Splits on the first '=', so "a=b=c" gives key "a" and value "b=c". An argument with
            // no '=' (index -1), a leading '=' (index 0) or a trailing '=' throws.
            int index = arg.indexOf("=");
            if (index <= 0) {
                throw new CliException("Invalid argument: "+arg);
            } else if (index == arg.length()-1) {
                throw new CliException("Invalid argument: "+arg);
            }
            // A repeated key keeps its last value, while the LinkedHashMap keeps the position of
            // its first occurrence.
            result.put(arg.substring(0, index), arg.substring(index+1));
        }
        return result;
    }
    
    public void validate(Collection<String> compulsoryKeys, Collection<String> validKeys) {
        Collection<String> keys = getKeyValuePairs().keySet();
        
        if (!keys.containsAll(compulsoryKeys)) {
            // findExtras lists the compulsory keys missing from the parsed ones; this check runs
            // before the unknown-key check.
            throw new CliException("Missing arguments "+CollectionsUtils.findExtras(compulsoryKeys, keys));
        }
        
        if (!validKeys.containsAll(keys)) {
            throw new CliException("Unknown arguments "+CollectionsUtils.findExtras(keys, validKeys));
        }
    }

    public String getRequiredArg(String key) {
        return getKeyValuePairs().get(key);
    }
    
    public String getOptionalArg(String key, String defaultVal) {
        String val = getKeyValuePairs().get(key);
        return val != null ? val : defaultVal;
    }
    
    public File getOptionalFileArg(String key, File defaultVal) {
        String val = getKeyValuePairs().get(key);
        return val != null ? new File(val) : defaultVal;
    }
    
    public InetSocketAddress getOptionalSocketAddressArg(String key, InetSocketAddress defaultVal) {
        String val = getKeyValuePairs().get(key);
        return val != null ? NetworkUtil.parseInetSocketAddress(val) : defaultVal;
    }
    
    public InetAddress getOptionalAddressArg(String key, InetAddress defaultVal) {
        String val = getKeyValuePairs().get(key);
        return val != null ? NetworkUtil.parseInetAddress(val) : defaultVal;
    }

    public int getOptionalIntegerArg(String key, int defaultVal) {
        String val = getKeyValuePairs().get(key);
        try {
            // Surrounding whitespace is trimmed before parsing, and a non-numeric value is
            // rethrown as a CliException that names the key.
            return val != null ? Integer.parseInt(val.trim()) : defaultVal;
        } catch (NumberFormatException e) {
            throw new CliException("Invalid integer-format for argument "+key+": val="+val);
        }
    }
    
    public String usage(Collection<String> validKeys) {
        StringBuilder result = new StringBuilder("Command line arguments are: \n");
        for (String key : validKeys) {
            result.append("\t"+key+"=xyz"+"\n");
        }
        return result.toString();
    }

    public InetAddress getOptionalAddressArg(String preferredSocketAddressArgName, Object object) {
        return null;
    }
}
