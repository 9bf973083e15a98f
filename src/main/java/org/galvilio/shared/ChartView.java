/*
 * Logs one view of a chart: the viewing user's id, the patient's id and the chart definition's
 * class name as a string. The time is taken when the object is created.
 */
package org.galvilio.shared;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * Records that a user viewed a chart definition of a patient.
 */
@PersistenceCapable(detachable = "true")
public class ChartView implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	@Persistent
	private int userID;

	@Persistent
	private int patientID;

	@Persistent
	private String chartDefinitionClassName;

	/**
	 * Stamped at construction, so a view built early and stored later keeps the earlier time.
	 */
	@Persistent
	private long timestamp = System.currentTimeMillis();

	public ChartView(int userID, int patientID, String chartDefinitionClassName) {
		this.userID = userID;
		this.patientID = patientID;
		// The class name is kept as text, so it does not change if that class is later renamed.
		this.chartDefinitionClassName = chartDefinitionClassName;
	}

	public String toString() {
		return "[ChartView: user " + userID + ", patient " + patientID + ", " + chartDefinitionClassName + "]";
	}
}
