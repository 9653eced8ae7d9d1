/*
 * Holds an application's name, bundle list, client gateway factory name, default segment service
 * factory name and per-segment overrides, and turns them into one escaped text form and back.
 * Instances come from the Builder, from the public constructors or from parsing that text. Each
 * path copies the bundles into a new ArrayList and the overrides into a LinkedHashMap, which keeps
 * override order. getConstructionString writes
 * name,[bundles],gateway,service,[segment=service,...] and the String constructor splits that same
 * layout back into fields. getSegmentServiceFactoryName picks a segment's override when one exists
 * and the default otherwise.
 */
package com.soltator.monterey.network.deployment;

import com.soltator.util.javalang.StringConstructible;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Specifies how the application in its entirety should run
 */
public final class MontereyApplicationDescriptor implements Serializable, StringConstructible {

    private static final long serialVersionUID = -14258864396099808L;

    /**
     * Mutable staging area for a descriptor; nothing is validated here, and a name that is never
     * set stays null, which later makes getConstructionString and equals throw
     * NullPointerException.
     */
    public static class Builder {
        private String applicationName;
        private Collection<String> bundles = new ArrayList<String>();
        private String clientGateway;
        private String segmentService;
        private Map<String, String> overriddenSegmentServices = new HashMap<String, String>();
        
        public Builder() {
        }
        /**
         * Copies the contents of the bundle list and override map into the builder's own
         * collections, so later setter calls on this builder do not touch the source descriptor.
         */
        public Builder(MontereyApplicationDescriptor copy) {
            applicationName = copy.applicationName;
            bundles.addAll(copy.bundles);
            clientGateway = copy.clientGateway;
            segmentService = copy.segmentService;
            overriddenSegmentServices.putAll(copy.overriddenSegmentServices);
        }
        public Builder name(String newVal) {
            applicationName = newVal;
            return this;
        }
        public Builder clientGateway(String newVal) {
            clientGateway = newVal;
            return this;
        }
        public Builder segmentService(String newVal) {
            segmentService = newVal;
            return this;
        }
        /**
         * Stores the given collection by reference; build copies it, so changes to it after build
         * do not reach the descriptor.
         */
        public Builder bundles(Collection<String> newVal) {
            bundles = newVal;
            return this;
        }
        public Builder overriddenSegmentServices(Map<String,String> newVal) {
            overriddenSegmentServices = newVal;
            return this;
        }
        public MontereyApplicationDescriptor build() {
            return new MontereyApplicationDescriptor(this);
        }
    }
    
    private static final char PARTS_SEPARATOR_CHAR = ',';
    private static final String PARTS_SEPARATOR = "" + PARTS_SEPARATOR_CHAR;
    private static final String EQUALS_SEPARATOR = "=";

    private final String applicationName;
    private final List<String> bundles;
    private final String segmentService;
    private final String clientGateway;
    private final Map<String, String> overriddenSegmentServices;
    
    /**
     * Copying here keeps the descriptor independent of the builder's collections, which stay
     * mutable and may be reused for further builds.
     */
    private MontereyApplicationDescriptor(Builder builder) {
        applicationName = builder.applicationName;
        bundles = new ArrayList<String>(builder.bundles);
        clientGateway = builder.clientGateway;
        segmentService = builder.segmentService;
        overriddenSegmentServices = new LinkedHashMap<String, String>(builder.overriddenSegmentServices);
    }

    /**
     * Convenience constructors fill the missing parts with an empty name, an empty bundle list and
     * no overrides before delegating to the five-argument constructor.
     */
    public MontereyApplicationDescriptor(String clientGateway, String defaultSegmentService) {
        this("", Collections.<String>emptyList(), clientGateway, defaultSegmentService, Collections.<String,String>emptyMap());
    }

    public MontereyApplicationDescriptor(Collection<String> bundles, String clientGateway, String defaultSegmentService) {
        this("", bundles, clientGateway, defaultSegmentService, Collections.<String,String>emptyMap());
    }

    public MontereyApplicationDescriptor(Collection<String> bundles, String clientGateway, String segmentService, Map<String, String> overriddenSegmentServices) {
        this("", bundles, clientGateway, segmentService, overriddenSegmentServices);
    }
    
    public MontereyApplicationDescriptor(String applicationName, String clientGateway, String defaultSegmentService) {
        this(applicationName, Collections.<String>emptyList(), clientGateway, defaultSegmentService, Collections.<String,String>emptyMap());
    }

    public MontereyApplicationDescriptor(String applicationName, Collection<String> bundles, String clientGateway, String defaultSegmentService) {
        this(applicationName, bundles, clientGateway, defaultSegmentService, Collections.<String,String>emptyMap());
    }

