/*
 * Opens two kinds of connection, each configured by a string map: service connections that accept
 * incoming streams, and stream connections opened in a given ConnectionMode. The constants supply
 * keys and values for those maps, with their spelling kept as it stands.
 */
package melvinia.wires;

import java.io.IOException;
import java.util.Map;

public interface ConnectionFactory {
	
	public static final String HEALTH_PROFILE_SOURCE_SERVICE_NAME = "HealthDeviceProfile";
	
	public static final String HEALTH_PROFILE_SOURCE_DATA_TYPE_BP = Integer.toString(4103);
	
	public static final String SERVICE_CONNETION_PARAM_SERVICE_NAME = "serviceName";
	
	public static final String SERVICE_CONNETION_PARAM_PROFILE_TYPE = "profileType";

	public ServiceConnectionHandle openServiceConnection(Map<String, String> map) throws IOException;

	public StreamConnectionHandle openStreamConnection(Map<String, String> map, ConnectionMode connectionMode) throws IOException;

}
