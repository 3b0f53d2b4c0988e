/*
 * Sets up an embedded Tomcat on a given port with two web applications under one base folder. The
 * root app is served from web, with custom and appfiles mounted beside it; /uiedit is served from
 * uiedit, with custom mounted. The root app gets a servlet context attribute through which its
 * code opens a session with the LuiSrv instance. startServer, waitFor and destroyServer then
 * start, block on and shut down the server.
 */
package ru.vellabex.tlc.lui.bundle;

import java.io.File;
import java.io.IOException;
import java.util.function.Function;

import luiserver.LuiSrv;
import luiserver.PipeChannel;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;

public class TomcatServer {

  private final String mRootLocation;
  private final int mWebPort;
  private final Tomcat mServer;
  private final StandardContext mRootContext;
  private final WebResourceRoot mResources;
  private final LuiSrv mLUIServer;
  
  public TomcatServer(String pRootLocation, int pWebPort, LuiSrv pLUIServer) {
    System.out.printf("Starting Apache Tomcat Embeeded on port %d, Servlet path: %s\n", pWebPort, pRootLocation);
   StandardJarScanner aScan=new StandardJarScanner();
   // Jars on the class path are not scanned; both contexts use this scanner.
   aScan.setScanClassPath(false);
    mWebPort = pWebPort;
    mRootLocation = pRootLocation;
    mLUIServer = pLUIServer;
    mServer = new Tomcat();
    mServer.setBaseDir(pRootLocation);
    mServer.setPort(mWebPort);
    File aRoot = new File(pRootLocation);
    // A missing base folder fails the constructor before any webapp is added.
    if (!aRoot.exists()) {
      throw new RuntimeException(String.format("Servlet base path '%s' not exists", aRoot.getPath()));
    }
    mRootContext = (StandardContext) mServer.addWebapp("", new File(pRootLocation, "web").getAbsolutePath());
    mRootContext.setJarScanner(aScan);
    // Webapp class loaders delegate to this class's loader, so servlet code can use the same
    // classes as this server.
    mRootContext.setParentClassLoader(getClass().getClassLoader());
    mResources = new StandardRoot(mRootContext);
    // Post resources are searched after the webapp's own folder, so <root>/custom is served at
    // /custom unless web holds a file at the same path.
    mResources.addPostResources(new DirResourceSet(mResources, "/custom", pRootLocation, "/custom"));
    mResources.addPostResources(new DirResourceSet(mResources, "/appfiles", pRootLocation, "/appfiles"));
    mRootContext.setResources(mResources);

    // Each call builds a second PipeChannel from the first and hands the first to createSeance. It
    // returns the second's reader and writer as a two-element array; the argument is ignored.
    Function<Object, Object[]> aCreateSession=t->{
      try {
      PipeChannel aOne = new PipeChannel();
      PipeChannel aTwo = new PipeChannel(aOne);
      mLUIServer.createSeance(aOne);
      return new Object[]{aTwo.reader(), aTwo.writer()};
      }
      catch (IOException ex) {
        throw new RuntimeException(ex);
      }
    };
    mRootContext.getServletContext().setAttribute("LUIInternal", aCreateSession);
    
    Context aUIEditCtx=mServer.addWebapp("/uiedit", new File(pRootLocation, "uiedit").getAbsolutePath());
    aUIEditCtx.setJarScanner(aScan);
    aUIEditCtx.setParentClassLoader(getClass().getClassLoader());
    StandardRoot aUIEditResources=new StandardRoot(aUIEditCtx);
    aUIEditResources.addPostResources(new DirResourceSet(aUIEditResources, "/custom", pRootLocation, "/custom"));
    aUIEditCtx.setResources(aUIEditResources);
    // Context parameter giving the uiedit app the absolute path of the custom folder.
    aUIEditCtx.addParameter("workdir", new File(pRootLocation, "custom").getAbsolutePath());
  }

  public void startServer() throws LifecycleException {
    mServer.start();
    // Tomcat only logs a connector that cannot bind its port, and starts without it.
    if (mServer.getConnector().getState() != LifecycleState.STARTED) {
      throw new LifecycleException(String.format("Can not listen on port %d", mWebPort));
    }
  }

  public void destroyServer() throws LifecycleException {
    // LuiSrv is shut down first, then Tomcat is stopped and destroyed.
    mLUIServer.shutdown();
    mServer.stop();
    mServer.destroy();
  }

  public void waitFor() {
    mServer.getServer().await();
  }

}// class TomcatServer
