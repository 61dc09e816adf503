/*
 * Runs an HDP exchange over a socket's input and output streams as a loop on a shared state field.
 * The loop itself never sets state, so whether it moves between READ and WRITE or ends at DONE
 * depends on setState calls. The reader and writer are able to make those calls because each is
 * given this processor.
 */
package melvinia.hgc.sensors.readers.hdp.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HdpDataProcessor {

    private HdpConstants.State state = HdpConstants.State.READ;
    private HdpConstants.Action action = HdpConstants.Action.NONE;

    private HdpDataReader reader;
    private HdpDataWriter writer;

    public HdpConstants.Action getAction() {
        return action;
    }

    public void setAction(HdpConstants.Action action) {
        this.action = action;
    }

    public HdpConstants.State getState() {
        return state;
    }

    public void setState(HdpConstants.State state) {
        this.state = state;
    }

    public HdpDataReader getReader() {
        return reader;
    }

    public void setReader(HdpDataReader reader) {
        this.reader = reader;
    }

    public HdpDataWriter getWriter() {
        return writer;
    }

    public void setWriter(HdpDataWriter writer) {
        this.writer = writer;
    }

    /**
     * Replaces any reader or writer set earlier and does not reset state, so after a run that
     * ended in DONE, a second call returns at once. The last Short read goes to the writer. If
     * state is WRITE on entry, the first write receives null.
     */
    public void process(InputStream socketIn, OutputStream socketOut, int length) throws IOException {
        reader = new HdpDataReader(this, socketIn);
        writer = new HdpDataWriter(this, socketOut);

        Short tmp = null;
        while (state != HdpConstants.State.DONE) {
            if (state == HdpConstants.State.READ) {
                tmp = reader.read();
            } else {
                writer.write(tmp);
            }
        }
    }
}
