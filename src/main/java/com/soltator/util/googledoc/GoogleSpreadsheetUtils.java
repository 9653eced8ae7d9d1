/*
 * Wraps the spreadsheet service's list feed so callers can read, append, delete and update
 * worksheet rows by spreadsheet title and worksheet title. Each public operation signs in anew
 * through newService, finds the worksheet through getWorksheet, and then works on that worksheet's
 * list feed. Reads, deletes and updates select rows with the service's structured query string.
 * Writes and updates pass every column key through toValidXml and turn every value into trimmed
 * text. If the SERVICE_URL_PROPERTY system property is set, both sign-in and the spreadsheet
 * listing go to that service instead of the hosted one.
 */
package com.soltator.util.googledoc;

import com.soltator.util.Loggers;
import com.google.gdata.client.spreadsheet.ListQuery;
import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.ListFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class GoogleSpreadsheetUtils {

    private static final Logger LOG = Loggers.getLogger(GoogleSpreadsheetUtils.class);

    /**
     * Spreadsheet listing for the signed-in user, used only when SERVICE_URL_PROPERTY is unset.
     */
    private static final String METAFEED_URL = "https://spreadsheets.google.com/feeds/spreadsheets/private/full";

    /**
     * System property naming another spreadsheet service, as protocol://host:port, to sign in to
     * and read instead of the hosted one; e.g. http://127.0.0.1:8089 for a local stand-in.
     */
    public static final String SERVICE_URL_PROPERTY = "com.soltator.util.googledoc.serviceUrl";
    
    /**
     * Returns one map per row that matches the query, in feed order, keyed by the requested field
     * names. Fields are looked up as given, without toValidXml, so callers must pass column keys
     * already in list-feed form.
     */
    public static List<Map<String,String>> query(GoogleCredentials credentials, String spreadsheetName, String worksheetName, String query, List<String> fields) throws AuthenticationException, MalformedURLException, IOException, ServiceException, UnknownHostException {
        LOG.info("Querying google spreadsheet "+spreadsheetName+":"+worksheetName+"; query='"+query+"'; fieldToRetrieve="+fields);
        SpreadsheetService service = newService(credentials);

        WorksheetEntry worksheet = getWorksheet(service, spreadsheetName, worksheetName);
        if (worksheet == null) {
            throw new IllegalArgumentException("Worksheet not found: "+spreadsheetName+", "+worksheetName);
        }
        
        ListQuery gquery = new ListQuery(worksheet.getListFeedUrl());
        gquery.setSpreadsheetQuery(query);

        // One request fetches every matching row; the query string is applied by the service, not
        // here.
        ListFeed queryFeed = service.query(gquery, ListFeed.class);

        List<Map<String,String>> result = new ArrayList<Map<String,String>>();
        for (ListEntry entry : queryFeed.getEntries()) {
            Map<String, String> rowData = new HashMap<String,String>();
            for (String field : fields) {
                rowData.put(field, entry.getCustomElements().getValue(field));
            }
            result.add(rowData);
        }

        LOG.info("Read from google spreadsheet "+spreadsheetName+":"+worksheet.getTitle().getPlainText());
        return result;
    }

    /**
     * Appends one row built from vals. For example, key " Unit price " with value 12.50 becomes
     * column "Unit-price" holding "12.5". A null value becomes the text "null", because it is
     * joined onto an empty string.
     */
    public static void write(GoogleCredentials credentials, String spreadsheetName, String worksheetName, Map<String, ? extends Object> vals) throws AuthenticationException, MalformedURLException, IOException, ServiceException, UnknownHostException {
        LOG.info("Inserting into google spreadsheet "+spreadsheetName+":"+worksheetName);
        SpreadsheetService service = newService(credentials);

        WorksheetEntry worksheet = getWorksheet(service, spreadsheetName, worksheetName);

        ListEntry newEntry = new ListEntry();
        for (Map.Entry<String, ? extends Object> entry : vals.entrySet()) {
            String key = toValidXml(entry.getKey().trim());
            String value = (""+entry.getValue()).trim();
            // setValueLocal only changes the in-memory entry; nothing is sent until the insert
            // below.
            newEntry.getCustomElements().setValueLocal(key, value);
        }

        // Send the new row to the API for insertion.
        service.insert(worksheet.getListFeedUrl(), newEntry);

        LOG.info("Inserted into google spreadsheet "+spreadsheetName+":"+worksheet.getTitle().getPlainText());
    }

    /**
     * Removes every row the query matches and returns how many were removed. Each row is a
     * separate request, so a failure part-way leaves earlier rows already deleted.
     */
    public static int delete(GoogleCredentials credentials, String spreadsheetName, String worksheetName, String query) throws AuthenticationException, MalformedURLException, IOException, ServiceException, UnknownHostException {
        LOG.info("Deleting from google spreadsheet "+spreadsheetName+":"+worksheetName+"; query="+query);
        SpreadsheetService service = newService(credentials);

        WorksheetEntry worksheet = getWorksheet(service, spreadsheetName, worksheetName);

        ListQuery gquery = new ListQuery(worksheet.getListFeedUrl());
        gquery.setSpreadsheetQuery(query);

        ListFeed queryFeed = service.query(gquery, ListFeed.class);

        int removeCount = 0;
        for (ListEntry existingEntry : queryFeed.getEntries()) {
            // Delete from the worksheet.
            existingEntry.delete();
            removeCount++;
        }

        LOG.info("Deleted "+removeCount+" rows of google spreadsheet "+spreadsheetName+":"+worksheet.getTitle().getPlainText());
        return removeCount;
    }
    
    /**
     * Applies all of vals to each matching row and returns the row count. Columns not named in
     * vals keep their current values, and keys and values are converted the same way as in write.
     */
    public static int update(GoogleCredentials credentials, String spreadsheetName, String worksheetName, String query, Map<String, ? extends Object> vals) throws AuthenticationException, MalformedURLException, IOException, ServiceException, UnknownHostException {
        LOG.info("Updating google spreadsheet "+spreadsheetName+":"+worksheetName);
        SpreadsheetService service = newService(credentials);

        WorksheetEntry worksheet = getWorksheet(service, spreadsheetName, worksheetName);
        if (worksheet == null) {
            throw new IllegalArgumentException("Worksheet not found: "+spreadsheetName+", "+worksheetName);
        }

        ListQuery gquery = new ListQuery(worksheet.getListFeedUrl());
        gquery.setSpreadsheetQuery(query);

        ListFeed queryFeed = service.query(gquery, ListFeed.class);

        int updateCount = 0;
        
        for (ListEntry existingEntry : queryFeed.getEntries()) {
            for (Map.Entry<String, ? extends Object> entry : vals.entrySet()) {
                String key = toValidXml(entry.getKey().trim());
                String value = (""+entry.getValue()).trim();
                existingEntry.getCustomElements().setValueLocal(key, value);
            }

            // Saves this row's changes before the next row is edited; each row costs one request.
            existingEntry.update();
            updateCount++;
        }

        LOG.info("Updated "+updateCount+" rows of google spreadsheet "+spreadsheetName+":"+worksheet.getTitle().getPlainText());
        return updateCount;
    }
    
    /**
     * Turns a caller's column name into the form used for list-feed keys by replacing each space
     * and each dot with a hyphen, e.g. "v1.2 total" becomes "v1-2-total". Other characters pass
     * through unchanged.
     */
    public static String toValidXml(String str) {
        // TODO Too aggressive; what chars are allowed?
        return str.replace(' ', '-').replace('.', '-');
    }
    
    /**
     * Builds a service object under a fixed application name and signs in with the given username
     * and password, which may throw AuthenticationException. When the property is set, only its
     * protocol and authority (host and port) are used; any path in it is ignored.
     */
    public static SpreadsheetService newService(GoogleCredentials credentials) throws AuthenticationException {
        String serviceUrl = System.getProperty(SERVICE_URL_PROPERTY);
        URL serviceUrlParts = toUrl(serviceUrl);
        SpreadsheetService service = (serviceUrl == null) ? new SpreadsheetService("amazon account management")
                : new SpreadsheetService("amazon account management", serviceUrlParts.getProtocol(), serviceUrlParts.getAuthority());
        service.setUserCredentials(credentials.username, credentials.password);
        return service;
    }
    
    /**
     * Returns null when the property is unset, so newService can call it unconditionally. A
     * malformed value becomes an IllegalArgumentException naming the property.
     */
    private static URL toUrl(String url) {
        try {
            return (url == null) ? null : new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid "+SERVICE_URL_PROPERTY+": "+url, e);
        }
    }

    /**
     * Lists the signed-in user's spreadsheets and takes the first whose title exactly equals
     * spreadsheetName (the match is case-sensitive), then returns the first worksheet whose title
     * equals worksheetName. If either is missing it throws IllegalArgumentException, so it never
     * returns null.
     */
    public static WorksheetEntry getWorksheet(SpreadsheetService service, String spreadsheetName, String worksheetName) throws AuthenticationException, MalformedURLException, IOException, ServiceException, UnknownHostException {
        String serviceUrl = System.getProperty(SERVICE_URL_PROPERTY);
        // With the property set, the listing path is appended to it, so the property value should
        // not end with a slash.
        URL metafeedUrl = new URL((serviceUrl == null) ? METAFEED_URL : serviceUrl+"/feeds/spreadsheets/private/full");
        SpreadsheetFeed feed = service.getFeed(metafeedUrl, SpreadsheetFeed.class);
        List<SpreadsheetEntry> spreadsheets = feed.getEntries();

        SpreadsheetEntry spreadsheet = null;
        for (SpreadsheetEntry contender : spreadsheets) {
            if (spreadsheetName.equals(contender.getTitle().getPlainText())) {
                spreadsheet = contender;
                break;
            }
        }
        if (spreadsheet == null) {
            throw new IllegalArgumentException("Spreadsheet not found: desiredName="+spreadsheetName);
        }
        
        List<WorksheetEntry> worksheets = spreadsheet.getWorksheets();
        for (WorksheetEntry contender : worksheets) {
            if (worksheetName.equals(contender.getTitle().getPlainText())) {
                return contender;
            }
        }
        throw new IllegalArgumentException("Worksheet not found: spreadsheet="+spreadsheetName+"; desiredWorksheet="+worksheetName);
    }
}
