/*
 * Static helpers for building LocationConstraint values. They offer constants for any location and
 * no location, Groovy-expression constraints that match one location id ignoring case, and
 * all/any/none combinators. The checkConstraint method tries a constraint out so that errors show
 * up before the constraint is used.
 */
package com.soltator.monterey.network.control.deployment;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.constraints.CombinedLocationConstraint;
import com.soltator.monterey.location.constraints.GroovyLocationConstraint;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.util.text.StringEscapeHelper;

public class LocationConstraintFactory {

    public static final LocationConstraint ANYWHERE = LocationConstraint.ANY_LOCATION;
    public static final LocationConstraint NOWHERE = LocationConstraint.NO_LOCATION;
    
    public static LocationConstraint newGroovyConstraint(String code) {
        return new GroovyLocationConstraint(code);
    }
        
    /**
     * Groovy constraints run their own check. Any other constraint is exercised by calling accepts
     * on a location built with an empty id, and any exception it throws propagates to the caller.
     */
    public static void checkConstraint(LocationConstraint constraint) {
        if (constraint instanceof GroovyLocationConstraint) {
            ((GroovyLocationConstraint)constraint).checkConstraint();
        } else {
            constraint.accepts(new MontereyLocationBuilder("").build());
        }
    }
    
    public static LocationConstraint inLocation(MontereyActiveLocation location) {
        // The id is Java-escaped and placed inside single quotes, so id us-east gives the Groovy
        // expression equalsIgnoreCase('us-east').
        return newGroovyConstraint("equalsIgnoreCase('"+StringEscapeHelper.escapeJavaString(location.getLocation().getId())+"')");
    }
    
    public static LocationConstraint inLocation(MontereyLocation location) {
        return newGroovyConstraint("equalsIgnoreCase('"+StringEscapeHelper.escapeJavaString(location.getId())+"')");
    }
    
    public static LocationConstraint inLocation(CloudProviderAccountAndLocationId accountAndLocationId) {
        // An account with no location id yields ANYWHERE, so every location of that account is
        // accepted.
        if (accountAndLocationId.getLocationId() == null) {
            return ANYWHERE;
        } else {
            return newGroovyConstraint("equalsIgnoreCase('"+StringEscapeHelper.escapeJavaString(accountAndLocationId.getLocationId())+"')");
        }
    }
    
    /**
     * The all, any and none helpers map to ALL_OF, ANY_OF and NONE_OF of
     * CombinedLocationConstraint, passing the array through as given.
     */
    public static CombinedLocationConstraint all(LocationConstraint... constraints) {
        return CombinedLocationConstraint.ALL_OF(constraints);
    }
    
    public static CombinedLocationConstraint any(LocationConstraint... constraints) {
        return CombinedLocationConstraint.ANY_OF(constraints);
    }
    public static CombinedLocationConstraint none(LocationConstraint... constraints) {
        return CombinedLocationConstraint.NONE_OF(constraints);
    }
}
