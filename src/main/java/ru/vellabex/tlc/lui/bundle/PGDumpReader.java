/*
 * Splits SQL text, read line by line, into statements, one per nextStatement call. An inner
 * LexemReader pulls further lines from the same reader as needed. It keeps string literals,
 * comments, dollar-quoted bodies and quoted names whole, so a ';' inside them does not end the
 * statement. The lexems before the first bare ';' are joined into the returned text, and that ';'
 * is left out.
 */
package ru.vellabex.tlc.lui.bundle;

import java.io.BufferedReader;
import java.io.IOException;

public class PGDumpReader {

  private final BufferedReader mReader;
  private final String mSchema = "lui";
  private final String mCreateDomain;

  public PGDumpReader(BufferedReader pReader) {
    mReader = pReader;
    mCreateDomain = "CREATE DOMAIN " + mSchema + ".";
  }

  private String cutLastSemicolon(String pSource) {
    if (!pSource.endsWith(";")) {
      return pSource;
    }
    return pSource.substring(0, pSource.length() - 1);
  }

  /**
   * Blank and "--" lines are skipped only before a statement starts. Returns null only if the
   * input ends there; input that ends inside a statement throws from nextChar.
   */
  public String nextStatement() throws IOException {
    final StringBuilder aRet=new StringBuilder();
    String aLine;
    do {
      aLine = mReader.readLine();
      if (aLine == null) {
        return null;
      }
    } while (aLine.isEmpty() || aLine.startsWith("--"));
    // A new lexer per statement: characters after the ';' on the same line are not kept for the
    // next call.
    LexemReader aRD = new LexemReader(aLine);
    for (;;) {
      aLine=aRD.getLexem();
      if (aLine.contentEquals("lui_f_get_effective_right"))
        System.out.println("=== Alert! ===");
      if (aLine.contentEquals(";")) {
        break;
      }
      aRet.append(aLine);
    }
    return aRet.toString();
  }

  /**
   * Lexer over the current line; when the line runs out it reads the next one from the outer
   * mReader itself.
   */
  private class LexemReader {

    private final String mStart;
    private String mCurrent;
    private char[] mChars;
    private int mPos;
    /**
     * One-character pushback slot; a second unGetChar before nextChar replaces the first.
     */
    private Character mUnGetted = null;

    public LexemReader(String pStart) {
      mStart = pStart;
      mCurrent = pStart;
      mChars = pStart.toCharArray();
      mPos = 0;
    }

    public char nextChar() throws IOException {
      if (mUnGetted != null) {
        char aC = mUnGetted;
        mUnGetted = null;
        return aC;
      }
      // At line end the next line is read and '\n' is returned in place of the break.
      if (mPos >= mChars.length) {
        String aCurrent = mReader.readLine();
        if (aCurrent == null) {
          throw new RuntimeException(
                  String.format("Unexpected end of file when parsing %s ... %s", mStart, mCurrent));
        }
        mCurrent = aCurrent;
        mChars = mCurrent.toCharArray();
        mPos = 0;
        return '\n';
      }
      return mChars[mPos++];
    }//nextChar

    public void unGetChar(char c) {
      mUnGetted = c;
    }//unGetChar

    public boolean isSqlAlpha(char c) {
      return c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }//isSqlAlpha

    public boolean isSqlAlphaNum(char c) {
      return (c >= '0' && c <= '9') || isSqlAlpha(c);
    }//isSqlAlphaNum

    public String getLexem() throws IOException {
      char aC = nextChar();
      if (aC == ';') {
        return ";";
      }
      if (Character.isWhitespace(aC)) {
        StringBuilder aSB = new StringBuilder(32);
        while (Character.isWhitespace(aC)) {
          aSB.append(aC);
          aC = nextChar();
        }
        unGetChar(aC);
        return aSB.toString();
      }
      // Doubled quotes stay inside: 'it''s' reads i, t, then ' followed by ' (appended, continue),
      // then s. The last ' is followed by a non-quote, which is pushed back, giving 'it''s'.
      if (aC == '\'') {
        StringBuilder aSB = new StringBuilder();
        aSB.append(aC);
        for (;;) {
          aC = nextChar();
          aSB.append(aC);
          if (aC == '\'') {
            aC = nextChar();
            if (aC == '\'') {
              aSB.append(aC);
              continue;
            }
            unGetChar(aC);
            break;
          }
        }
        return aSB.toString();
      }
      // The comment lexem runs to and includes the '\n', so a following line must exist.
      if (aC == '-') {
        aC = nextChar();
        if (aC != '-') {
          unGetChar(aC);
          return "-";
        }
        StringBuilder aSB = new StringBuilder();
        aSB.append("--");
        do {
          aSB.append(aC = nextChar());
        } while (aC != '\n');
        return aSB.toString();
      }
      if (aC == '/') {
        aC = nextChar();
        if (aC != '*') {
          unGetChar(aC);
          return "/";
        }
        StringBuilder aSB = new StringBuilder();
        aSB.append("/*");
        char aPrev = ' ';
        aC = ' ';
        do {
          aPrev = aC;
          aSB.append(aC = nextChar());
        } while (aPrev != '*' || aC != '/');
        return aSB.toString();
      }
      // A dollar-quoted body, $$ ... $$ or $tag$ ... $tag$, is copied whole, ';' included. A '$'
      // that opens no quote, as in $1, gives the '$' and the name or number after it.
      if (aC == '$') {
        StringBuilder aSB = new StringBuilder();
        aSB.append(aC);
        while (isSqlAlphaNum(aC = nextChar())) {
          aSB.append(aC);
        }
        if (aC != '$') {
          unGetChar(aC);
          return aSB.toString();
        }
        final String aTag = aSB.append(aC).toString();
        do {
          aSB.append(nextChar());
        } while (aSB.length() < 2 * aTag.length() || !aSB.substring(aSB.length() - aTag.length()).equals(aTag));
        return aSB.toString();
      }
      // Digits and dots are taken together, so 1.5.2 is one lexem.
      if (aC >= '0' && aC <= '9') {
        StringBuilder aSB = new StringBuilder();
        do {
          aSB.append(aC);
          aC = nextChar();
        } while ((aC >= '0' && aC <= '9') || aC == '.');
        unGetChar(aC);
        return aSB.toString();
      }
      // Names and quoted names are joined, and a doubled quote ("a""b") closes and reopens within
      // one lexem. A '.' ends the lexem with the dot kept, so lui.tab yields "lui." then "tab".
      if (aC == '"' || isSqlAlpha(aC)) {
        StringBuilder aSB = new StringBuilder();
        for (;;) {
          if (aC == '"') {
            aSB.append(aC);
            do {
              aSB.append(aC = nextChar());
            } while (aC != '"');
          } else if (aC == '.') {
            aSB.append(aC);
            break;
          } else if (isSqlAlphaNum(aC)) {
            aSB.append(aC);
          } else {
            unGetChar(aC);
            break;
          }
          aC = nextChar();
        }
        return aSB.toString();
      }
      return new String(new char[]{aC});
    }//getLexem
  }//LexemReader class

}//PGDumpReader class
