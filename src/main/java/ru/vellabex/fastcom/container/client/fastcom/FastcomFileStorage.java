package ru.vellabex.fastcom.container.client.fastcom;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import ru.vellabex.fastcom.container.client.tcp.AgentClientException;
import ru.vellabex.fastcom.container.client.tcp.Answer;
import ru.vellabex.fastcom.container.client.tcp.AnswerCallback;
import ru.vellabex.fastcom.container.client.tcp.CLIConnection;
import ru.vellabex.fastcom.container.client.tcp.MultipleExceptions;
import ru.vellabex.fastcom.container.client.tcp.ProtocolError;
import ru.vellabex.fastcom.container.client.tcp.ReferenceCounter;
import ru.vellabex.fastcom.container.client.tcp.RemoteError;

/**
 * Remote fastcom file storage connection
 */
public class FastcomFileStorage implements Closeable, ReferenceCounter {

	// fastcom connection
	private final CLIConnection mCLI;
	// name of this storage on the remote side
	private final String mStorage;
	// while refCount is > 0 do not close connection
	private long mRefCount = 1;

	/**
	 * Set once by realClose so the connection reference is released at most once, even if
	 * realClose runs again.
	 */
	private boolean mClosed = false;

	/**
	 * The storage holds its own reference on the shared connection, released in realClose. Its own
	 * count starts at 1, owned by whoever created it.
	 */
	protected FastcomFileStorage(CLIConnection pCLI, String pStorage) {
		mCLI = pCLI;
		mCLI.addRef();
		mStorage = pStorage;
	}

	/**
	 * Releases the connection regardless of mRefCount; close() goes through the count instead. A
	 * second call returns early.
	 */
	public void realClose() throws IOException {
		if (mClosed)
			return;
		mCLI.release();
		mClosed = true;
	}

	
	/**
	 * Close connection to remote storage
	 * 
	 * @throws IOException
	 */
	@Override
	public void close() throws IOException {
		// Drops one reference only. Example: created (1), addRef (2), close (1), close (0), and
		// only the last close calls realClose.
		release();
	}

	/**
	 * Check connection health
	 * 
	 * @throws IOException
	 *             if connection broken
	 */
	private void check() throws IOException {
		if (mCLI == null || false == mCLI.isConnected()) {
			throw new IOException("Not connected to remote storage");
		}

	}
	
	
	@Override
	public synchronized void addRef() {
		mRefCount++;
	}

	
	@Override
	public synchronized void release() throws IOException{
		--this.mRefCount;
		// Uses <= 0 so that releases past zero still reach realClose, which ignores repeats
		// through mClosed.
		if (this.mRefCount<=0)
			realClose();
	}

	/**
	 * Information about file or directory in the storage
	 */
	public class DirEntry {

		/**
		 * name of entry
		 */
		public String name;
		/**
		 * is directory
		 */
		public boolean isDirectory;
		/**
		 * is file
		 */
		public boolean isFile;
		/**
		 * is readable
		 */
		public boolean isReadable;
		/**
		 * is writeable
		 */
		public boolean isWriteable;
		/**
		 * has metadata
		 */
		public boolean hasMeta;
		/**
		 * size of file
		 */
		public long size;
		/**
		 * last modification time
		 */
		public Date date;

	}
	
	/**
	 * Information about file or directory in the storage
	 */
	public class FileStat {

		/**
		 * is directory
		 */
		public boolean isDirectory;
		/**
		 * is file
		 */
		public boolean isFile;
		/**
		 * is readable
		 */
		public boolean isReadable;
		/**
		 * is writeable
		 */
		public boolean isWriteable;
		/**
		 * size of file
		 */
		public long size;
		/**
		 * last modification time
		 */
		public Date lastModified;
		/**
		 * mime-type
		 */
		public String mimeType;

	}


