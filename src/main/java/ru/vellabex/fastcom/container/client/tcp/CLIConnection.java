/*
 * Line-based client for a numbered-reply text protocol over TCP, optionally wrapped in TLS.
 * Connecting resolves the host, opens a socket, reads the greeting and sets the charset and modes.
 * After that, runCommand, writeBinary and readBinary each send lines and read answers until
 * Answer.analyze reports a final one. All exchanges share one reader and writer, go through
 * check(), and record the answers of the latest exchange in mLastAnswers. Closing is
 * reference-counted: each addRef needs a matching release or close, and the socket shuts only when
 * the count reaches zero.
 */
package ru.vellabex.fastcom.container.client.tcp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.bind.DatatypeConverter;

public class CLIConnection implements AutoCloseable, Flushable, ReferenceCounter {
    protected Socket mSocket = null;
    protected BufferedReader mIn = null;
    protected BufferedWriter mOut = null;

    /**
     * Starts at one for the creator; realClose runs once release brings the count to zero or
     * below.
     */
    private long mRefCount = 1;


    /**
     * Guards every I/O method; a null socket means the connection was closed or never opened.
     */
    private void check() throws IOException {
        if (mSocket == null)
            throw new IOException("Connection closed");
        if (!mSocket.isConnected())
            throw new IOException("Not connected to server");
    }

    @Override
    public void flush() throws IOException {
        check();
        mOut.flush();
    }

    /**
     * Answers of the most recent exchange, cleared at the start of runCommand and readBinary;
     * getLastAnswers hands out this same list, not a copy.
     */
    private final LinkedList<Answer> mLastAnswers =
            new LinkedList<>();

    /**
     * Lines holding a single NUL character are skipped, so callers never see them. The end of the
     * stream is an IOException.
     */
    public String readLine() throws IOException {
        check();
        String aRet;
        do {
            aRet = mIn.readLine();
            if (aRet == null)
                throw new IOException("Connection closed by server");
        } while (aRet.contentEquals("\0"));
        return aRet;
    }

    public void writeLine(String pLine) throws IOException {
        check();
        if (pLine != null)
            mOut.write(pLine);
        // A null line still writes CRLF, which produces the empty line that ends a binary upload;
        // nothing is flushed here.
        mOut.write("\r\n");
    }

    public Answer readAnswer() throws IOException, ProtocolError {
        check();
        String aLine = readLine();
        // Needs three digits, one whitespace character and some text, so '200 OK' gives code 200
        // and text 'OK'; only the first 16 characters go into the error.
        if (!aLine.matches("^\\d{3}\\s.+"))
            throw new ProtocolError("Expected 'NNN text', got '" + aLine.substring(0, Math.min(16, aLine.length())) + "'");
        Answer a = new Answer();
        a.code = Integer.parseInt(aLine.substring(0,3));
        a.text = aLine.substring(4);
        return a;
    }

    public List<Answer> getLastAnswers() {
        return mLastAnswers;
    }

    /**
     * Sends one command and collects answers until a final one, so 100 followed by 200 returns 200
     * with both answers listed; a 4xx or 5xx answer makes analyze throw RemoteError.
     */
    public int runCommand(String pCmd) throws IOException, RemoteError, ProtocolError {
        check();
        mLastAnswers.clear();
        writeLine(pCmd);
        flush();
        Answer a;
        do {
            a = readAnswer();
            mLastAnswers.addLast(a);
        } while (!a.analyze());
        return a.code;
    }
    /**
     * Each answer goes to the callback rather than into mLastAnswers. Callback exceptions are
     * collected instead of stopping the read, so every answer up to the final one is still
     * consumed.
     */
    public int runCommand(String pCmd, AnswerCallback pCallBack) throws IOException, MultipleExceptions, ProtocolError, RemoteError {
        check();
        mLastAnswers.clear();
        writeLine(pCmd);
        flush();
        Answer a;
        MultipleExceptions ex = null;
        do {
            a = readAnswer();
            try {
                pCallBack.onAnswer(a);
            } catch (Exception e) {
                if (ex == null)
                    ex = new MultipleExceptions("Exception(s) fired when running callback on command answers", e);
                else
                    ex.addSuppressed(e);
            }
        } while ((a.code >= 100) && (a.code <= 199));
        // An out-of-range code joins any collected callback errors and those are thrown together;
        // with no callback errors it is thrown alone.
        if (a.code < 100 || a.code >= 600) {
            ProtocolError pe = new ProtocolError("Unexpected result code: " + a.code);
            if (ex != null) {
                ex.addSuppressed(pe);
                throw ex;
            } else {
                throw pe;
            }
        }
        // For a server failure the RemoteError is thrown and any callback errors travel with it as
        // suppressed.
        if (a.code >= 400) {
            RemoteError re = new RemoteError(a);
            if (ex != null) {
                re.addSuppressed(ex);
            }
            throw re;
        }
        return a.code;
    }