    /**
     * Main constructor; like the builder path it copies bundles and overrides, so callers may keep
     * changing their own collections afterwards.
     */
    public MontereyApplicationDescriptor(String applicationName, Collection<String> bundles, String clientGateway, String segmentService, Map<String, String> overriddenSegmentServices) {
        this.applicationName = applicationName;
        this.bundles = new ArrayList<String>(bundles);
        this.clientGateway = clientGateway;
        this.segmentService = segmentService;
        this.overriddenSegmentServices = new LinkedHashMap<String, String>(overriddenSegmentServices);
    }
    
    /**
     * Parses the text from getConstructionString, for example "app,[b1,b2],gw,ss,[seg=x]" gives
     * name app, bundles b1 and b2, gateway gw, default service ss and one override seg to x.
     */
    public MontereyApplicationDescriptor(String serializedForm) {
        // The pattern requires a bracketed bundle list after the first comma, two more
        // comma-separated fields and a bracketed override list at the end whose entries contain
        // '='; anything else is rejected before any index arithmetic runs.
        if (!serializedForm.matches(".*"+PARTS_SEPARATOR+"\\[(.+("+PARTS_SEPARATOR+".+)*)?\\]"+PARTS_SEPARATOR+".*"+PARTS_SEPARATOR+".*"+PARTS_SEPARATOR+"\\[(.+"+EQUALS_SEPARATOR+".+(,.*"+EQUALS_SEPARATOR+".*)*)?\\]")) {
            throw new IllegalArgumentException("Invalid serialized form="+serializedForm);
        }
        
        // Escaping removes raw commas from every field, so the first comma ends the name; in the
        // example it sits at index 3.
        int firstSeparator = serializedForm.indexOf(PARTS_SEPARATOR);
        // Looks for "]," to find the end of the bundle list, then adds one to land on the comma
        // itself: in the example "]," starts at 10, so the separator is 11.
        int secondSeparator = serializedForm.indexOf("],", firstSeparator+1) + 1;
        // The gateway and service fields follow, each ended by the next comma; in the example
        // these sit at 14 and 17, giving "gw" and "ss".
        int thirdSeparator = serializedForm.indexOf(PARTS_SEPARATOR, secondSeparator+1);
        int fourthSeparator = serializedForm.indexOf(PARTS_SEPARATOR, thirdSeparator+1);
        
        // Each substring starts just past its separator; the second and fifth parts still carry
        // their brackets, which are stripped below.
        String firstPart = serializedForm.substring(0, firstSeparator);
        String secondPart = serializedForm.substring(firstSeparator+PARTS_SEPARATOR.length(), secondSeparator);
        String thirdPart = serializedForm.substring(secondSeparator+PARTS_SEPARATOR.length(), thirdSeparator);
        String fourthPart = serializedForm.substring(thirdSeparator+PARTS_SEPARATOR.length(), fourthSeparator);
        String fifthPart = serializedForm.substring(fourthSeparator+PARTS_SEPARATOR.length());
        applicationName = unescapeChars(firstPart);
        
        secondPart = secondPart.substring(1, secondPart.length()-1);
        bundles = new ArrayList<String>();
        // An empty "[]" leaves the bundle list empty rather than adding one empty entry.
        if (secondPart.length() > 0) {
            String[] listEntries = secondPart.split(PARTS_SEPARATOR);
            for (String entry : listEntries) {
                bundles.add(unescapeChars(entry));
            }
        }
        clientGateway = unescapeChars(thirdPart);
        segmentService = unescapeChars(fourthPart);
        
        overriddenSegmentServices = new LinkedHashMap<String, String>();
        // Strips the surrounding brackets, so "[seg=x]" becomes "seg=x" before splitting on
        // commas.
        fifthPart = fifthPart.substring(1, fifthPart.length()-1);
        if (fifthPart.length() > 0) {
            String[] mapEntries = fifthPart.split(PARTS_SEPARATOR);
            for (String entry : mapEntries) {
                // Raw '=' only appears between key and value because escaping turns other ones
                // into a marker; an entry such as a=b=c or a= does not split into two pieces and
                // is rejected.
                String[] entryParts = entry.split(EQUALS_SEPARATOR);
                if (entryParts.length != 2) {
                    throw new IllegalArgumentException("segment override '"+entry+"' is not valid");
                }
                overriddenSegmentServices.put(unescapeChars(entryParts[0]), unescapeChars(entryParts[1]));
            }
        }
    }
    
