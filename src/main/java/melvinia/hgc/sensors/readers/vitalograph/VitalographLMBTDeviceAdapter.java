/*
 * Couples a link layer with a command factory and a single data decoder. sendCommand turns a code
 * into a framed command and writes it. waitForResponse feeds incoming bytes to the decoder until
 * it holds data, and getReading and getDeviceId then return what that decoder parsed. The decoder
 * is created once and reused, and the link resets it at the start of every wait, so results
 * reflect only the most recent response.
 */
package melvinia.hgc.sensors.readers.vitalograph;

import java.io.IOException;

import melvinia.hgc.sensors.readers.vitalograph.internal.VitalographDataDecoder;
import melvinia.util.ValidationUtils;
import melvinia.util.concurrency.Timeout;
import melvinia.util.concurrency.TimeoutException;

public class VitalographLMBTDeviceAdapter {
    
    private VitalographLMBTLinkLayerAdapter link;
    private VitalographLMBTCommandFactory commands;
    private VitalographDataDecoder dataDecoder;
    
    public VitalographLMBTDeviceAdapter(VitalographLMBTLinkLayerAdapter link, VitalographLMBTCommandFactory commands) {

        ValidationUtils.verifyThatArgumentIsNotNull("link layer adapter", link);
        ValidationUtils.verifyThatArgumentIsNotNull("command factory", commands);
        
        this.link = link;
        this.commands = commands;
        
        dataDecoder = new VitalographDataDecoder();
        
    }
    
    public void sendCommand(byte cmd) throws IOException {
        link.send(commands.getCommand(cmd));
    }

    public void waitForResponse(boolean debugMode, boolean printStackTrace) throws IOException, InterruptedException {
        try {
            // Timeout.never() is not expected to expire, so a TimeoutException here is treated as
            // an unexpected failure and rethrown unchecked.
            waitForResponse(Timeout.never(), debugMode, printStackTrace);
        } catch (TimeoutException e) {
            throw new RuntimeException("timeout reported unexpectedly");
        }
    }
    
    public void waitForResponse(Timeout timeout, boolean debugMode, boolean printStackTrace) throws IOException, InterruptedException, TimeoutException {
        ValidationUtils.verifyThatArgumentIsNotNull("timeout", timeout);
        link.getResponse(dataDecoder, timeout, debugMode, printStackTrace);
    }
    
    public VitalographReading getReading() {
        return dataDecoder.getReading();
    }

    public String getDeviceId() {
        return dataDecoder.getDeviceId();
    }

}
