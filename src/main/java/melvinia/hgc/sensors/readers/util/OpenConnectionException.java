/*
 * Exception type that adds nothing to ChainedIOException except its own type, so callers can catch
 * it on its own. Each constructor passes the message and cause straight to the superclass.
 */
package melvinia.hgc.sensors.readers.util;

import melvinia.util.ChainedIOException;

public class OpenConnectionException extends ChainedIOException
{
    private static final long serialVersionUID = 2797118269125185298L;

    public OpenConnectionException()
    {
        super();
    }

    public OpenConnectionException(String message)
    {
        super(message);
    }

    public OpenConnectionException(Throwable cause)
    {
        super(cause);
    }

    public OpenConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
