package ru.vellabex.fastcom.container.client.fastcom;

/**
 * Remote fastcom container connection
 */
public class StoredConnection {	

	/**
	 * Immutable host, port and SSL flag; the constructor does no validation of these values.
	 */
	private final String mHost;
	private final int mPort;
	private final boolean mSSL;
	
	public StoredConnection(String pHost, int pPort, boolean pSSL){
		mHost = pHost;
		mPort = pPort;
		mSSL = pSSL;
	}
	
	/** Get host name
	 * 
	 * @return host name of this connection 
	 */
	public String getHost(){
		return mHost;
	}
	
	/** Get port number
	 * 
	 * @return port number of this connection 
	 */
	public int getPort(){
		return mPort;
	}
	
	/**
	 * Check use ssl or not
	 * @return is using secure channel
	 */
	public boolean isSSL() {
		return mSSL;
	}

}