    /**
     * Each field is escaped before joining so that commas, '=' and '$' inside values cannot be
     * mistaken for separators when the String constructor reads the text back.
     */
    @Override
    public String getConstructionString() {
        StringBuilder result = new StringBuilder();
        // The name is always followed by a comma; a null name, gateway or segment service makes
        // escapeChars throw NullPointerException.
        result.append(escapeChars(applicationName)+PARTS_SEPARATOR);
        result.append("[");
        for (String entry : bundles) {
            result.append(escapeChars(entry)+PARTS_SEPARATOR);
        }
        // Removes only the comma after the last bundle; with no bundles the text ends with "[", so
        // the comma after the name is left alone.
        if (result.toString().endsWith(PARTS_SEPARATOR)) {
            result.delete(result.length()-PARTS_SEPARATOR.length(), result.length());
        }
        result.append("]");
        result.append(PARTS_SEPARATOR);
        result.append(escapeChars(clientGateway)+PARTS_SEPARATOR+escapeChars(segmentService));
        // Opening the override list with ",[" has the same effect for the second trim: an empty
        // map yields "[]" and the comma after the service is kept, e.g. "a,[],g,s,[]".
        result.append(",[");
        for (Map.Entry<String,String> entry : overriddenSegmentServices.entrySet()) {
            String segment = escapeChars(entry.getKey());
            String segService = escapeChars(entry.getValue());
            result.append(segment+EQUALS_SEPARATOR+segService+PARTS_SEPARATOR);
        }
        if (result.toString().endsWith(PARTS_SEPARATOR)) {
            result.delete(result.length()-PARTS_SEPARATOR.length(), result.length());
        }
        result.append("]");
        return result.toString();
    }
    
    /**
     * '$' is escaped first so the '$' of the markers added for commas and '=' is not escaped
     * again; "a,b" becomes "a${SEP}b".
     */
    private static String escapeChars(String orig) {
        return orig.replaceAll("\\$", "\\${DOLLAR}").replaceAll(PARTS_SEPARATOR, "\\${SEP}").replaceAll(EQUALS_SEPARATOR, "\\${EQ}");
    }
    
    /**
     * The dollar marker is undone last, so a literal "${SEP}" in the original, stored as
     * "${DOLLAR}{SEP}", is not read as a comma and comes back unchanged.
     */
    private static String unescapeChars(String escapedOrig) {
        return escapedOrig.replaceAll("\\$\\{SEP}", PARTS_SEPARATOR).replaceAll("\\$\\{EQ}", EQUALS_SEPARATOR).replaceAll("\\$\\{DOLLAR}", "\\$");
    }
    
    public String getApplicationName() {
        return applicationName;
    }
    
    /**
     * Returns the override for the segment when the map has that key, even if its value is null,
     * and otherwise the default segment service.
     */
    public String getSegmentServiceFactoryName(String segment) {
        if (overriddenSegmentServices.containsKey(segment)) {
            return overriddenSegmentServices.get(segment);
        } else {
            return segmentService;
        }
    }
    
    public String getClientGatewayFactoryName() {
        return clientGateway;
    }

    /**
     * Compares all five fields; bundle order matters because bundles are a list, while override
     * comparison follows Map equality and ignores order. Null fields in this object cause
     * NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MontereyApplicationDescriptor)) {
            return false;
        }
        MontereyApplicationDescriptor m = (MontereyApplicationDescriptor) obj;
        if (!applicationName.equals(m.applicationName)) { return false; }
        if (!bundles.equals(m.bundles)) { return false; }
        if (!segmentService.equals(m.segmentService)) { return false; }
        if (!clientGateway.equals(m.clientGateway)) { return false; }
        if (!overriddenSegmentServices.equals(m.overriddenSegmentServices)) { return false; }
       
        return true;
    }
    
    /**
     * Uses only the gateway and segment service, both of which equals compares, so equal
     * descriptors get equal hash codes.
     */
    @Override
    public int hashCode() {
        return clientGateway.hashCode() ^ segmentService.hashCode();
    }
    
    /**
     * Returns the descriptor's own list instance.
     */
    public Collection<String> getBundles() {
        return bundles;
    }
    
    @Override
    public String toString() {
        return new StringBuilder()
                .append("Application Descriptor(")
                .append("name=").append(applicationName).append(", ")
                .append("bundles=").append(bundles).append(", ")
                .append("clientGateway=").append(clientGateway).append(", ")
                .append("segmentService=").append(segmentService)
                .append(overriddenSegmentServices.isEmpty() ? "" : ", overridenSegmentServices="+overriddenSegmentServices)
                .append(")")
                .toString();
    }
    
    public String toPrettyString() {
        StringBuilder result = new StringBuilder(new StringBuilder()
                .append("Application:\n")
                .append("\tname=").append(applicationName).append("\n")
                .append("\t").append("bundles=").append(bundles).append("\n")
                .append("\t").append("client-gateway=").append(clientGateway).append("\n")
                .append("\t").append("segment-service=").append(segmentService)
                .toString());
        if (!overriddenSegmentServices.isEmpty()) {
            result.append("\n\toveridden-segment-services:");
            for (Map.Entry<String,String> entry: overriddenSegmentServices.entrySet()) {
                result.append("\n\t\tsegment="+entry.getKey()+", segment-service="+entry.getValue());
            }
        }
        return result.toString();
    }
}
