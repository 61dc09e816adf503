package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * TNT Bluetooth low energy manager that supports BLE peripherals.
 *
 */
public class TNTBLEManager {

    /**
     * Status of {@link TNTBLEManager}.
     *
     */
    public static class TNTBLEManagerState {
        /** Not ready. The initialization is not completed. */
        public static final int NOT_READY = 0;
        /** Ready to connect with the peripherals. */
        public static final int READY = 1;
        /** Connecting with or searching for the peripherals. */
        public static final int CONNECTING = 2;
        /** BLEManager is stopping the connection or searching the peripherals. */
        public static final int CANCELING_CONNECTION = 3;

		private TNTBLEManagerState() {
		}
    }

    /**
     * {@link TNTBLEManager} is notified status changes by {@code TNTBLEManagerListener}.
     * 
     *
     */
    public interface TNTBLEManagerListener {

        /**
         * Reports {@link TNTBLEManager} is connected with the peripheral.
         * @param manager {@link TNTBLEManager} that response this notifications.
         * @param peripheral peripheral that {@link TNTBLEManager} is connected.
         * @param deviceInfo device information written in peripheral.
         */
        void onTNTBLEPeripheralConnected(TNTBLEManager manager, TNTBLEPeripheral peripheral, TNTDeviceInformation deviceInfo);

        /**
         * Reports {@link TNTBLEManager} is disconnected with the peripheral.
         * @param manager {@link TNTBLEManager} that response this notifications.
         * @param peripheral the peripheral that {@link TNTBLEManager} was disconnected with.
         * @param reason reason code of disconnection.
         */
        void onTNTBLEPeripheralDisconnected(TNTBLEManager manager, TNTBLEPeripheral peripheral, int reason);
        /**
         * Reports {@link TNTBLEManager} is failed to connect with the peripheral.
         * @param manager {@link TNTBLEManager} that response this notifications.
         * @param peripheral the peripheral that {@link TNTBLEManager} was connecting to. Otherwise - If the peripheral is not found - empty value.
         * @param reason reason code of connection failure.
         */
        void onTNTBLEPeripheralConnectionFailed(TNTBLEManager manager, TNTBLEPeripheral peripheral, int reason);
        
        /**
         * Reports the request of connection with the peripheral is ignored.
         * @param manager {@link TNTBLEManager} that response this notifications.
         * @param reason reason code of ignorance.
         */
        void onTNTBLEPeripheralConnectionIgnored(TNTBLEManager manager, int reason);
        
        /**
         * Reports the status of {@link TNTBLEManager} is updated.
         * @param newState current status.
         */
        void onTNTBLEManagerStateUpdated(int newState);
    }