	/**
	 * Read content of directory 
	 * @param pPath path in the storage, all paths starts with '/'
	 * @return list of DirEntry objects
	 * @throws IOException
	 * @throws MultipleExceptions
	 * @throws ProtocolError
	 * @throws RemoteError
	 * @throws IllegalArgumentException
	 */
	public List<DirEntry> dir(String pPath) throws IOException, MultipleExceptions, ProtocolError, RemoteError,
			IllegalArgumentException {
		// The connection is checked before the path; a null pPath throws NullPointerException at
		// startsWith.
		check();
		if (!pPath.startsWith("/"))
			throw new IllegalArgumentException("Path to file in storage must starts with '/' character");

		final LinkedList<DirEntry> aDir = new LinkedList<DirEntry>();

		// The remote argument is "<storage>:<path>"; storage "docs" and path "/a/b.txt" give
		// "docs:/a/b.txt".
		mCLI.runCommand(CLIConnection.concatArgs("fstore", "dir", mStorage + ":" + pPath),
				new AnswerCallback() {
					// Only answers with codes 101 to 199 are entries; every other code is skipped.
					@Override
					public void onAnswer(Answer pAnswer) throws AgentClientException, Exception {
						// format of answer text: <modes> <size> <date> <time> <name>
						if (pAnswer.code >= 101 && pAnswer.code < 200) {
							// A limit of 5 keeps spaces inside the name, so "my file.txt" stays
							// one entry name.
							String[] parts = pAnswer.text.split("\\s+", 5);
							if (parts.length != 5) {
								throw new ProtocolError("Unparseable directory entry: " + pAnswer.text);
							}

							DirEntry aEntry = new DirEntry();

							// Flags are read by position from the whole text. A modes field
							// shorter than four characters makes the later flags read a separator
							// and come out false.
							aEntry.isDirectory = pAnswer.text.charAt(0) == 'd';
							aEntry.isFile = pAnswer.text.charAt(0) == 'f';
							aEntry.isReadable = pAnswer.text.charAt(1) == 'r';
							aEntry.isWriteable = pAnswer.text.charAt(2) == 'w';
							aEntry.hasMeta = pAnswer.text.charAt(3) == 'm';
							aEntry.size = Long.parseLong(parts[1]);
							aEntry.name = parts[4];
							// A new formatter per entry, because SimpleDateFormat is not
							// thread-safe. It parses in the default time zone, and a parse failure
							// is thrown out of the callback.
							aEntry.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(parts[2] + " " + parts[3]);
							aDir.addLast(aEntry);
						}
					};
				});

		return aDir;
	}

	/**
	 * Remove file from the storage
	 * @param pPath path in the storage, all paths starts with '/'
	 * @throws IOException
	 * @throws RemoteError
	 * @throws ProtocolError
	 * @throws IllegalArgumentException
	 */
	public void rm(String pPath) throws IOException, RemoteError, ProtocolError, IllegalArgumentException {
		check();
		if (!pPath.startsWith("/"))
			throw new IllegalArgumentException("Path to file in storage must starts with '/' character");

		mCLI.runCommand(CLIConnection.concatArgs("fstore", "rm", mStorage + ":" + pPath));
	}


	/**
	 * Remove directory from the storage
	 * @param pPath path in the storage, all paths starts with '/'
	 * @throws IOException
	 * @throws RemoteError
	 * @throws ProtocolError
	 * @throws IllegalArgumentException
	 */
	public void rmdir(String pPath) throws IOException, RemoteError, ProtocolError, IllegalArgumentException {
		check();
		if (!pPath.startsWith("/"))
			throw new IllegalArgumentException("Path to file in storage must starts with '/' character");

		mCLI.runCommand(CLIConnection.concatArgs("fstore", "rmdir", mStorage + ":" + pPath));
	}

	/**
	 * Rename file or directory in the storage
	 * @param pSrc path in the storage, source, all paths starts with '/'
	 * @param pNewName new name
	 * @throws IOException
	 * @throws RemoteError
	 * @throws ProtocolError
	 * @throws IllegalArgumentException
	 */
	public void rename(String pSrc, String pNewName) throws IOException, RemoteError, ProtocolError,
			IllegalArgumentException {
		check();
		if (!pSrc.startsWith("/"))
			throw new IllegalArgumentException("Path to file in storage must starts with '/' character");

		// pNewName is sent as given: no "storage:" prefix and no '/' check.
		mCLI.runCommand(CLIConnection.concatArgs("fstore", "rename", mStorage + ":" + pSrc, pNewName));
	}

	/**
	 * Get metadata from file in the storage
	 * @param pPath path in the storage, all paths starts with '/'
	 * @return metadata as key/value properties
	 * @throws IOException
	 * @throws MultipleExceptions
	 * @throws ProtocolError
	 * @throws RemoteError
	 * @throws IllegalArgumentException
	 */
	public Properties getMeta(String pPath) throws IOException, MultipleExceptions, ProtocolError, RemoteError,
			IllegalArgumentException {
		check();
		if (!pPath.startsWith("/"))
			throw new IllegalArgumentException("Path to file in storage must starts with '/' character");

		final Properties aProps = new Properties();

		mCLI.runCommand(CLIConnection.concatArgs("fstore", "showmeta", mStorage + ":" + pPath),
				new AnswerCallback() {

					// Only code 101 lines carry metadata. A limit of 2 keeps spaces in the value,
					// and a repeated key overwrites the earlier value.
					@Override
					public void onAnswer(Answer pAnswer) throws AgentClientException, Exception {
						// format of answer text: <key> <value>
						if (pAnswer.code == 101) {
							String[] parts = pAnswer.text.split("\\s+", 2);
							if (parts.length != 2) {
								throw new ProtocolError("Server answer not looks like metadata: " + pAnswer.text);
							}
							aProps.put(parts[0], parts[1]);
						}
					};
				});

		return aProps;
	}

