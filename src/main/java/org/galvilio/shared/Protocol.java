/*
 * Defines the command set shared by both ends of a connection. Each constant fixes a numeric
 * command code, read back through value(), and most also carry a @Parameters annotation listing
 * argument classes. Codes are grouped by range: connection and login in the 100s and 1010s, calls
 * in the 300s, data and messaging in the 400s with four-digit codes beside them, caching at 450,
 * ping at 600s and errors at 900s. The enum keeps no other state, and each code is set once when
 * the constants are created.
 */
package org.galvilio.shared;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import org.galvilio.security.AuthLevel;
import org.galvilio.security.AuthTasks;
import org.galvilio.shared.cache.CacheChunk;
import org.galvilio.shared.cache.CacheRequest;
import org.galvilio.shared.datarequests.DataRequest;
import org.galvilio.shared.fields.AbstractPatientTableConfigFields;
import org.galvilio.shared.fields.AuthFields;
import org.galvilio.shared.fields.GlucoseMeterFields;
import org.galvilio.shared.fields.InsulinPumpFields;
import org.galvilio.shared.fields.PatientFields;
import org.galvilio.shared.fields.ReadingFields;
import org.galvilio.shared.fields.UserFields;

public enum Protocol {
	
	@Parameters({ })CONNECTED(100),			
	/**
	 * LOGIN carries two strings and a ClientType, and its replies LOGIN_OK and LOGIN_NOK use the
	 * next codes, 1011 and 1012, with LOGOFF at 1013.
	 */
	@Parameters({String.class, String.class, ClientType.class })LOGIN(1010),
	@Parameters({ User.class, Integer.class, Integer.class, AuthTasks.class })LOGIN_OK(1011),
	@Parameters({ String.class })LOGIN_NOK(1012),
	@Parameters({ })LOGOFF(1013),
	@Parameters({ })BLOCKED_ID(104),
	@Parameters({ })BLOCKED_IP(105),	
	@Parameters({ String.class })ERR_LOGIN_FIRST(191),
	@Parameters({ })ERR_ALREADY_LOGGED_IN(192),
	@Parameters({ Integer.class, Integer.class }) CAPACITY(193),
	@Parameters({ String.class, Integer.class, Integer.class, Integer.class })HUB_CONNECTION(194),
	@Parameters({ Integer.class, Integer.class })CLIENT_CONNECTED(195),
	@Parameters({ Integer.class, Integer.class })CLIENT_DISCONNECTED(196),
	@Parameters({ Integer.class, Message.class })FORWARD_MESSAGE(197),
	@Parameters({ String.class })PASSWORD_REMINDER(198),
	SERVER_MEMORY_USAGE(199),
	/**
	 * Call commands take codes 301 to 309; no constant here uses 304.
	 */
	@Parameters({ Call.class })CALL(301),
	@Parameters({ Call.class })CALL_START(302),
	@Parameters({ Call.class })CALL_STOP(303),
	@Parameters({ Call.class })CALL_NOTIFY(305),
	@Parameters({ Call.class })CALL_ACCEPT(306),
	@Parameters({ Call.class, String.class })CALL_DECLINE(307),
	@Parameters({ Integer.class, ChartType.class })CALL_SHOW_CHART(308),
	@Parameters({ Integer.class, Boolean.class })CALL_SET_AVAILABILITY(309),
	/**
	 * The argument is an array of DataRequest, so one command can carry several requests, and DATA
	 * returns an ArrayList with an Integer.
	 */
	@Parameters({ DataRequest[].class })DATA_REQUEST(402),
	/**
	 * Four-digit codes such as 4020, 4030 and 4031 are formed by appending a digit to a nearby
	 * three-digit code.
	 */
	@Parameters({ UserTableRequest.class, Integer.class })DATA_PATIENT_TABLE_REQUEST(4020),
	@Parameters({ ArrayList.class, Integer.class })DATA(403),
	@Parameters({ Identifiable.class, Integer.class })NEW_DATA(404),
	@Parameters({ UserTableRequest.RequestColumn.class, LinkedHashMap.class, Integer.class })DATA_PATIENT_TABLE(4030),
	@Parameters({ ArrayList.class, Integer.class })DATA_USER_TABLE_CONFIG(4031),
	@Parameters({ Patient.class, Object[].class, Integer.class })DATA_STREAM_START(404),
	@Parameters({ Patient.class, Object[].class })DATA_STREAM_STOP(405),
	@Parameters({ String.class })DATA_STREAM_FAILED(406),
	/**
	 * Most DATA_UPDATE_* commands share one argument shape: an Integer, an enum from the shared
	 * fields package, and an Object value. DATA_UPDATE_AUTH differs, taking an AuthLevel in place
	 * of the Object.
	 */
	@Parameters({ Integer.class, PatientFields.class, Object.class })DATA_UPDATE_PATIENT(407),
	@Parameters({ Patient.class, Integer.class, EmailType[].class, Service.class })DATA_NEW_PATIENT(408),
	@Parameters({ PatientMessage.class })MESSAGE(409),
	@Parameters({ PatientMessage.class })MESSAGE_ACK(4090),
	@Parameters({ MessageRequest.class })MESSAGE_REQUEST(4091),
	@Parameters({ LinkedHashSet.class, Integer.class })MESSAGES(4092),
	@Parameters({ String.class, String.class, String.class, Integer.class })DATA_NEW_PASSWORD(410),
	@Parameters({ Integer.class, Boolean.class }) PASSWORD_RESET(4101),
	@Parameters({ String.class, Boolean.class }) PASSWORD_RESET_BY_USERNAME(4102),
	@Parameters({ Practitioner.class, Integer.class, EmailType[].class })DATA_NEW_GP(411),
	@Parameters({ Hospital.class })DATA_NEW_HOSPITAL(412),
	@Parameters({ Consultant.class })DATA_NEW_CONSULTANT(413),
	@Parameters({ Administrator.class })DATA_NEW_ADMINISTRATOR(414),
	@Parameters({ Integer.class, UserFields.class, Object.class })DATA_UPDATE_USER(415),
	@Parameters({ Integer.class, AuthFields.class, AuthLevel.class }) DATA_UPDATE_AUTH(417),
	@Parameters({ Integer.class, InsulinPumpFields.class, Object.class }) DATA_UPDATE_INSULIN_PUMP(418),
	@Parameters({ Integer.class, GlucoseMeterFields.class, Object.class }) DATA_UPDATE_GLUCOSE_METER(419),
	@Parameters({ InsulinPump.class, Integer.class }) DATA_NEW_INSULIN_PUMP(420),
	@Parameters({ GlucoseMeter.class, Integer.class }) DATA_NEW_GLUCOSE_METER(421),
	@Parameters({ Group.class }) DATA_NEW_GROUP(422),
	@Parameters({ ChartAnnotation.class }) DATA_UPDATE_ANNOTATION(423),
	@Parameters({ Integer.class, ReadingFields.class, Object.class }) DATA_UPDATE_READING(424),
	@Parameters({ Integer.class, AbstractPatientTableConfigFields.class, Object.class }) DATA_UPDATE_TABLE_CONFIG(4241),
	@Parameters({ Service.class }) DATA_NEW_SERVICE(425),
	/**
	 * Both deprecated email commands take an Integer and a String, whereas SEND_EMAIL takes an
	 * EmailType followed by an Integer.
	 */
	@Parameters({ Integer.class, String.class }) @Deprecated SEND_NEW_USER_EMAIL(426),
	@Parameters({ Integer.class, String.class }) @Deprecated SEND_USER_CREDENTIALS_EMAIL(4261),
	@Parameters({ EmailType.class, Integer.class }) SEND_EMAIL(4262),
	@Parameters({ Integer.class, Integer.class }) ADD_TO_GROUP(427),
	@Parameters({ Integer.class, Integer.class }) REMOVE_FROM_GROUP(428),
	/**
	 * SET_GROUPS takes a primitive int array, unlike the single Integer pairs of ADD_TO_GROUP and
	 * REMOVE_FROM_GROUP.
	 */
	@Parameters({ Integer.class, int[].class }) SET_GROUPS(429),
	/**
	 * This CacheRequest is the type from the shared cache package, not java.net.CacheRequest.
	 */
	@Parameters({ CacheRequest.class })CACHE_REQUEST(450),
	@Parameters({ CacheChunk.class })CACHE_RESPONSE(451),
	@Parameters({ Long.class })PING(603),
	@Parameters({ Long.class })PONG(604),
	@Parameters({ String.class })ERROR(901),
	@Parameters({ })ERR_UNKNOWN_COMMAND(902),
	/**
	 * Its only listed argument class is Protocol itself. As the last constant, it is closed by the
	 * semicolon that must come before the field and constructor.
	 */
	@Parameters({ Protocol.class })ERR_INCORRECT_NUM_PARAMS(903);
	
	/**
	 * Assigned only in the constructor and read only by value().
	 */
	private int value;
	
	Protocol(int command) {
		value = command;
	}
	
	/**
	 * Returns the code given at construction, for example 1010 for LOGIN or 903 for
	 * ERR_INCORRECT_NUM_PARAMS.
	 */
	public int value() {
		return value;
	}
}
