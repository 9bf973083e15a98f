package org.galvilio.security;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.galvilio.shared.Persistable;

/**
 * A user name and the hash of its password (Utils.hash), as stored and as sent at login.
 */
@PersistenceCapable(detachable = "true")
public class UsernamePassword implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.INCREMENT)
	private int id;

	@Persistent
	private String username;

	@Persistent
	private String password;

	/**
	 * A null hash (hashing failed) is kept as a null password.
	 */
	public UsernamePassword(String username, char[] hash) {
		this.username = username;
		// Goes through the char[] overload, which keeps a null hash as null.
		setPassword(hash);
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Release 1.1 API: the stored password as characters.
	 */
	@Deprecated
	public char[] getPasswordArr() {
		// Returns a new array on each call, so changing it does not change the stored password.
		return password == null ? null : password.toCharArray();
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPassword(char[] password) {
		// The characters are copied into a new String.
		setPassword(password == null ? null : new String(password));
	}

	public String toString() {
		// The password hash is left out of this text.
		return "[UsernamePassword: " + username + "]";
	}
}