    /**
     * Wraps each argument in double quotes after escaping, joining them with single spaces, so a"b
     * and x become "a\"b" "x"; no arguments give an empty string.
     */
    public static String concatArgs(String... params) {
        StringBuilder sb = new StringBuilder();
        String space = "";
        for (String a : params) {
            // Backslash is replaced first so that the backslashes added by the later replacements
            // are not doubled.
            a = a.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
            sb.append(space).append('"').append(a).append('"');
            space = " ";
        }
        return sb.toString() ;
    }

    /**
     * Sends the data as base64 lines, each prefixed with a space, then an empty line, and reads
     * answers until a final one. Answers are appended without clearing, so they follow those of
     * the command that began the upload.
     */
    public int writeBinary(byte[] pData) throws IOException, ProtocolError, RemoteError {
        check();
        // 54 bytes encode to exactly 72 base64 characters with no padding; 120 bytes become lines
        // from 54, 54 and 12 bytes.
        final int lineLen = 54;
        byte [] part = new byte[lineLen];
        int pos;
        if (pData != null) {
            int len = pData.length;
            for (pos = 0; pos < len; pos += lineLen) {
                // True only for the tail: with len 120, pos 108 exceeds 66, so the last 12 bytes
                // get a fresh, shorter array.
                if (pos > (len - lineLen)) {
                    // part is shorter than lineLen bytes
                    part = new byte[len - pos];
                    System.arraycopy(pData, pos, part, 0, len - pos);
                } else {
                    // just copy lineLen bytes starting from pos in pData
                    System.arraycopy(pData, pos, part, 0, lineLen);
                }
                writeLine(String.format(" %s", DatatypeConverter.printBase64Binary(part)));
            }
        }
        writeLine(null);
        flush();

        Answer a;
        do {
            a = readAnswer();
            mLastAnswers.addLast(a);
        } while (!a.analyze());
        return a.code;
    }

    /**
     * Sends pCommand and writes decoded base64 lines to pOs until an empty line or a status line.
     * A final status line returns at once. An intermediate one, or the empty line, leads to
     * reading answers until a final one.
     */
    public int readBinary(String pCommand, OutputStream pOs) throws IOException, ProtocolError, RemoteError {
        check();
        mLastAnswers.clear();
        writeLine(pCommand);
        flush();
        Answer a;
        String line;
        while (!(line = readLine()).isEmpty()) {
            // A leading space marks data; any line not shaped like 'NNN text' is also treated as
            // data.
            if (line.startsWith(" ") || !line.matches("^\\d{3}\\s.+")) {
                try {
                    pOs.write(DatatypeConverter.parseBase64Binary(line));
                } catch (IllegalArgumentException e) {
                    throw new ProtocolError("Readed data is not correctly base64-encoded:" + e.getMessage());
                }
            } else {
                a = new Answer();
                a.code = Integer.parseInt(line.substring(0,3));
                a.text = line.substring(4);
                mLastAnswers.addLast(a);
                if (a.analyze()) {
                    return a.code;
                } else {
                    break;
                }
            }
        }
        do {
            a = readAnswer();
            mLastAnswers.addLast(a);
        } while (!a.analyze());
        return a.code;
    }

    protected CLIConnection() {}

    protected final void ConnectTo(String pHost, int pPort, int pTimeout) throws IOException, InterruptedException, ProtocolError, RemoteError {
        ConnectTo(pHost, pPort, pTimeout, false);
    }

