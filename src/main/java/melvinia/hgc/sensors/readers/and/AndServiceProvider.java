package melvinia.hgc.sensors.readers.and;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import melvinia.hgc.sensors.SensorMeasurement;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.util.concurrency.Signal;
import melvinia.wires.ServiceProvider;
import melvinia.wires.connections.StreamConnectionProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates the provision of the service to A&D sensor device requests.
 */
public class AndServiceProvider implements ServiceProvider {
	/**
	 * With a zero delay the task runs at once, so the batching window is in effect disabled and
	 * the first connection with readings usually wins.
	 */
	private static final int MILLIS_TO_WAIT_FOR_ADDITIONAL_READINGS = 0;
	private static final Logger log = LoggerFactory.getLogger(AndServiceProvider.class);
	private StreamConnectionProcessorFactory processorFactory;
	/** Where the readings will be filled in from a request to this service. */
	private SensorReadingSink externalReadingSink;
	/** Timer which wakes up at the end of the window for batching readings. */
	private Timer timer;
	private TimerTask recordReadingsTask;
	/**
	 * Signal to be raised when the reading is available from the timer thread.
	 */
	private Signal readingReceivedSignal;

	public AndServiceProvider(
			StreamConnectionProcessorFactory processorFactory,
			SensorReadingSink readingSink,
			Signal readingReceivedSignal) {
		this.processorFactory = processorFactory;
		this.externalReadingSink = readingSink;
		this.readingReceivedSignal = readingReceivedSignal;
		this.timer = new Timer(true);
	}

	@Override
	public void processConnection(InputStream input, OutputStream output, int receiveMTU)
			throws IOException {
		log.debug("connection established");
		SensorReadingSink recentReadings = new SensorReadingSink();
        StreamConnectionProcessor processor = processorFactory.createProcessor(recentReadings);
		// Fills recentReadings, a sink private to this connection; the shared sink is touched only
		// by the timer task.
		processor.process(input, output, receiveMTU);
		SensorMeasurement[] readings = new SensorMeasurement[recentReadings.mainReading().getMeasurements().size()];
        SensorMeasurement[] readingsArray = recentReadings.mainReading().getMeasurements().toArray(readings);
        holdReadingsIfAny(readingsArray, recentReadings.mainReading().getMeasurementTime(), recentReadings.getBatteryStatus());
	}

	private void holdReadingsIfAny(
			SensorMeasurement[] recentReadings,
			Date readingTime,
            String batteryStatus) {
		// ordering on event arrival is not guaranteed (synchronize)
		if (recentReadings.length > 0)
			holdReadings(recentReadings, readingTime, batteryStatus);
		else
			log.debug("no new readings from this connection");
	}

	/**
	 * Synchronised, so overlapping connections replace the pending task one at a time.
	 */
	private synchronized void holdReadings(
			SensorMeasurement[] recentReadings,
			Date readingTime,
            String batteryStatus) {
		try {
			log.debug("discarding previous set of readings (if any)");
			// Throws if the pending task has already run, meaning the readings were delivered and
			// the listener was woken.
			cancelPriorReadings();
		} catch (IllegalStateException e) {
			log.warn("more readings received after accepting others as the latest -- discarding new data");
			return;
		}
		recordReadingsTask = new RecordReadingsTask(recentReadings, readingTime, batteryStatus);
		// The timer thread created in the constructor is cancelled once the task has run.
		timer.schedule(recordReadingsTask, MILLIS_TO_WAIT_FOR_ADDITIONAL_READINGS);
		log.debug("started timer for additional readings");
	}

	/**
	 * Cancel the readings task.
	 * 
	 * @throws IllegalStateException
	 *             if the task has already run, i.e. it has sent the readings.
	 */
	private synchronized void cancelPriorReadings() {
		try {
			if ((recordReadingsTask != null) && (!recordReadingsTask.cancel())) {
				throw new IllegalStateException("readings have already been sent");
			}
		} finally { recordReadingsTask = null; }
	}

	private class RecordReadingsTask extends TimerTask {
		private final SensorMeasurement[] readings;
		private final Date readingTime;
        private final String batteryStatus;

        public RecordReadingsTask(
				SensorMeasurement[] recentReadings,
				Date readingTime,
                String batteryStatus) {
			this.readings = recentReadings;
			this.readingTime = readingTime;
            this.batteryStatus = batteryStatus;
		}
		@Override
		public void run() {
			addReadings(externalReadingSink, readings);
			externalReadingSink.mainReading().setMeasurementTime(readingTime);
            externalReadingSink.setBatteryStatus(batteryStatus);
			log.debug("recorded readings");
			// Wakes the thread blocked in listen, which then stops the service.
			readingReceivedSignal.raiseSignal();
			log.debug("raised reading-received signal");
			timer.cancel();
		}

		private void addReadings(
				SensorReadingSink external,
				SensorMeasurement[] recentReadings) {
			external.mainReading().getMeasurements().addAll(Arrays.asList(recentReadings));
		}
	}
}
