/*
 * Parses the machines configuration into a list of MontereyMachine in file order. fromFile opens
 * and closes the file, and fromReader collects every line. fromRows keeps trimmed, non-blank lines
 * that do not start with # and parses each with MontereyMachine.fromString. Any failure is passed
 * to ExceptionUtils.throwRuntime and thrown.
 */
package com.soltator.monterey.machineregistry.webserver;

import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MontereyMachines {
	
	private static final Logger LOG = Loggers.getLogger(MontereyMachines.class);
	
	static List<MontereyMachine> fromFile(File file) {
		LOG.info("Parsing machines-list file: "+file);
		FileReader reader = null;
		try {
			reader = new FileReader(file);
			return fromReader(reader);
		} catch (FileNotFoundException e) {
			throw ExceptionUtils.throwRuntime(e);
		} finally {
			try {
				// fromReader does not close the reader it is given, so the file is closed here; a
				// close failure is only logged.
				if (reader != null) reader.close();
			} catch (IOException e) {
				LOG.log(Level.WARNING, "Failed to close machines-list file "+file, e);
			}
		}
	}
	
	static List<MontereyMachine> fromReader(Reader reader) {
		try {
			List<String> rows = new ArrayList<String>();
	        BufferedReader buff = new BufferedReader(reader);
	        
	        String line;
	        while ((line = buff.readLine()) != null) {
	        	rows.add(line);
	        }
	        
	        return fromRows(rows);
		} catch (Exception e) {
			throw ExceptionUtils.throwRuntime(e);
		}
	}
	
	static List<MontereyMachine> fromRows(Collection<String> rows) {
		try {
			List<MontereyMachine> result = new ArrayList<MontereyMachine>();
			for (String row : rows) {
				row = row.trim();
				if (row.length() > 0) {
					// Only whole-line comments are skipped: after trimming, "  # spare" is dropped
					// but "host1 # spare" is passed whole to fromString.
					if (!row.startsWith("#")) {
						result.add(MontereyMachine.fromString(row));
					}
				}
			}
			return result;
		} catch (Exception e) {
			throw ExceptionUtils.throwRuntime(e);
		}
	}

}
