/*
 * Mutable inclusive time range. Its constructor and setters throw RuntimeException whenever start
 * would come after end. intersects tests overlap with a chunk's request range.
 */
package org.galvilio.clients.chart.cache;

import org.apache.log4j.Logger;
import org.galvilio.shared.cache.CacheChunk;

public class TimeSpan {
	private static final Logger logger = Logger.getLogger(TimeSpan.class);
	
	private long startDT;
	private long endDT;
	
	public TimeSpan(long startDT, long endDT) {
		this.startDT = startDT;
		this.endDT = endDT;
		if (startDT > endDT) {
			throw new RuntimeException("TimeSpan: startDT > endDT :: " + startDT + " > " + endDT);
		}
	}

	public long getStartDT() {
		return startDT;
	}

	/**
	 * Each setter checks only against the other current bound, so shifting a range needs the right
	 * order. Moving 0..10 to 20..30 must set the end first.
	 */
	public void setStartDT(long startDT) {
		if (startDT > this.endDT) {
			throw new RuntimeException("setStartDT: startDT > endDT :: " + startDT + " > " + endDT);
		}
		this.startDT = startDT;
	}

	public long getEndDT() {
		return endDT;
	}

	public void setEndDT(long endDT) {
		if (this.startDT > endDT) {
			throw new RuntimeException("setEndDT: startDT > endDT :: " + startDT + " > " + endDT);
		}
		this.endDT = endDT;
	}
	
	/**
	 * Touching endpoints count as overlap: 10..20 intersects a chunk of 20..30, but not one of
	 * 21..30.
	 */
	public boolean intersects(CacheChunk cc) {
		if (cc.getRequest().getStartDT() > this.getEndDT()) {
			return false;
		} else if (cc.getRequest().getEndDT() < this.getStartDT()) {
			return false;
		} else {
			return true;
		}
	}
	
	public String toString() {
		return "TimeSpan: " + getStartDT() + " to " + getEndDT();
	}
}