    /**
     * LE scan callback used while searching for the peripherals.
     * 
     *
     */
    final class LeScanner
    		implements BluetoothAdapter.LeScanCallback{

    	/**
    	 * Keeps the enclosing manager so scan results reach its synchronized onDeviceFound.
    	 */
    	private TNTBLEManager manager = TNTBLEManager.this;
    	/**
    	 * Volatile and cleared under the manager's lock, which onLeScan takes, so no result is
    	 * forwarded once stopLeScan has begun, even if the adapter still delivers one.
    	 */
    	private volatile boolean mScanning = true;
    	private final BluetoothAdapter mAdapter;

    	public LeScanner(final BluetoothAdapter adapter){
    		this.mAdapter = adapter;
    	}

    	/**
    	 * Starts LE scanning.
    	 * @see android.bluetooth.BluetoothAdapter#startLeScan(android.bluetooth.BluetoothAdapter.LeScanCallback)
    	 */
    	public final boolean startLeScan(){
    		return mAdapter.startLeScan(this);
    	}
    	/**
    	 * Stops LE scanning.
    	 * @see android.bluetooth.BluetoothAdapter#stopLeScan(android.bluetooth.BluetoothAdapter.LeScanCallback)
    	 */
    	public final synchronized void stopLeScan(){
    		this.mScanning = false;
    		this.mAdapter.stopLeScan(this);
    	}
    	@Override
    	public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord){
    		// Results arriving after stopLeScan are dropped here.
    		synchronized (this.manager) {
    			if(this.mScanning)
    				this.manager.onDeviceFound(device, scanRecord);
    		}
    	}
    }

    static {
    	Log.i("TNTBLE", "TNTBLE for Android ver. 1.2.0 (lib version: 2.2.0. build: 20150327)");
    }

    /**
     * The service UUID that is used in the current connection.
     * @see #connect(String, UUID, int, boolean)
     */
    UUID serviceUuid;
    /**
     * The Context that was passed to the constructor.
     */
    final Context context;
    /** Bluetooth adapter used to connect with peripherals.  */
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Instance of {@link TNTBLEPeripheral} that is connected now.
     * @see #connect(String, UUID, int, boolean)
     * @see #cancelConnection()
     */
    TNTBLEPeripheral peripheral;
    /** The LE scanner enabled while connecting with the peripheral. */
    private LeScanner scanner;

    /** The status of this instance */
    volatile int state = 0;
    /** The Handler used to run the tasks. */
    Handler workerHandler;
    /**
     * The product code of the peripheral to connect.
     * @see #connect(String, UUID, int, boolean)
     */
    int deviceType;
    /**
     * The bluetooth address of the peripheral to connect.
     * @see #connect(String, UUID, int, boolean)
     */
    private String targetAddress;
    /**
     * Loaded once in the constructor; a read failure makes construction throw IOException.
     */
    private final ServerConfig serverConfig;
    /** List of the executable tasks to connect with the peripherals. */
    ArrayList pendingTasks = new ArrayList();
    /** The listener notified status changes. */
    TNTBLEManagerListener listener;
    /** Callback handler */
    Handler listenerHandler;
    
    private boolean insightLogEnabled = true;

    /**
     * Receives state changes of the Bluetooth adapter.
     *
     */
    private final BroadcastReceiver stateReceiver = new AdapterStateReceiver(this);


    /**
     * Callbacks from {@link TNTBLEPeripheral}.
     */
    
    final TNTBLEPeripheral.Callback peripheralCallback = new BtUtil(this);
    
    /**
     * Create an instance enables to connect with the peripherals.
     * @param context application context
     * @throws IOException thrown if the server configuration cannot be read.
     */
    public TNTBLEManager(final Context context) throws IOException {
        this.context = context;
        
        // Server configuration
        this.serverConfig =  ServerConfig.load(this.context);
        
        // Bluetooth adapter
        HandlerThread handlerThread = new HandlerThread(getClass().getCanonicalName());
        // Peripheral tasks, scan start and scan timeout all run on this dedicated looper;
        // releasePeripheral(true) quits it, after which posted tasks no longer run.
        handlerThread.start();
        this.workerHandler = new Handler(handlerThread.getLooper());
        BluetoothManager bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        // Starts in NOT_READY when the adapter is off; AdapterStateReceiver is registered next to
        // follow later adapter changes.
        if(this.bluetoothAdapter.isEnabled())
            setState(TNTBLEManagerState.READY);
        this.context.registerReceiver(this.stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    
    
    /**
     * Notifies components that the connection with the peripheral is failed.
     * @param reason reason code of connection failure.
     */
    synchronized void notifyConnectionFailed(final int reason){
    	// Drops any peripheral first, so the state returns to READY before the listener hears of
    	// the failure.
    	releasePeripheral(/*quit = */false);
        if(this.listener != null){
            if(this.listenerHandler != null)
            	this.listenerHandler.post(new ConnectionFailedNotifier(this, reason));
            else{
            	// The peripheral argument is always null here, also on the posted path by way of
            	// ConnectionFailedNotifier.
            	this.listener.onTNTBLEPeripheralConnectionFailed(this, null, reason);
            }
        }
    }

    /**
     * Called when the peripheral is found that is advertising TNT services.
     * @param device the found device
     * @param advertisedData advertising data
     */
    private synchronized void onDeviceFound(final BluetoothDevice device, final byte[] advertisedData){
    	// A cancel request arriving while scanning ends the scan on the next result instead of
    	// connecting.
    	if(this.state == TNTBLEManagerState.CANCELING_CONNECTION){
    		stopScan();
    		releasePeripheral(/*quit = */false);
    		setState(TNTBLEManagerState.READY);
    		return;
    	}
    	// A null device is treated as a failed search and reported with reason 4.
    	if(device == null){
    		stopScan();
    		releasePeripheral(false);
    		setState(TNTBLEManagerState.READY);
    		notifyConnectionFailed(4);
    		return;
    	}

		BtUtil.AdvertiseData aData = BtUtil.AdvertiseData.parse(advertisedData);
    	String deviceName = aData.name;
		if (deviceName == null) {
			// A device that advertises no name is known by its alias.
			deviceName = BtUtil.getDeviceAlias(device);
		}
    	String deviceAddr = device.getAddress();
    	if (deviceName != null) {
    		deviceName = deviceName.trim();
    	}
    	if (deviceAddr != null) {
    		deviceAddr = deviceAddr.trim();
    	}
		// Only devices advertising exactly this name, after trimming, are considered.
		if (!"TNT_PAIR".equals(deviceName)) {
			return;
		}
		// With no target address any matching device is accepted; the comparison uses the
		// untrimmed address.
		if( targetAddress != null ? !targetAddress.equals(device.getAddress()) : false){
				return;
		}
		// The scan stops on the first accepted device; the null check after it keeps a second
		// result from replacing a peripheral already being set up.
		stopScan();
		if(this.peripheral != null)
			return;
		try{
			this.peripheral = new TNTBLEPeripheral(this.context, this, this.workerHandler, device, this.deviceType);
			this.peripheral.setCallback(this.peripheralCallback);
			this.peripheral.connect(this.serviceUuid);
		}
		catch (IllegalStateException e) {
    		// A constructor or connect failure is reported with reason 0 and leaves the manager
    		// READY.
    		releasePeripheral(/*quit = */false);
    		setState(TNTBLEManagerState.READY);
	    	notifyConnectionFailed(0);
		}
    }

    /**
     * Disconnects from the peripheral, close this instance and close workerHandler if {@code quit = true}.
     * If the peripheral is connected with instance, disconnect procedure will be called asynchronously.
     *
     * @param quit informs the thread of {@link TNTBLEManager} looper quits if this parameter is {@code true}.
     */
    synchronized void releasePeripheral(final boolean quit){

    	if(this.peripheral != null){
    		// Disconnects from the peripheral.
    		if(this.peripheral.getState() == 0){
    			this.peripheral = null;
    			if(quit){
    				this.workerHandler.getLooper().quit();
    				setState(TNTBLEManagerState.NOT_READY);
    			}
    			else
    				setState(TNTBLEManagerState.READY);
    		}
    		else{
    			// Delegate to close this instance.
    			ReleaseCallback callback = new ReleaseCallback(this, quit);
    			this.peripheral.setCallback(callback);
    			this.peripheral.disconnect();
    		}
    	}
    	else{
			if(quit){
				this.workerHandler.getLooper().quit();
				setState(TNTBLEManagerState.NOT_READY);
			}
			else
				setState(TNTBLEManagerState.READY);
		}
    }

    /**
     * Cancels pending task that will be executed after connecting.
     */
    private synchronized void cancelPendingTasks(){
    	// Removes tasks that have not yet run from the worker queue; a task already running is
    	// unaffected.
    	for(Runnable task : (ArrayList<Runnable>) this.pendingTasks)
    		this.workerHandler.removeCallbacks(task);
    	this.pendingTasks.clear();
    }

    /**
     * Updates status of this instance and notify to {@code TNTBLEManagerListener} if the new status value is different from the current value.
     *
     * @param newState new status
     * @see TNTBLEManagerState
     */
    final synchronized void setState(final int newState){
    	// Repeated values are ignored, so listeners only hear of real changes.
    	if(this.state == newState)
    		return;
    	this.state = newState;
        if(this.listener != null){
            if(this.listenerHandler != null){
            	// StateUpdateNotifier is given the manager, not the value, so it may report a
            	// later state than this one.
            	this.listenerHandler.post(new StateUpdateNotifier(this));
            }
            else{
            	this.listener.onTNTBLEManagerStateUpdated(this.state);
            }
        }
    }
    /**
     * Starts scanning of LE peripherals.
     */
    final synchronized void startScan(){
    	cancelPendingTasks();
    	this.scanner = new LeScanner(this.bluetoothAdapter);
    	// When the scan fails to start, the timeout is still scheduled below.
    	if(!this.scanner.startLeScan()){
    		Log.i("TNTBLE", "failed to startLeScan");
    		stopScan();
    	}
    	// Respond to scan timeout
    	Runnable callback = new ScanTimeoutTask(this);
    	this.pendingTasks.add(callback);
    	// Scan timeout of 5 000 ms; ScanTimeoutTask runs unless stopScan or cancelPendingTasks
    	// removes it first.
    	this.workerHandler.postDelayed(callback, 5 * 1000);
    }

    /**
     * cancels scanning of LE peripherals
     */
    final synchronized void stopScan(){
    	cancelPendingTasks();
    	if(this.scanner != null){
    		this.scanner.stopLeScan();
    		this.scanner = null;
    	}
    }

    /**
     * @return server configuration
     */
    final ServerConfig getServerConfig(){
    	return this.serverConfig;
    }

    /**
     * call this if you want to cancel connection and reset the state of BLEManager.
     */
    public synchronized void cancelConnection(){
    	cancelPendingTasks();
		// In NOT_READY there is no scan or peripheral to release, and releasePeripheral would
		// otherwise move the state to READY.
		if(this.state != TNTBLEManagerState.NOT_READY){
			stopScan();
			releasePeripheral(false);
		}
    }

    /**
     * Schedules connect operation with LE scanning.
     * @param productCode device type to be connected.
     */
    public synchronized void connect(final int productCode) {
    	this.connect(/*address = */null, /*serviceUUID = */null, productCode, /*scan = */true);
    }

    /**
     * Schedules connect operation.
     * @param address address of the peripheral
     * @param serviceUuid service UUID to be connected
     * @param productCode product code of the peripheral to be connected
     * @param scan {@code true} if the connection process starts with LE scan. Otherwise, it does not scan for LE devices.
     */
    public synchronized void connect(final String address, final UUID serviceUuid, final int productCode, boolean scan){
		// Calls outside READY are rejected with reason 6; this callback is called directly, never
		// through listenerHandler.
		if (this.state != TNTBLEManagerState.READY) {
			if (this.listener != null) {
				this.listener.onTNTBLEPeripheralConnectionIgnored(this, 6);
			}
			return;
		}
		this.targetAddress = address;
		this.serviceUuid = serviceUuid;
		this.deviceType = productCode;
		
		cancelPendingTasks();
		if(scan){
			// Try to connect with LE scanning
	    	Runnable callback = new ScanStartTask(this);
	    	this.pendingTasks.add(callback);
	    	this.workerHandler.post(callback);
		
			setState(TNTBLEManagerState.CONNECTING);
		}
		else{
			// getRemoteDevice throws IllegalArgumentException for an invalid or null address, so
			// the direct path needs a valid address.
			BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(this.targetAddress);
			// A direct connect needs an already bonded device; any other case fails at once with
			// reason 5.
			if(device != null && device.getBondState() ==  BluetoothDevice.BOND_BONDED){
				// Try to connect without LE scanning
				Runnable callback = new DirectConnectTask(this, device);
		    	this.pendingTasks.add(callback);
		    	this.workerHandler.post(callback);
			
				setState(TNTBLEManagerState.CONNECTING);
			}
			else{
				notifyConnectionFailed(5);
			}
		}
	}

    /**
     *  アプリ独自のサービス UUID を作成する。
     * @return サービス uuid
     */
    public UUID createApplicationUUID(){
    	// Each call returns a new random UUID.
    	return UUID.randomUUID();
    }
    
    /**
     * Terminates connection and release resources associated with this instance.
     * Please call this at the onDestroy() method.
     */
    public synchronized void destroy() {
    	// Stops the scan before releasing so no late result starts a new connection; with a
    	// connected peripheral the looper quit is completed later by ReleaseCallback.
    	stopScan();
		releasePeripheral(true);
		this.context.unregisterReceiver(this.stateReceiver);
		setState(TNTBLEManagerState.NOT_READY);
    }

	/**
	 * Gets state of this instance.
	 *
	 * @return {@link TNTBLEManagerState#READY} means this instance is ready to connect with peripherals.
	 * @see TNTBLEManagerState
	 */
	public synchronized int getState() {
		return this.state;
	}
	
    /**
     * @return 設定が有効なら true
     */
    public boolean isInsightLogEnable(){
    	return insightLogEnabled;
    }
    
    /**
     * Registers a listener that is notified state changes of this instance.
     * This is equal to setTNTBLEManagerListener(listener, null).
     *
     * @param listener listener that is notified state changes
     * @see #setTNTBLEManagerListener(TNTBLEManagerListener, Handler)
     */
    public synchronized void setTNTBLEManagerListener(final TNTBLEManagerListener listener){
        this.setTNTBLEManagerListener(listener, null);
    }

    /**
     * Registers a listener that is notified state changes of this instance.
     *
     * @param listener listener that is notified state changes
     * @param listenerHandler handler for calling callbacks
     */
    public synchronized void setTNTBLEManagerListener(final TNTBLEManagerListener listener, Handler listenerHandler){
        this.listener = listener;
        this.listenerHandler = listenerHandler;
    }
    
}
