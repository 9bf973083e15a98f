package org.galvilio.clients.usertable;

import java.util.LinkedHashMap;

import org.galvilio.shared.UserTableRequest;

/**
 * Receives the results of a user table request, one column at a time, keyed by user id.
 */
public interface TableListener {

	/**
	 * @param column the request column the results belong to
	 * @param results the value of that column for each user, keyed by user id
	 */
	public void handleData(UserTableRequest.RequestColumn column, LinkedHashMap<Integer, Object> results);
}
