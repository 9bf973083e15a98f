package org.galvilio.shared.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.galvilio.shared.Identifiable;

/**
 * Used as an object based means of interrogating the cache.
 * 
 * The server constructs a response via the {@link CacheChunk}.
 * 
 * 
 */
public class CacheRequest implements Serializable {

	public static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(CacheRequest.class);

	/**
	 * This constant is given to be used when a parameter of the request is not
	 * required.
	 */
	public static final long NOT_USED = -1;

	private Class<? extends Identifiable> objectType;
	private long startDT;
	private long endDT;
	private int patientId;
	private RequestType requestType;
	private CacheResponseListener callback = null;
	/**
	 * -1 means no last modified date was given.
	 */
	private long lastModified = -1;
	private int id = -1;

	/**
	 * Extra match criteria compared by parametersMatch; shared by reference with clones, not
	 * copied.
	 */
	private HashMap<String, Serializable> parameter = new HashMap<String, Serializable>();

	/**
	 * Accepts the type of object being requested, the patient ID it relates to,
	 * the type of request, the start and end dates and the callback from the
	 * client that will retrieve the data asynchronously.
	 * 
	 * @param objectType
	 *          The type of object this request is asking for.
	 * @param patientId
	 *          The patient ID this data is for.
	 * @param requestType
	 *          The type of request that is taking place.
	 * @param startDT
	 *          The start date related to the request type.
	 * @param endDT
	 *          The end date related to the request type.
	 * @param callback
	 *          The object that will receive the cache data asynchronously.
	 * @throws InvalidTimeSpanException
	 * 	If the provided start date is greater than the end date (and both are used)
	 */
	public CacheRequest(Class<? extends Identifiable> objectType, int patientId,
			RequestType requestType, long startDT, long endDT, CacheResponseListener callback)
			throws InvalidTimeSpanException {
		this.objectType = objectType;
		this.patientId = patientId;
		this.requestType = requestType;
		this.startDT = startDT;
		this.endDT = endDT;
		this.callback = callback;
	
		// The ordering check is skipped when either date is NOT_USED, so -1 may sit on either
		// side.
		if(startDT != CacheRequest.NOT_USED && endDT != CacheRequest.NOT_USED)
		if( startDT  > endDT ){
			// Unchecked, so callers need not catch it; the fields are already assigned when it is
			// thrown.
			throw new InvalidTimeSpanException("startDT is greater than endDT: startDT: " + startDT + " :: endDT: " + endDT);
		}
	}

	/**
	 * The same as {@link CacheRequest#CacheRequest(Class, int, RequestType, long, long, CacheResponseListener)} with
	 * the distinction of a last modified date.
	 */
	public CacheRequest(Class<? extends Identifiable> objectType, int patientId,
			RequestType requestType, long startDT, long endDT, long lastModified)
			throws InvalidTimeSpanException {
		// Leaves callback null, so a request built here has no listener until setCallback is
		// called.
		this.objectType = objectType;
		this.patientId = patientId;
		this.requestType = requestType;
		this.startDT = startDT;
		this.endDT = endDT;
		this.lastModified = lastModified;
		
		if(startDT != CacheRequest.NOT_USED && endDT != CacheRequest.NOT_USED)
			if( startDT  > endDT ){
				throw new InvalidTimeSpanException("startDT is greater than endDT: startDT: " + startDT + " :: endDT: " + endDT);
			}
		
	}

	/**
	 * Returns the type of object requested.
	 */
	public Class<? extends Identifiable> getObjectType() {
		return objectType;
	}

	/**
	 * Returns the type of request contained by this request object.
	 */
	public RequestType getRequestType() {
		return requestType;
	}

	public int getPatientId() {
		return patientId;
	}

	public long getStartDT() {
		return startDT;
	}

	/**
	 *
	 * Returns the callback object as initially passed into the constructor
	 *
	 */
	public CacheResponseListener getCallback() {
		return callback;
	}

	/**
	 * Replaces the callback that receives the cache data.
	 */
	public void setCallback(CacheResponseListener callback) {
		this.callback = callback;
	}

	/**
	 * Returns the end date
	 */
	public long getEndDT() {
		return endDT;
	}

	/**
	 * Returns the max last modified date of the objects asked for.
	 */
	public long getLastModified() {
		return lastModified;
	}

	@Override
	public String toString() {
		// Printing the callback includes its own toString output.
		return "Cache Request: Date: " + startDT + " to " + endDT + " :: Type: " + requestType
				+ " :: Patient ID: " + patientId + " :: Object type: " + objectType + " :: Last Modified: " + lastModified
				+ " :: Callback: " + callback + " :: params: " + parameter;
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Allows additional parameters to be associated with the {@link CacheRequest}.
	 *
	 */
	public void setParameter(String s, Serializable serializable) {
		parameter.put(s, serializable);

	}

	public Serializable getParameter(String s) {
		return parameter.get(s);
	}

	/**
	 * Compares the parameters of a different {@link CacheRequest} object and
	 * returns true if they match.
	 */
	public boolean parametersMatch(CacheRequest request) {
		// Requests for different patients never match, whatever their parameters.
		if (request.patientId != patientId)
			return false;

		// Two empty maps match without running the key loop.
		if (request.parameter.size() == 0 && parameter.size() == 0) {
			logger.trace("parametersMatch: TRUE: " + request.parameter + " :: " + parameter
					+ " :: Zero count");
			return true;
		}

		// Equal sizes let the loop check only this map's keys and still catch extra keys on the
		// other side.
		if (request.parameter.size() != parameter.size()) {
			logger.trace("parametersMatch: FALSE: " + request.parameter + " :: " + parameter
					+ " :: Size");
			return false;
		}

		for (String s : parameter.keySet()) {
			// Objects.equals treats a missing key and a key mapped to null the same, so either
			// passes here.
			if (!Objects.equals(request.getParameter(s), getParameter(s))) {
				logger.trace("parametersMatch: FALSE: " + request.parameter + " :: " + parameter
						+ " :: Missing key");
				return false;
			}
		}

		logger.trace("parametersMatch: TRUE: " + request.parameter + " :: " + parameter);
		return true;
	}

	/**
	 * Copies type, patient, dates and last modified but not the callback or id, so the copy can
	 * travel without the client's listener.
	 */
	public CacheRequest cloneSantitized() {
		CacheRequest request = null;
		try {
			request = new CacheRequest(getObjectType(), getPatientId(), getRequestType(),
					getStartDT(), getEndDT(), getLastModified());
			// The map is shared, so later setParameter calls on either request change both.
			request.parameter = parameter;
		} catch (InvalidTimeSpanException e) {
			// Cannot fire here, since the dates already passed the same check when this request
			// was built; on failure null is returned.
			logger.error("Unexpected InvalidTimeSpanException", e);
		}

		return request;
	}

	/**
	 * Sets the parameters of the CacheRequest to those of the supplied request
	 * object.
	 */
	public void cloneParameters(CacheRequest request) {
		// Shares the other request's map rather than copying it.
		this.parameter = request.parameter;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
