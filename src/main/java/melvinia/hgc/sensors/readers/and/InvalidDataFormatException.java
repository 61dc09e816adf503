/*
 * A checked IOException subtype that signals received data in an invalid format, with or without a
 * detail message.
 */
package melvinia.hgc.sensors.readers.and;

import java.io.IOException;

public class InvalidDataFormatException extends IOException {
	/**
	 * Need this for serialization
	 */
	private static final long serialVersionUID = -7903818401967031344L;

	public InvalidDataFormatException() {
		super();
	}

	public InvalidDataFormatException(String message) {
		super(message);
	}
}
