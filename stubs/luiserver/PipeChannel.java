/*
 * STAND-IN for the in-process channel of the LUI server libraries, which this repository lacks.
 * Two joined PipeChannel objects are the two ends of a two-way character pipe.
 */
package luiserver;

import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.io.Writer;

public class PipeChannel {

    private final PipedReader mReader;
    private final PipedWriter mWriter;

    /**
     * One end, waiting for the other end to be joined to it.
     */
    public PipeChannel() {
        mReader = new PipedReader();
        mWriter = new PipedWriter();
    }

    /**
     * The other end: what one end writes, the other reads.
     */
    public PipeChannel(PipeChannel pOther) throws IOException {
        mReader = new PipedReader(pOther.mWriter);
        mWriter = new PipedWriter(pOther.mReader);
    }

    public Reader reader() {
        return mReader;
    }

    public Writer writer() {
        return mWriter;
    }

    void close() {
        try {
            mWriter.close();
        } catch (IOException ex) {
        }
        try {
            mReader.close();
        } catch (IOException ex) {
        }
    }
}
