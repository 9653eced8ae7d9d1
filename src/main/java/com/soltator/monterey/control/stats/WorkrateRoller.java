package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.util.Loggers;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes a list of WorkrateReport 
 * and converts at most the given time period's worth of data into a rolled-up summary. 
 * This is done item-by-item, so there's no attempt to create separate averages etc.
 *  
 * The durations from the first report on are added up to the given period;
 * any later ones will be ignored. The last one used may be partial, and pro-rated to the correct length.
 */
public class WorkrateRoller {

	private static final Logger LOG = Loggers.getLogger(WorkrateRoller.class);

	/**
	 * In the same units as report durations. It is both the roll-up length and the expiry age.
	 */
	private long period;

	/**
	 * Each unrollable item class is logged once per JVM. Null items share the single null entry
	 * and are logged at WARNING.
	 */
	private static final Collection<Class<? extends WorkrateItem>> unrollableWorkrateItemClassesLogged = Collections.synchronizedSet(new HashSet<Class<? extends WorkrateItem>>());

	
	/**
	 * Constructs a roller for the given time period.
	 */
	public WorkrateRoller(long period) {
		this.period = period;
	}

	/**
	 * Makes a roll-up for the recent workrate report list.
	 *  
	 * The durations of the reports are added up to the period given
	 * at construction; any further ones (further down the list) will be ignored. 
	 * Returns null if the list is null or empty.
	 */
	public WorkrateReport makeRollUp(List<WorkrateReport> recentNodeWorkrates) {
		if (recentNodeWorkrates==null || recentNodeWorkrates.isEmpty()) {
			return null;
		}
		
		WorkrateReport first = recentNodeWorkrates.get(0);
		BasicWorkrateReport result = new BasicWorkrateReport(
				first.getReportTime(),
				period,
				first.getSourceNodeAddress());
		result.setReportReceiptTime(first.getReportReceiptTime());
		
		long totalDurationSoFar = 0;
		for (WorkrateReport r : recentNodeWorkrates) {
			final long thisActualDuration = r.getReportPeriodDuration();
			
			// Reports with a non-positive duration are skipped, since each item is scaled by
			// dividing by the duration.
			if (thisActualDuration<=0) {
				//no duration, skip
				continue;
			}

			// don't roll up more than the required period.
			long durationBeforeThis = totalDurationSoFar;
			long thisTargetDuration = thisActualDuration;
			
			totalDurationSoFar += thisTargetDuration;
			// Clips the report that crosses the period. Example: period 60000, 20000 already used,
			// this report 50000: the target becomes 40000 and the total becomes 60000.
			if (totalDurationSoFar > period) {
				thisTargetDuration -= totalDurationSoFar - period;
				totalDurationSoFar = period; 
			}
			
			// The first contributing report defines the item set, and its items are scaled to
			// cover the whole period. Example: period 60000 and duration 20000 gives a scale of 3.
			if (durationBeforeThis == 0) {
				// first item; copy in scaled to the full period
				thisTargetDuration = period;
				for (WorkrateItem ni : r) {
					if (!(ni instanceof WorkrateItem.WorkrateItemToRollable)) {
						if (unrollableWorkrateItemClassesLogged.add(ni!=null ? ni.getClass() : null)) {
							Level level = (ni!=null ? Level.FINE : Level.WARNING);
							LOG.log(level, "cannot include "+ni+" in rollable copy; ignoring");
						}
						continue;
					}
					//copy into new report, adjusting for time.
					WorkrateItem.WorkrateItemRollable ri = ((WorkrateItem.WorkrateItemToRollable)ni).createRollableCopy();
					ri.scale(1.0*thisTargetDuration/thisActualDuration);
					result.addItem(ri);
				}
			} else {
				for (WorkrateItem ni : r) {
					// now add more items
					WorkrateItem.WorkrateItemRollable ri = (WorkrateItem.WorkrateItemRollable)result.getWorkrateItem(ni.getName());
					// Items missing from the first contributing report are dropped from the
					// roll-up.
					if (ri==null) {
						// item not in the first report; skip
						continue;
					}
					if (!(ni instanceof WorkrateItem.WorkrateItemToRollable)) {
						if (unrollableWorkrateItemClassesLogged.add(ni!=null ? ni.getClass() : null)) {
							Level level = (ni!=null ? Level.FINE : Level.WARNING);
							LOG.log(level, "cannot include "+ni+" in rollable copy; ignoring");
						}
						continue;
					}
					
					ni = ((WorkrateItem.WorkrateItemToRollable)ni).createRollableCopy();
					//merge in existing node's data, adjusting for time.
					((WorkrateItem.WorkrateItemRollable)ni).scale(1.0*period/thisActualDuration);
					ri.merge(ni, 1.0*thisTargetDuration/totalDurationSoFar);
				}
			}			

			if (totalDurationSoFar >= period) {
				break;
			}
		}
		
		if (LOG.isLoggable(Level.FINER)) {
			LOG.finer("Made workrate item =====================================\n"+result+"\n---------------- from ---------------------------\n"+recentNodeWorkrates+"\n===========================================================================");
		}

		return result;
	}
	
	/**
	 * Returns whether the candidate receipt time is more than the period older than
	 * the most recent one, i.e. too old to keep in the list.
	 */
	public boolean canExpire(long mostRecentReceiptTime, long candidateReceiptTime) {
		// Example: most recent 100000, candidate 30000, period 60000. The age is 70000, which
		// exceeds the period, so the result is true.
		return (mostRecentReceiptTime - candidateReceiptTime) > period;
	}

}