	/**
	 * Open file for reading
	 * @param pPath path in the storage, all paths starts with '/'
	 * @return input stream to read in remote file storage
	 * @throws IOException
	 * @throws RemoteError
	 * @throws ProtocolError
	 */
	public InputStream openForRead(String pPath) throws IOException, RemoteError, ProtocolError {
		check();
		if (!pPath.startsWith("/"))
			throw new IllegalArgumentException("Path to file in storage must starts with '/' character");

		mCLI.runCommand(CLIConnection.concatArgs("fstore", "open", mStorage + ":" + pPath, "r"));

		// The first 101 answer is taken as the descriptor; later ones are ignored. The returned
		// stream adds its own connection reference, so it outlives closing this storage.
		int aFileNo = -1;
		for (Answer answer : mCLI.getLastAnswers()) {
			if (answer.code == 101) {
				try {
					aFileNo = Integer.parseInt(answer.text);
				} catch (NumberFormatException e) {
					throw new ProtocolError("Remote storage returns incorrect file descriptor: " + answer.text);
				}
				return new RemoteInputStream(mCLI, aFileNo);
			}
		}
		throw new ProtocolError("Remote storage returns no file descriptor");
	}
	
	
	/**
	 * Mode of opening file for writing
	 */
	public enum OpenMode {
		APPEND, 	// open for writing from end of file
		REWRITE, 	// open for writing from begin of file
		CREATE 		// open for writing and create empty
	}
	
	/**
	 * Open file for writing
	 * @param pPath path in the storage, all paths starts with '/'
	 * @param pMode open mode
	 * @return output stream to write in remote storage
	 * @throws IOException
	 * @throws ProtocolError
	 * @throws RemoteError
	 * @throws IllegalArgumentException
	 */
	public OutputStream openForWrite(String pPath, OpenMode pMode) throws IOException,
			ProtocolError, RemoteError, IllegalArgumentException {
		check();
		if (!pPath.startsWith("/"))
			throw new IllegalArgumentException("Path to file in storage must starts with '/' character");

		// Every enum constant is mapped explicitly. A null pMode throws NullPointerException at
		// the switch.
		String aMode = "a";
		switch (pMode) {
			case APPEND : aMode = "a"; break;
			case REWRITE : aMode = "rw"; break;
			case CREATE : aMode = "c"; break;
		}

		mCLI.runCommand(CLIConnection.concatArgs("fstore", "open", mStorage + ":" + pPath, aMode));

		// The descriptor is taken as in openForRead: first 101 answer, otherwise ProtocolError.
		int aFileNo = -1;
		for (Answer answer : mCLI.getLastAnswers()) {
			if (answer.code == 101) {
				try {
					aFileNo = Integer.parseInt(answer.text);
				} catch (NumberFormatException e) {
					throw new ProtocolError("Remote storage returns incorrect file descriptor: " + answer.text);
				}
				return new RemoteOutputStream(mCLI, aFileNo);
			}
		}
		throw new ProtocolError("Remote storage returns no file descriptor");
	}

	
	/**
	 * Get stat of file in the storage
	 * @param pPath path in the storage, all paths starts with '/'
	 * @return file status
	 * @throws IOException
	 * @throws MultipleExceptions
	 * @throws ProtocolError
	 * @throws RemoteError
	 * @throws IllegalArgumentException
	 */
	public FileStat stat(String pPath) throws IOException, MultipleExceptions, ProtocolError, RemoteError {
		check();
		if (!pPath.startsWith("/"))
			throw new IllegalArgumentException("Path to file in storage must starts with '/' character");

		final FileStat aStat = new FileStat();

		mCLI.runCommand(CLIConnection.concatArgs("fstore", "stat", mStorage + ":" + pPath),
				new AnswerCallback() {
					@Override
					public void onAnswer(Answer pAnswer) throws AgentClientException, Exception {
						// Each field arrives under its own code. Fields whose code never arrives
						// keep their defaults: false, 0 or null. Unknown codes are ignored.
						switch (pAnswer.code) {
							// Any type other than "d" or "f" leaves both flags false.
							case 101 : aStat.isDirectory = pAnswer.text.equals("d"); 
									aStat.isFile = pAnswer.text.equals("f"); 
									break;
							case 102 : aStat.size = Long.parseLong(pAnswer.text);
									break;
							case 103 : aStat.lastModified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(pAnswer.text);
									break;
							// Only an exact "Y" counts as true; the same holds for 105.
							case 104 : aStat.isReadable = pAnswer.text.equals("Y"); 
									break;
							case 105 : aStat.isWriteable = pAnswer.text.equals("Y"); 
									break;
							case 106 : aStat.mimeType = pAnswer.text;
									break;
						}
					};
				});

		return aStat;
	}


}
