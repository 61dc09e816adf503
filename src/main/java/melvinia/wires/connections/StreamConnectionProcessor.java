package melvinia.wires.connections;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles the streams of one connection, numbered by request.
 */
public interface StreamConnectionProcessor {

	public void process(InputStream inputStream, OutputStream outputStream, int requestNumber) throws IOException;

}
