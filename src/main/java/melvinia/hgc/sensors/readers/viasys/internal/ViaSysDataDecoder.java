/*
 * Decodes the device's reply to one command, byte by byte, and picks the command that follows. A
 * new decoder is made for each command. Bytes other than the control bytes go into a buffer. An
 * ACK or line feed can end the reply, and then the buffer goes to the matching
 * ViaSysAM1BTDeviceInfo parser. The shared device info is updated, and nextAction is set either to
 * the next step in the fixed sequence or back to SYNC.
 */
package melvinia.hgc.sensors.readers.viasys.internal;

import java.io.ByteArrayOutputStream;

import melvinia.hgc.sensors.readers.viasys.ViaSysAM1BTConstants.States;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViaSysDataDecoder {

   private static final Logger        log        = LoggerFactory.getLogger(ViaSysDataDecoder.class);

   /**
    * Gathers every byte except NAK, NULL, sync and ACK. Carriage returns and line feeds are kept,
    * so each parser gets the reply text with its CRLF line breaks.
    */
   private ByteArrayOutputStream      data       = new ByteArrayOutputStream();

   /**
    * nextAction stays null until a reply is complete, so getNextAction means something only after
    * processByte has returned 0.
    */
   private States                     action, nextAction;
   private ViaSysAM1BTDeviceInfo deviceInfo;

   public ViaSysDataDecoder(States action, ViaSysAM1BTDeviceInfo deviceInfo) {
      this.action = action;
      this.deviceInfo = deviceInfo;
   }

   public States getNextAction() {
      return nextAction;
   }

   /**
    * Returns 0 once the response to the current action has been handled,
    * otherwise 1.
    */
   public int processByte(byte b) {

      boolean endOfReadData = false;

      switch (b) {
      case 21: // NAK
         log.info("Received NAK_CHAR");
         return 1;
      case 0:
         log.info("Received NULL");
         return 1;
      // A sync byte while syncing returns 1 at once. Otherwise it falls through to the end check,
      // which ignores it, so it also yields 1.
      case 5: // sync character
         if (action == States.SYNC) {
            log.info("Received SYNCCHAR, while trying to SYNC");
            return 1;
         }
         else {
            log.info("Received SYNCCHAR, while NOT trying to SYNC");
         }
         break;
      case 6: // ACK
         log.info("Received ACK_CHAR");
         try {
            Thread.sleep(20);
         }
         catch (InterruptedException e) {
         }
         break;

      default:
         data.write(b);
         break;
      }
      // An ACK or a line feed may complete a response.
      if ((b == 6) || (b == 10)) {
         // An ACK alone ends replies to SYNC, DISCONNECT and the setting commands. Replies to
         // READVERSION, READSETTINGS and GETNUMMEASUREMENTS need a line feed; an ACK there only
         // breaks out and returns 1.
         switch (action) {
         case SYNC:
            if (b != 6) {
               log.info("Error Syncing with ViaSys AM1+BT, trying again");
               nextAction = States.SYNC;
            }
            else {
               determineNextAction();
            }
            return 0;

         case DISCONNECT:
            if (b != 6) {
               log.info("Error disconnecting. Finish anyway.");
            }
            determineNextAction();
            return 0;
         case READVERSION:
            if (b == 10) {
               if (!deviceInfo.parseVersionInfo(data.toString())) {
                  log.info("Received invalid Version from device, try again.");
                  nextAction = States.SYNC;
               }
               else {
                  determineNextAction();
               }
               return 0;
            }
            break;
         case READSETTINGS:
            if (b == 10) {
               deviceInfo.parseSettings(data.toString());
               determineNextAction();
               return 0;
            }
            break;
         // These commands expect a bare ACK. A line feed instead is treated as a failure, and the
         // whole sequence restarts from SYNC.
         case ENABLECRC:
         case SETDAYLIGHT:
         case SETDATE:
         case SETTIME:
         case DELETEDATA:
            if (b != 6) {
               nextAction = States.SYNC;
               log.info("Invalid responce from command, " + action + ", trying again.");
            }
            else {
               determineNextAction();
            }
            return 0;
         case GETNUMMEASUREMENTS:
            if (b == 10) {
               if (!deviceInfo.parseNumMeasurements(data.toString())) {
                  log.info("Received invalid number of measurements from device, try again.");
                  nextAction = States.SYNC;
               }
               else {
                  determineNextAction();
               }
               return 0;
            }
            break;

         // The buffer is checked against the block terminator on every ACK or line feed. Earlier
         // lines of the block just return 1.
         case GETMEASUREMENTS:
            endOfReadData = isEndOfBlock();

            if (endOfReadData) {
               if (!deviceInfo.parseMeasurementBlock(data.toString())) {
                  nextAction = States.SYNC;
                  log.info("Error parsing measurements,  trying again.");
                  // Something went wrong, restart...
               }
               else {
                  determineNextAction();
               }
               return 0;
            }
            break;
         case GETKEYS:
            endOfReadData = isEndOfBlock();

            if (endOfReadData) {
               deviceInfo.parseKeyBlock(data.toString());
               determineNextAction();
               return 0;
            }
            break;
         // Any state without a handler here, such as NONE, restarts the sequence at SYNC.
         default:
            log.info("ViaSys AM1+BT: Unknown state, " + action.toString() + ", starting over.");

            // Just start over.
            nextAction = States.SYNC;
            return 0;
         }

      }

      return 1;
   }

   /**
    * Normal order: SYNC, READVERSION, then ENABLECRC only when CRC is supported, then
    * READSETTINGS, SETDAYLIGHT, SETDATE, SETTIME, GETNUMMEASUREMENTS, GETMEASUREMENTS. Next come
    * GETKEYS if there are keys, then DELETEDATA, DISCONNECT and NONE. A restart at SYNC keeps the
    * device info, so earlier measurements and block cursors carry over.
    */
   private void determineNextAction() {
      switch (action) {
      case SYNC:
         nextAction = States.READVERSION; // check firmware version
         break;
      case READVERSION:
         // Enable CRC if applicable
         if (deviceInfo.isCrcSupport()) {
            // Enable CRC
            nextAction = States.ENABLECRC;
         }
         else {
            nextAction = States.READSETTINGS;
         }
         break;
      case READSETTINGS:
         nextAction = States.SETDAYLIGHT;
         break;
      case ENABLECRC:
         nextAction = States.READSETTINGS;
         break;
      case SETDAYLIGHT:
         nextAction = States.SETDATE;
         break;
      case SETDATE:
         nextAction = States.SETTIME;
         break;
      case SETTIME:
         nextAction = States.GETNUMMEASUREMENTS;
         break;
      case DELETEDATA:
         nextAction = States.DISCONNECT;
         break;
      case GETNUMMEASUREMENTS:
         nextAction = States.GETMEASUREMENTS;
         break;
      // With 3 blocks, the cursor goes 1 to 2 and 2 to 3, each time asking for another block. At
      // 3, the next action is GETKEYS or DELETEDATA. One block is always requested, even when the
      // count is zero.
      case GETMEASUREMENTS:
         if (deviceInfo.getCurrentMeasurementBlock() < deviceInfo.getNumMeasurementBlocks()) {
            deviceInfo.incCurrentMeasurementBlock();
            nextAction = States.GETMEASUREMENTS;
         }
         else if (deviceInfo.getNumKeys() > 0) {
            nextAction = States.GETKEYS;
         }
         else {
            nextAction = States.DELETEDATA;
         }
         break;
      case GETKEYS:
         if (deviceInfo.getCurrentKeyBlock() < deviceInfo.getNumKeyBlocks()) {
            deviceInfo.incCurrentKeyBlock();
            nextAction = States.GETKEYS;
         }
         else {
            nextAction = States.DELETEDATA;
         }
         break;
      case DISCONNECT:
         nextAction = States.NONE;
         break;
      default:
         nextAction = States.SYNC;
         break;
      }
   }

   /**
    * The reply is complete only when the whole buffered text ends with this terminator line, CRLF
    * included.
    */
   private boolean isEndOfBlock() {
      String dat = data.toString();
      // A block ends with this terminator line.
      return dat.endsWith("0098540\r\n");
   }
}
