/*
 * Implements the registry over a spreadsheet read and written through GoogleSpreadsheetUtils. It
 * keeps no machine state in memory, so every call reads all rows again. Both request methods go
 * through requestMachine, which scans the free rows in order and claims one with a conditional
 * update built by rowQuery. releaseMachine finds the row whose machine equals the given one and
 * clears its reservedby cell. The methods are synchronized, which orders calls on this instance
 * only; clashes with other writers show up as an update count of 0.
 */
package com.soltator.monterey.machineregistry.googledoc;

import com.soltator.monterey.machineregistry.InsufficientResourceException;
import com.soltator.monterey.machineregistry.MachineRegistry;
import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.googledoc.GoogleCredentials;
import com.soltator.util.googledoc.GoogleSpreadsheetUtils;
import com.google.gdata.util.VersionConflictException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A machine registry kept in one worksheet of a Google spreadsheet, one machine a row, in the
 * columns address, sshport (empty for the default), managementhome, networkhome (empty for the
 * defaults), public (TRUE for a machine reachable from outside) and reservedby (empty while free,
 * else the user holding it). Rows are handed out in sheet order.
 * <p>
 * A reservation reads the free rows and then writes the user into the first one, on condition that
 * it is still free; it is not atomic, but a row taken by someone else in between (which the
 * service reports as a version conflict, or which no longer matches) is skipped.
 */
public class MachineRegistryInGoogleSpreadsheet implements MachineRegistry {

    private static final Logger LOG = Loggers.getLogger(MachineRegistryInGoogleSpreadsheet.class);

    public static final String ADDRESS = "address";
    public static final String SSH_PORT = "sshport";
    public static final String MANAGEMENT_HOME = "managementhome";
    public static final String NETWORK_HOME = "networkhome";
    public static final String PUBLIC = "public";
    public static final String RESERVED_BY = "reservedby";

    /**
     * Both the columns read by readRows and the terms of rowQuery come from this list, so a claim
     * matches on every column, reservedby included.
     */
    private static final List<String> FIELDS = Arrays.asList(ADDRESS, SSH_PORT, MANAGEMENT_HOME, NETWORK_HOME, PUBLIC, RESERVED_BY);

    private final GoogleCredentials credentials;
    private final String spreadsheetName;
    private final String worksheetName;

    public MachineRegistryInGoogleSpreadsheet(GoogleCredentials credentials, String spreadsheetName, String worksheetName) {
        this.credentials = credentials;
        this.spreadsheetName = spreadsheetName;
        this.worksheetName = worksheetName;
    }

    @Override
    public MontereyMachine requestPublicMachine(String username) throws InsufficientResourceException {
        return requestMachine(username, true);
    }

    @Override
    public MontereyMachine requestAnyMachine(String username) throws InsufficientResourceException {
        return requestMachine(username, false);
    }

    private synchronized MontereyMachine requestMachine(String username, boolean publicOnly) {
        for (Map<String, String> row : readRows()) {
            // A row is skipped if anyone holds it or, for public requests, if its public cell does
            // not parse as true. Boolean.parseBoolean ignores case, so "TRUE" counts, while "yes"
            // or an empty cell does not.
            if (!isEmpty(row.get(RESERVED_BY)) || (publicOnly && !Boolean.parseBoolean(trim(row.get(PUBLIC))))) {
                continue;
            }
            // The query still demands reservedby = "", so if another writer claimed the row after
            // it was read, nothing matches and the count is 0.
            int count = update(rowQuery(row), Collections.singletonMap(RESERVED_BY, username));
            if (count > 0) {
                // Identical rows all match one query, so two copies of a free machine are reserved
                // together even though the machine is returned only once.
                if (count > 1) LOG.warning("Reserved "+count+" identical rows of "+this+" for one machine: username="+username+"; row="+row);
                MontereyMachine result = toMachine(row);
                LOG.info("Request-machine from "+this+": username="+username+"; public="+publicOnly+"; result="+result);
                return result;
            }
            LOG.info("Machine taken by someone else while reserving it in "+this+"; trying next: row="+row);
        }
        LOG.warning("Request-machine from "+this+": username="+username+"; public="+publicOnly+"; result=<none available>");
        throw new InsufficientResourceException("No available "+(publicOnly ? "public " : "")+"machines in "+this);
    }

