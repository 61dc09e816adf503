/*
 * Device-level facade over the link layer. sendCommand wraps a States value and the device info in
 * a new ViaSysAM1BTCommand and has the link write it. waitForResponse has the link feed incoming
 * bytes to a decoder until the decoder reports it is done.
 */
package melvinia.hgc.sensors.readers.viasys;

import java.io.IOException;

import melvinia.hgc.sensors.readers.viasys.ViaSysAM1BTConstants.States;
import melvinia.hgc.sensors.readers.viasys.internal.ViaSysAM1BTDeviceInfo;
import melvinia.hgc.sensors.readers.viasys.internal.ViaSysDataDecoder;
import melvinia.util.ValidationUtils;
import melvinia.util.concurrency.Timeout;
import melvinia.util.concurrency.TimeoutException;

public class ViaSysAM1BTDeviceAdapter
{
    private ViaSysAM1BTLinkLayerAdapter link;
    private ViaSysAM1BTCommandFactory commands;
    
    public ViaSysAM1BTDeviceAdapter(ViaSysAM1BTLinkLayerAdapter link,
            ViaSysAM1BTCommandFactory commandFactory)
    {
        // Only the link is checked, so the command factory may be null.
        ValidationUtils.verifyThatArgumentIsNotNull("link layer adapter", link);
        
        this.link = link;
        this.commands = commandFactory;
    }
    
    public void sendCommand(States cmd, ViaSysAM1BTDeviceInfo device) throws IOException
    {
        ViaSysAM1BTCommand c = new ViaSysAM1BTCommand(cmd, device);
        link.send(c);
    }
    
    public void waitForResponse(ViaSysDataDecoder dec) throws IOException, InterruptedException 
    {
        try
        {
            // A TimeoutException is not expected with a never-expiring timeout, so any that does
            // occur is rethrown as unchecked rather than declared.
            waitForResponse(dec, Timeout.never());
        }
        catch (TimeoutException e)
        {
            throw new RuntimeException("timeout reported unexpectedly");
        }
    }
    
    public void waitForResponse(ViaSysDataDecoder dec, Timeout timeout) throws IOException,
            InterruptedException, TimeoutException
    {
        // Checking here covers both overloads before the link is touched.
        ValidationUtils.verifyThatArgumentIsNotNull("timeout", timeout);
        
        link.getResponse(dec, timeout);
    }
}
