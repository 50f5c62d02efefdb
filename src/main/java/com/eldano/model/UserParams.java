package com.eldano.model;

/**
 * Parameters of a password change.
 */
public class UserParams {
	public String old_password;
	public String new_password;
}
