/*
 * Drives a request-and-reply exchange with the device by alternating a reader and a writer that
 * share this object's state and action. Each reader step takes one byte and each writer step sends
 * one command. After each step it sets the next action and state, so control passes back and forth
 * until some step sets DONE.
 */
package melvinia.hgc.sensors.readers.omron.internal;

import static melvinia.hgc.sensors.readers.omron.internal.Omron708BTConstants.Action.START;
import static melvinia.hgc.sensors.readers.omron.internal.Omron708BTConstants.State.DONE;
import static melvinia.hgc.sensors.readers.omron.internal.Omron708BTConstants.State.READ;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import melvinia.hgc.sensors.readers.omron.internal.Omron708BTConstants.Action;
import melvinia.hgc.sensors.readers.omron.internal.Omron708BTConstants.State;

public class Omron708BTDataProcessor {

    private Omron708BTDataReader reader;
    private Omron708BTDataWriter writer;
    /**
     * Starts in READ with START, so the first step waits for the device's READY greeting.
     */
    private State state = READ;
    private Action action = START;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Omron708BTDataReader getReader() {
        return reader;
    }

    public void setReader(Omron708BTDataReader reader) {
        this.reader = reader;
    }

    public Omron708BTDataWriter getWriter() {
        return writer;
    }

    public void setWriter(Omron708BTDataWriter writer) {
        this.writer = writer;
    }

    public void process(InputStream in, OutputStream out, int size) throws IOException {

        // A new reader and writer are made on each call, replacing any set through the setters.
        // State and action are not reset, so a second call made after DONE returns at once.
        reader = new Omron708BTDataReader(this, in);
        writer = new Omron708BTDataWriter(this, out);

        // Each pass hands one step to the reader or the writer. The loop ends only when one of
        // them sets DONE, either after a rejected reply or after HANG_UP.
        while (state != DONE) {
            if (state == READ) reader.read();
            else writer.write();
        }

    }
}
