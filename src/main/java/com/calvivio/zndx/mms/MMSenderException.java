/*
 * Checked exception that only carries a message, handed to Exception's constructor.
 */
package com.calvivio.zndx.mms;

public class MMSenderException extends Exception {
	private static final long serialVersionUID = 1L;

	// Constructors
	public MMSenderException(String errormsg) {
		super(errormsg);
	}
}
