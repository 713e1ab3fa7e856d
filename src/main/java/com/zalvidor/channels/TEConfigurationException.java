/*
 * Checked exception that TEChannel's constructor throws when a required channel attribute is
 * missing from its XML node.
 */
package com.zalvidor.channels;

public class TEConfigurationException extends Exception {

	private static final long serialVersionUID = -393443053048837142L;

	/**
	 * Constructs a new TEConfigurationException with the current stack trace and the specified detail message.
	 * 
	 * @param detailedMessage the detail message for this exception
	 */
	public TEConfigurationException(String detailedMessage) {
		super(detailedMessage);
	}

}
