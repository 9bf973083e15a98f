/*
 * Serializable call record linking one caller to an ordered callee list, with start and end times,
 * a call type and an id. A cursor, m_callee, marks the current callee: getCallee reads it and
 * nextCallee moves it forward, holding on the last callee once the list runs out. getCallees and
 * addCallee create the list if it is null, so callers of those never see null.
 */
package org.galvilio.shared;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;

public class Call	implements Persistable, Serializable{
	
	private static final long serialVersionUID = -8076106761191669060L;
	/**
	 * Stays -1 until setId is called.
	 */
	private long m_id = -1;	
	private Caller caller;
	private LinkedList<Caller> callees = null;
	private Date callStart;
	private Date callEnd;
	/**
	 * Index into callees used by getCallee; starts at the first entry.
	 */
	private int m_callee = 0;
	
	private CallType callType = CallType.NOT_CALLING;

	public Call(Caller caller, CallType callType){		
		setCaller(caller);
		setCallType(callType);		
		callees = new LinkedList<Caller>();
		m_callee = 0;
	}
	
	public long getId() {
		return m_id;
	}

	public void setId(long id) {
		m_id = id;
	}
		
	public Caller getCaller() {
	
		return caller;
	}

	public void setCaller(Caller caller) {
	
		this.caller = caller;
	}

	public LinkedList<Caller> getCallees() {
	
		if (callees == null)
			callees  = new LinkedList<Caller>();
		
		return callees;
	}
	
	public void addCallee(Caller c)
	{		
		if (callees == null)
			callees  = new LinkedList<Caller>();

		callees.add(c);
	}

	/**
	 * Removes the given callee from this call.
	 */
	public void removeCallee(Caller c) 
	{
		if (callees != null)
			callees.remove(c);
	}
	
	/**
	 * On an empty list, LinkedList.get(0) throws IndexOutOfBoundsException.
	 */
	public Caller getCallee()
	{
		if (callees != null)
			return callees.get(m_callee);
		else
			return null;
	}

	/**
	 * With two callees and the cursor at 0, the first call returns the second callee; the next
	 * moves to 2, fails the size check, steps back to 1 and returns null.
	 */
	public Caller nextCallee()
	{
		m_callee++;
		
		if (m_callee < callees.size())
			return getCallee();
		else
		{
			m_callee--;
			return null;			
		}
	}
	
	public Date getCallStart() {
	
		return callStart;
	}

	public void setCallStart(Date callStart) {
	
		this.callStart = callStart;
	}

	public Date getCallEnd() {
	
		return callEnd;
	}

	public void setCallEnd(Date callEnd) {
	
		this.callEnd = callEnd;
	}
	
	/** Returns TRUE if the caller for this call matches that specified **/ 
	public boolean isCaller(int callerId)
	{
		// Needs a non-null caller, or the getID call throws NullPointerException.
		return (callerId == caller.getID());
	}
	
	/** Returns TRUE if the callee for this call matches that specified **/ 
	public boolean isCallee(int calleeId)
	{
		if (callees != null)
		{
			for(Caller listItem : callees)
				if (listItem.getID() == calleeId)
					return true;
		}
		
		return false;
	}
	
	public void setCallType(CallType callType)
	{
		this.callType = callType;
	}
	
	public CallType getCallType()
	{
		return callType;
	}
	
	@Override public String toString()
	{
		// Each non-null callee adds "[id,name]," so the last entry keeps a trailing comma, e.g.
		// "[Call: from [1,A] to {[2,B],}]".
		String s = "[Call: from [" + caller.getID() + "," + caller.getName() + "] to {";
		if (callees != null)
		{
			for(Caller c : callees) 
				if (c != null)
					s += "[" + c.getID() + "," + c.getName() + "],";				
		}
		else
			s+= "null";
		
		s += "}]";		
		return s;
	}
}
