package ru.vellabex.tlc.lui.bundle;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.imageio.ImageIO;

public class ResourceReader {
  
  /**
   * Names resolve relative to this class's package unless they start with '/'. A missing resource
   * makes the reader constructor throw NullPointerException.
   */
  public static BufferedReader getTextResource(String pName, String pCharset) throws UnsupportedEncodingException {
    return new BufferedReader(new InputStreamReader(ResourceReader.class.getResourceAsStream(pName), pCharset));
  }

  public static BufferedReader getTextResource(String pName) {
    try {
      // "utf8" is an alias of UTF-8, which every Java platform supports.
      return getTextResource(pName, "utf8");
    }
    catch (UnsupportedEncodingException impossible) {
      throw new RuntimeException(impossible);
    }
  }

  public static BufferedImage getImageResource(String pName) {
    try (InputStream aIn = ResourceReader.class.getResourceAsStream(pName)) {
      // Returns null if no installed reader can decode the image. ImageIO does not close the
      // stream, so it is closed here.
      return ImageIO.read(aIn);
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

}// class ResourceReader
