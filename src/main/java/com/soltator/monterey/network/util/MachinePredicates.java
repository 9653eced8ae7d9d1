/*
 * Provides ready-made predicates over NodeRecord for filtering node records: by membership in a
 * set of addresses, by equality of the node type with a given value, by spare status, and by
 * wildcard glob on the node name or on the id of its Monterey location. Each predicate holds only
 * the value it was built with and reads the record again on every test call, so one instance can
 * be reused across many records.
 */
package com.soltator.monterey.network.util;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.predicate.Predicate;
import com.soltator.util.text.WildcardGlobHelper;

import java.util.Collection;
import java.util.HashSet;

public class MachinePredicates {
    
    private MachinePredicates() {}
    
    public static class AddressIn implements Predicate<NodeRecord> {
        private final Collection<NodeId> addresses;

        /**
         * Collects each record's address into a HashSet, so duplicate addresses collapse into one
         * entry and each later test is a hash lookup.
         */
        public static AddressIn fromRecords(Collection<NodeRecord> records) {
            Collection<NodeId> addresses = new HashSet<NodeId>();
            for (NodeRecord record : records) {
                addresses.add(record.getAddress());
            }
            return new AddressIn(addresses);
        }
        
        /**
         * The collection is stored as given, so later changes to it change what test accepts.
         */
        public AddressIn(Collection<NodeId> addresses) {
            this.addresses = addresses;
        }

        @Override
        public boolean test(NodeRecord subject) {
            return addresses.contains(subject.getAddress());
        }
    }
    
    public static class StatusIs implements Predicate<NodeRecord> {
        private final Object status;

        public StatusIs(Object status) {
            this.status = status;
        }

        @Override
        public boolean test(NodeRecord subject) {
            // Calls equals on the stored value, so status must not be null; a record whose node
            // type differs simply fails to match.
            return status.equals(subject.getNodeType());
        }
    }
    
    public static class IsSpare implements Predicate<NodeRecord> {

        @Override
        public boolean test(NodeRecord subject) {
            return Dmn1NodeTypes.isSpare(subject);
        }
    }

    public static class NameMatches implements Predicate<NodeRecord> {
        private final String pattern;

        public NameMatches(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public boolean test(NodeRecord subject) {
            // The checked pattern error is rethrown as unchecked, so a malformed pattern only
            // fails when test is first called, not when the predicate is built.
            try {
                return WildcardGlobHelper.isGlobMatched(pattern, subject.getName());
            } catch (WildcardGlobHelper.InvalidPatternException ipe) {
                // Writing throw in front of the helper call lets the method end here without a
                // return statement.
                throw ExceptionUtils.throwRuntime(ipe);
            }
        }
    }

    public static class LocationMatches implements Predicate<NodeRecord> {
        private final String pattern;
        
        public LocationMatches(String pattern) {
            this.pattern = pattern;
        }
        
        @Override
        public boolean test(NodeRecord subject) {
            try {
                // Matches against the location's id string, not the node name, so the same pattern
                // can select every node at one location.
                return WildcardGlobHelper.isGlobMatched(pattern, subject.getMontereyLocation().getId());
            } catch (WildcardGlobHelper.InvalidPatternException ipe) {
                throw ExceptionUtils.throwRuntime(ipe);
            }
        }
    }
}
