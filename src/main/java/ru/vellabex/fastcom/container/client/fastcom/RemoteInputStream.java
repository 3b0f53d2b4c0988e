/*
 * Reads the bytes of a remote file over a shared CLIConnection by sending "fstore read" commands
 * that carry the descriptor returned when the file was opened. Each read sends one command and
 * gathers the binary reply into a ByteArrayOutputStream, and a reply code of 299 is taken as end
 * of file. The constructor takes a reference on the connection and close gives it back, so the
 * connection stays open while the stream is in use. After close, mCLI is null and mFile is -1, so
 * check rejects any further read.
 */
package ru.vellabex.fastcom.container.client.fastcom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.vellabex.fastcom.container.client.tcp.CLIConnection;
import ru.vellabex.fastcom.container.client.tcp.ProtocolError;
import ru.vellabex.fastcom.container.client.tcp.RemoteError;

/**
 * External input stream to read from fastcom file storage 
 */
public class RemoteInputStream extends InputStream {
	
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
		 * Create new instance of input stream. Use FastcomFileStorage::openForRead() 
		 * instead of
		 * @param pCLI
		 * @param pFile
		 */
		protected RemoteInputStream(CLIConnection pCLI, int pFile) {
			mCLI = pCLI;
			// This reference is balanced by the release in close, so the stream keeps working even
			// if the storage object drops its own reference first.
			mCLI.addRef();
			mFile = pFile;
		}
		
		public int read() throws IOException{
			check();
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1);
			try {
				// Asks for exactly one byte; code 299 means nothing is left to read.
				int ret = mCLI.readBinary(String.format("fstore read #%d 1", mFile), bos);
				if (ret==299)
					return -1;
				// The mask keeps the result in 0..255, so a byte 0xFF returns 255 rather than -1,
				// which callers would read as end of stream.
				return bos.toByteArray()[0] & 0xFF;
			} catch(RemoteError | ProtocolError e) {
				IOException ex = new IOException("Exception " + e.getClass().getName() + " fired while reading data from remote file storage");
				ex.addSuppressed(e);
				throw ex;
			}
		}
		
		public int read(byte[] pArray, int pPos, int pLength) throws IOException{
			check();
			ByteArrayOutputStream bos = new ByteArrayOutputStream(pLength);
			try {
				// The server may send fewer than pLength bytes, so the result is the count
				// actually received, copied into pArray starting at pPos.
				int ret = mCLI.readBinary(String.format("fstore read #%d %d", mFile, pLength), bos);
				if (ret==299)
					return -1;
				byte[] aReaded = bos.toByteArray();
				int sz = aReaded.length;
				System.arraycopy(aReaded, 0, pArray, pPos, sz);
				return sz;
			} catch(ProtocolError | RemoteError e) {
				IOException ex = new IOException("Exception " + e.getClass().getName() + " fired while reading data from remote file storage");
				ex.addSuppressed(e);
				throw ex;
			}
		}
		
		public int read(byte[] pArray) throws IOException{
			return read(pArray, 0, pArray.length);
		}
		
		/** Close remote input stream
		 * 
		 */
		public void close() throws IOException {
			// Closing an already closed stream returns quietly, so close may be called more than
			// once.
			if (mFile < 0)
				return;
			check();
			try {
				mCLI.runCommand(String.format("fstore close #%d", mFile));
			} catch (RemoteError | ProtocolError e) {
				IOException ex = new IOException("Exception " + e.getClass().getName() + " fired while reading data from remote file storage");
				ex.addSuppressed(e);
				throw ex;
			} finally {
				// The reference is released and the stream marked closed even when the close
				// command fails, so a second close does nothing.
				mCLI.release();
				mCLI = null;
				mFile = -1;
			}
		}

}
