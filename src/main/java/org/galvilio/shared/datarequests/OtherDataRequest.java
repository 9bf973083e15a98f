/*
 * Wraps a request type together with any number of parameters, which are passed to the inherited
 * setParameters. Its toString always returns an empty string.
 */
package org.galvilio.shared.datarequests;

public class OtherDataRequest extends DataRequest {
	public static final long serialVersionUID = 1L;
	private DataRequestType type;
	
	public OtherDataRequest(DataRequestType type, Object... parameters) {
		this.type = type;
		this.setParameters(parameters);
	}

	public DataRequestType getType() {
		return type;
	}
	
	public String toString() {
		return "";
	}
}
