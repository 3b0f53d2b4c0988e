/*
 * STAND-IN for the LUI application server of the LUI server libraries, which this repository
 * lacks. It loads no plugins and runs no LUI forms: each seance introduces the server, with the
 * plugins jar it was given, in one line and then answers every line it reads with the same line,
 * so that the web app can talk to it end to end.
 */
package luiserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;

import LuiDb.LuiDbConnectPool;

public class LuiSrv {

    private final LuiDbConnectPool mPool;
    private final String mApplication;
    private final String mPluginsPath;
    private final HashMap<String, String> mParams;
    private final String mServerName;
    private final HashSet<PipeChannel> mSeances = new HashSet<>();

    public LuiSrv(LuiDbConnectPool pPool, String pApplication, String pPluginsPath, HashMap<String, String> pParams, String pTimeout, String pServerName) {
        mPool = pPool;
        mApplication = pApplication;
        mPluginsPath = pPluginsPath;
        mParams = pParams;
        mServerName = pServerName;
    }

    /**
     * Serves the given end of a channel on a thread of its own until the other end closes.
     */
    public void createSeance(PipeChannel pChannel) {
        synchronized (mSeances) {
            mSeances.add(pChannel);
        }
        Thread aThread = new Thread(() -> serve(pChannel), "LUI seance");
        aThread.setDaemon(true);
        aThread.start();
    }

    private void serve(PipeChannel pChannel) {
        try (BufferedReader aIn = new BufferedReader(pChannel.reader())) {
            Writer aOut = pChannel.writer();
            aOut.write(String.format("LUI server %s application %s owner %s schema %s plugins %s\n",
                    mServerName, mApplication, mParams.get("LUI_OWNER"), mParams.get("LUI_SCHEMA"), mPluginsPath));
            aOut.flush();
            String aLine;
            while ((aLine = aIn.readLine()) != null) {
                aOut.write(aLine + "\n");
                aOut.flush();
            }
        } catch (IOException ex) {
            // The other end has gone
        } finally {
            synchronized (mSeances) {
                mSeances.remove(pChannel);
            }
            pChannel.close();
        }
    }

    public void shutdown() {
        synchronized (mSeances) {
            mSeances.forEach(PipeChannel::close);
            mSeances.clear();
        }
        mPool.DisconnectAll();
    }
}
