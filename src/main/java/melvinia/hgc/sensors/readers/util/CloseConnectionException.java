/*
 * Exception type that adds nothing to ChainedIOException except its own type, so callers can catch
 * it on its own. Each of its four constructors passes the message and cause through unchanged.
 */
package melvinia.hgc.sensors.readers.util;

import melvinia.util.ChainedIOException;

public class CloseConnectionException extends ChainedIOException
{
    private static final long serialVersionUID = 2797118269125185298L;

    public CloseConnectionException()
    {
        super();
    }

    public CloseConnectionException(String message)
    {
        super(message);
    }

    public CloseConnectionException(Throwable cause)
    {
        super(cause);
    }

    public CloseConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