    /**
     * Tries each resolved address with a connect timeout of pTimeout milliseconds and keeps the
     * first one that connects.
     */
    protected final void ConnectTo(String pHost, int pPort, int pTimeout, boolean pSSL) throws IOException, InterruptedException, ProtocolError, RemoteError {
        // Reconnecting drops any earlier socket first.
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
        InetAddress[] aAddresses = InetAddress.getAllByName(pHost);
        // Connect failures are printed to stderr and the next address is tried; mSocket stays null
        // if no address connects.
        for (InetAddress aAddr : aAddresses) {
            Socket aSocket = new Socket();
            InetSocketAddress aSAddr = new InetSocketAddress(aAddr, pPort);
					try {
							aSocket.connect(aSAddr, pTimeout);
							mSocket = aSocket;
						}
					catch (IOException ex) {
							System.err.printf("%s: %s\n", ex.getClass().getCanonicalName(), ex.getMessage());
							continue;
						}
					break;
        }
        if (mSocket == null)
            throw new IOException("Can not connect to " + pHost + ":" + pPort);
        try {
            if (pSSL) {
                // The TLS socket is layered on the connected plain socket with autoClose true, so
                // closing it also closes the underlying socket. HTTPS endpoint identification
                // makes the handshake check the certificate against pHost.
                SSLSocket aSSLSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(mSocket, pHost, pPort, true);
                SSLParameters aParams = aSSLSocket.getSSLParameters();
                aParams.setEndpointIdentificationAlgorithm("HTTPS");
                aSSLSocket.setSSLParameters(aParams);
                mSocket = aSSLSocket;
            }
            if (mSocket instanceof SSLSocket) {
                ((SSLSocket)mSocket).startHandshake();
            }
            // Both directions use UTF-8, matching the charset requested just below.
            mIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
            mOut = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream(), "UTF-8"));

            Answer a;
            // Reads the greeting up to a final answer before any command is sent.
            do {
                a = readAnswer();
                mLastAnswers.addLast(a);
            } while (!a.analyze());
            // Session setup; each command must end in 2xx or 3xx, otherwise the error path below
            // tears the connection down.
            runCommand("/session/charset UTF-8");
            runCommand("/mode/adapter.base64");
            runCommand("/mode/parser.default");
        } catch (IOException | ProtocolError | RemoteError e) {
            // Handshake failures are also logged; every failure closes whatever was opened and
            // rethrows the original exception.
            if (e instanceof SSLHandshakeException) {
                String aMessage = String.format("SSL Handshake error while connecting to %s:%d:  %s %s",
                        pHost, pPort, e.getClass().getCanonicalName(), e.getMessage());
                Logger.getGlobal().warning(aMessage);
                System.err.println(aMessage);
            }
            try {
                 if (mIn != null) {
                     mIn.close();
                     mIn = null;
                 }
            } catch (Throwable e2) {}
            try {
                if (mOut != null) {
                    mOut.close();
                    mOut = null;
                }
            } catch (Throwable e2) {}
            try {
                if (mSocket != null) {
                    mSocket.close();
                    mSocket = null;
                }
            } catch (Throwable e2) {}
            throw e;
        }
    }

    /**
     * Plain TCP connection; the new object starts holding one reference.
     */
    public CLIConnection(String pHost, int pPort, int pTimeout) throws IOException, InterruptedException, ProtocolError, RemoteError {
        ConnectTo(pHost, pPort, pTimeout, false);
    }

    public CLIConnection(String pHost, int pPort, int pTimeout, boolean pSSL) throws IOException, InterruptedException, ProtocolError, RemoteError {
        ConnectTo(pHost, pPort, pTimeout, pSSL);
    }

    public boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    @Override
    public void close() throws IOException {
        release();
    }

    /**
     * Sends exit while connected, then closes the reader, writer and socket. Every error is
     * ignored so that all three are attempted, and the object is left in the closed state that
     * check() rejects.
     */
    public void realClose() throws IOException {
        try {
            if (isConnected())
                runCommand("exit");
        } catch (Throwable ignored) { }
        if (mIn != null )
            try {
                mIn.close();
            } catch (Throwable ignored) { }
        if (mOut != null )
            try {
                mOut.close();
            } catch (Throwable ignored) { }
        if (mSocket != null )
            try {
                mSocket.close();
            } catch (Throwable ignored) { }
        mIn = null;
        mOut = null;
        mSocket = null;
    }
    @Override
    synchronized public void addRef() {
        mRefCount += 1;
    }

    @Override
    synchronized public void release() throws IOException {
        mRefCount -= 1;
        if (mRefCount <= 0)
            realClose();
    }
}
