/*
 * Workrate item holding four migration counters: incoming and outgoing migrations, each counted
 * when initiated and when completed. The base form uses the fixed name "MigrationWorkrate". The
 * nested segment form embeds the segment in its name and recovers it by cutting off a fixed-length
 * prefix. Unlike the mediation items, the counters are ints and there is no merge or scale.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.control.workrate.basic.BasicWorkrateItem;

import java.text.MessageFormat;

public class MigrationWorkrateItem extends BasicWorkrateItem {

	public static class SegmentMigrationWorkrateItem extends MigrationWorkrateItem {
		private static final long serialVersionUID = -7806842884200028391L;
		
		private static final String NAME_FORMAT = "SegmentMigrationWorkrate:{0}";
		
		public SegmentMigrationWorkrateItem() {}
		public SegmentMigrationWorkrateItem(String segmentName, int incomingMigrationsInitiated, int outgoingMigrationsInitiated, int incomingMigrationsCompleted, int outgoingMigrationsCompleted) {
			// The name is the format with the segment substituted, for example
			// "SegmentMigrationWorkrate:orders".
			super(MessageFormat.format(NAME_FORMAT, segmentName), incomingMigrationsInitiated, outgoingMigrationsInitiated, incomingMigrationsCompleted, outgoingMigrationsCompleted);
		}
		public String getSegmentName() {
			// The prefix length comes from the format itself. "SegmentMigrationWorkrate" is 24
			// characters, so ':' is at index 24 and prefixLength is 25.
			// "SegmentMigrationWorkrate:orders".substring(25) then gives "orders", and any ':'
			// inside the segment name is kept.
			int prefixLength = NAME_FORMAT.indexOf(':') + 1;
			return getName().substring(prefixLength);
		}
	}
	
	private static final long serialVersionUID = 2091519929357358350L;

	private static final String NAME = "MigrationWorkrate";
	
	private int incomingMigrationsInitiated;
	private int outgoingMigrationsInitiated;
	private int incomingMigrationsCompleted;
	private int outgoingMigrationsCompleted;
	
	public MigrationWorkrateItem() {}

	public MigrationWorkrateItem(int incomingMigrationsInitiated, int outgoingMigrationsInitiated, int incomingMigrationsCompleted, int outgoingMigrationsCompleted) {
		// Delegates to the protected constructor with the fixed base name, which only subclasses
		// can replace.
		this(NAME, incomingMigrationsInitiated, outgoingMigrationsInitiated, incomingMigrationsCompleted, outgoingMigrationsCompleted);	
	}
	
	/**
	 * Subclasses use this constructor to supply their own name while sharing the four counters.
	 */
	protected MigrationWorkrateItem(String name, int incomingMigrationsInitiated, int outgoingMigrationsInitiated, int incomingMigrationsCompleted, int outgoingMigrationsCompleted) {
		super(name);
		this.incomingMigrationsInitiated = incomingMigrationsInitiated;
		this.outgoingMigrationsInitiated = outgoingMigrationsInitiated;
		this.incomingMigrationsCompleted = incomingMigrationsCompleted;
		this.outgoingMigrationsCompleted = outgoingMigrationsCompleted;
	}
	
	public int getIncomingMigrationsInitiated() {
		return incomingMigrationsInitiated;
	}

	public int getOutgoingMigrationsInitiated() {
		return outgoingMigrationsInitiated;
	}

	public int getIncomingMigrationsCompleted() {
		return incomingMigrationsCompleted;
	}

	public int getOutgoingMigrationsCompleted() {
		return outgoingMigrationsCompleted;
	}

	@Override
	public String toString() {
		// The counters are printed grouped by direction (incoming, then outgoing), not in
		// constructor order, and the string ends with ", ".
		StringBuffer buf = new StringBuffer(getClass().getSimpleName()).append("[").append(getName()).append("] ");
		buf.append(incomingMigrationsInitiated).append(" incoming migrations initiated, ");
		buf.append(incomingMigrationsCompleted).append(" incoming migrations completed, ");
		buf.append(outgoingMigrationsInitiated).append(" outgoing migrations initiated, ");
		buf.append(outgoingMigrationsCompleted).append(" outgoing migrations completed, ");
		return buf.toString();
	}
}
