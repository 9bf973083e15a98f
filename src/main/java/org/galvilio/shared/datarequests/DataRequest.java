package org.galvilio.shared.datarequests;

import java.io.Serializable;

/**
 * 
 * A class used to support requests for application-specific data that isn't provided
 * by the main cache.
 * 
 * This could be the current highest glucose reading, the current calibration values, etc.
 * 
 * 
 *
 */
public class DataRequest implements Serializable  {

	/**
	 * A negative id is still valid; it only has to stay fixed for serialized forms to load.
	 */
	private static final long serialVersionUID = -1L;
	private String query = null;
	private int id;
	
	private boolean singleString = false;
	private Class className = null;
	private String filter = null;
	private String imports = null;
	private String ordering = null;
	/**
	 * -1 is the default when no range is given.
	 */
	private long rangeMin = -1;
	private long rangeMax = -1;
	private String results = null;
	private String parameterList = null; 
	/**
	 * Varargs, so a call with no trailing arguments stores an empty array, not null.
	 */
	private Object[] parameters = null;
	
	/**
	 * 
	 * Constructor handler for passthrough requests
	 * 
	 */
	public DataRequest( String query ){
		// Every structured field stays null, so their getters return null for this form.
		this.query = query;
		// Marks a passthrough request; toString then returns the query alone.
		singleString = true;
	}

	/**
	 * 
	 * Empty constructor for sub classes to access
	 *
	 */
	public DataRequest() {
	}
	
	/**
	 * 
	 * Constructor handler for proper data requests
	 * 
	 */
	public DataRequest( Class className, String filter, String imports, String ordering,
			long rangeMin, long rangeMax, String results,
			String parameterList, Object... parameters ){
		this.className = className;
		this.filter = filter;
		this.imports = imports;
		this.ordering = ordering;
		this.rangeMin = rangeMin;
		this.rangeMax = rangeMax;
		this.results = results;
		this.parameterList = parameterList;
		this.parameters = parameters;
	}
	
	public boolean isSingleString(){
		return singleString;
	}

	public String getQuery() {
		return query;
	}
	
	public void setId( int id ){
		this.id = id;
	}
	
	public int getId(){
		return id;
	}
	
	/**
	 * Always null here; subclasses must override to report a type.
	 */
	public DataRequestType getType(){
		return null;
	}
	
	/**
	 * 
	 * This output isn't guaranteed to represent the data as presented at runtime, merely an
	 * approximation for debugging.
	 * 
	 */
	public String toString(){
		if( isSingleString() )
			return query;
		else
			return ("<" + getClassName().toString() + "," + getFilter() + "," + getImports() + 
					"," + getOrdering() + "," + getParameterList() + "," + getParameters().toString() + ">");
	}

	public Class getClassName() {
		return className;
	}

	public String getFilter() {
		return filter;
	}

	public String getImports() {
		return imports;
	}

	public String getOrdering() {
		return ordering;
	}

	public long getRangeMin() {
		return rangeMin;
	}

	public long getRangeMax() {
		return rangeMax;
	}

	public String getResults() {
		return results;
	}

	public String getParameterList() {
		return parameterList;
	}

	public Object[] getParameters() {
		return parameters;
	}
	
	/**
	 * 
	 * Set the parameters associated with the request
	 * 
	 */
	public void setParameters( Object... parameters ){
		this.parameters = parameters;
	}

}
