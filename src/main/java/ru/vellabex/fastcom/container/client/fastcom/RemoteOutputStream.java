/*
 * Writes bytes to a remote file over a shared CLIConnection. Each write is a two-step exchange: an
 * "fstore write" command announces a block, then writeBinary sends the block itself. The reply
 * code to the announcement decides what happens next. As with the input stream, a connection
 * reference is held from construction until close.
 */
package ru.vellabex.fastcom.container.client.fastcom;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import ru.vellabex.fastcom.container.client.tcp.CLIConnection;
import ru.vellabex.fastcom.container.client.tcp.ProtocolError;
import ru.vellabex.fastcom.container.client.tcp.RemoteError;

public class RemoteOutputStream extends OutputStream {
	
	// fastcom connection
		private CLIConnection mCLI = null;
		// file descriptor on the remote side
		private int mFile = -1;

		/**
		 * check connection state
		 * 
		 * @throws IOException
		 *             if have problems
		 */
		private void check() throws IOException {
			if (mCLI == null || false == mCLI.isConnected()) {
				throw new IOException("Not connected to remote storage");
			}
			if (mFile<0)
				throw new IOException("Stream is closed");
		}
		
		/**
		 * Create new instance of output stream. Use FastcomFileStorage::openForWrite() 
		 * instead of
		 * @param pCLI
		 * @param pFile
		 */
		protected RemoteOutputStream(CLIConnection pCLI, int pFile) {
			mCLI = pCLI;
			mCLI.addRef();
			mFile = pFile;
		}

	@Override
	public void write(int b) throws IOException {
		// The cast keeps only the low 8 bits, and each single byte costs a full command round
		// trip.
		byte[] buf = new byte[1];
		buf[0] = (byte)b;
		write(buf);
	}

	@Override
	public void write(byte[] buf) throws IOException {
		try {
			check();
			int ret = mCLI.runCommand(String.format("fstore write #%d", mFile));
			// Codes 200–299 mean the block was refused, and codes 300–399 other than 301 name a
			// transfer mode this code cannot speak. Any other code lets the data go.
			if (ret >= 200 && ret <= 299 )
				throw new ProtocolError("Remote storage dont accept data block");
			if (ret >= 300 && ret <= 399 && ret!=301 )
				throw new ProtocolError("Remote storage uses unsupported binary transfer protocol ("+ret+")");
			mCLI.writeBinary(buf);
		} catch (RemoteError | ProtocolError e) {
			IOException ex = new IOException("Exception " + e.getClass().getName() + " fired while writing data to remote file storage");
			ex.addSuppressed(e);
			throw ex;
		}
	}
	
	
	@Override
	public void write(byte[] buf, int pPos, int pLength) throws IOException{
			// A whole array is sent without copying. A slice is copied first, so pPos 2 and
			// pLength 3 send buf[2] through buf[4].
			if (pPos==0 && pLength==buf.length){
				write(buf);
			} else {
				write(Arrays.copyOfRange(buf, pPos, pPos+pLength));
			}
	}
	
	/**
	 * Close remote output stream
	 */
	public void close() throws IOException {
		if (mFile<0)
			return;
		check();
		try {
			mCLI.runCommand(String.format("fstore close #%d", mFile));
		} catch (RemoteError | ProtocolError e) {
			IOException ex = new IOException("Exception " + e.getClass().getName() + " fired while closing file on remote storage");
			ex.addSuppressed(e);
			throw ex;
		} finally {
			// Runs even if the close command fails, so the reference is always returned and the
			// stream ends up closed.
			mCLI.release();
			mCLI = null;
			mFile = -1;
		}
	}

}
