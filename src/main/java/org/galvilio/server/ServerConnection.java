/*
 * Holds a server's address, port and capacity, all set once in the constructor. toString joins
 * them inside brackets, for example host h, port 5000 and capacity 20 give "[h,5000,20]".
 */
package org.galvilio.server;

public class ServerConnection {
	
	String ipAddress;
	int port;
	int capacity;
	
	public ServerConnection(String ipAddress, int port, int capacity) {
		this.ipAddress = ipAddress;
		this.port = port;
		this.capacity = capacity;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public int getCapacity() {
		return capacity;
	}
	
	public String toString() {
		return "[" + ipAddress.toString() + "," + port + "," + capacity + "]";
	}
}
