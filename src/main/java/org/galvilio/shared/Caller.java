/*
 * Serializable call participant holding an integer id, a name, and camera address and resolution
 * strings, each set through a plain setter. setName and setCallerName both write the same name
 * field.
 */
package org.galvilio.shared;

import java.io.Serializable;

public class Caller implements Serializable{

	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	/**
	 * The constructor does not set the camera fields, so they stay null until their setters run.
	 */
	private String cameraAddress;
	private String cameraResolution;
	
	public Caller(int id, String name)
	{
		setID(id);
		setName(name);
	}
	
	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}
	
	public void setName(String name) {
	
		this.name = name;
	}
	
	public String getName() {
	
		return name;
	}
	
	public void setCallerName(String name) {
	
		this.name = name;
	}

	public String getCameraAddress(){
		return cameraAddress;
	}
	
	public void setCameraAddress(String address){
		cameraAddress = address;
	}
	
	public void setCameraResolution(String resolution){
		cameraResolution = resolution;
	}
	
	public String getCameraResolution(){
		return cameraResolution;
	}
}
