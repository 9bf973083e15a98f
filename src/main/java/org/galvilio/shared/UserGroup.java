/*
 * Records one user's membership in one group as a detachable JDO object; the constructor fixes
 * both ids and nothing shown changes them.
 */
package org.galvilio.shared;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * Membership of one user in one group.
 */
@PersistenceCapable(detachable = "true")
public class UserGroup implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not set by the constructor; the datastore assigns it through its increment strategy.
	 */
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	@Persistent
	private int userID;

	@Persistent
	private int groupID;

	public UserGroup(int userID, int groupID) {
		this.userID = userID;
		this.groupID = groupID;
	}

	public int getUserID() {
		return userID;
	}

	public int getGroupID() {
		return groupID;
	}

	/**
	 * For user 5 in group 2 this gives "[UserGroup: user 5, group 2]".
	 */
	public String toString() {
		return "[UserGroup: user " + userID + ", group " + groupID + "]";
	}
}