    @Override
    public synchronized boolean releaseMachine(String username, MontereyMachine machine) {
        for (Map<String, String> row : readRows()) {
            // Each row is converted just to compare it, so a row with a non-numeric sshport throws
            // IllegalStateException and ends the whole release.
            if (!toMachine(row).equals(machine)) {
                continue;
            }
            if (isEmpty(row.get(RESERVED_BY))) {
                LOG.warning("Release-machine for unallocated machine (ignoring) in "+this+": username="+username+"; machine="+machine);
                return false;
            }
            // String.valueOf makes a null username compare as "null". A mismatch is only logged,
            // and the release goes ahead.
            if (!trim(row.get(RESERVED_BY)).equals(String.valueOf(username).trim())) {
                LOG.warning("Release-machine with unmatching username (releasing anyway) in "+this+": username="+username+"; current-username="+row.get(RESERVED_BY)+"; machine="+machine);
            }
            // The query includes the old reservedby value, so a changed row updates nothing.
            // Reading again then returns false if the row has since been freed, or otherwise tries
            // again against the new holder.
            if (update(rowQuery(row), Collections.singletonMap(RESERVED_BY, "")) == 0) {
                // the row changed since it was read: read it again
                return releaseMachine(username, machine);
            }
            LOG.info("Release-machine in "+this+": username="+username+"; machine="+machine);
            return true;
        }
        throw new IllegalArgumentException("Unknown machine "+machine+" in "+this);
    }

    private List<Map<String, String>> readRows() {
        try {
            return GoogleSpreadsheetUtils.query(credentials, spreadsheetName, worksheetName, null, FIELDS);
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime("Failed to read machines from "+this, e);
        }
    }

    /**
     * @return the number of rows changed; 0 also if the row changed since it was read
     */
    private int update(String query, Map<String, String> vals) {
        try {
            return GoogleSpreadsheetUtils.update(credentials, spreadsheetName, worksheetName, query, vals);
        } catch (VersionConflictException e) {
            LOG.info("Row of "+this+" changed while updating it: query="+query+"; "+e);
            return 0;
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime("Failed to update machines in "+this, e);
        }
    }

    /**
     * A structured query matching exactly the rows with all of this row's values.
     */
    private static String rowQuery(Map<String, String> row) {
        StringBuilder result = new StringBuilder();
        for (String field : FIELDS) {
            if (result.length() > 0) result.append(" and ");
            result.append(field).append(" = \"").append(trim(row.get(field)).replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
        }
        return result.toString();
    }

    private static MontereyMachine toMachine(Map<String, String> row) {
        // An empty or missing sshport becomes 0, the default, and empty home cells become null,
        // which is how the constructor and fromString mark defaults.
        String port = trim(row.get(SSH_PORT));
        try {
            return new MontereyMachine(trim(row.get(ADDRESS)), port.length() > 0 ? Integer.parseInt(port) : 0,
                    emptyToNull(row.get(MANAGEMENT_HOME)), emptyToNull(row.get(NETWORK_HOME)));
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Invalid "+SSH_PORT+" '"+port+"' in machine registry row "+row, e);
        }
    }

    /**
     * Maps a null cell to the empty string, so callers can trim and compare without null checks.
     */
    private static String trim(String val) {
        return (val == null) ? "" : val.trim();
    }

    private static boolean isEmpty(String val) {
        return trim(val).length() == 0;
    }

    private static String emptyToNull(String val) {
        return isEmpty(val) ? null : trim(val);
    }

    @Override
    public String toString() {
        return "spreadsheet "+spreadsheetName+":"+worksheetName;
    }
}
