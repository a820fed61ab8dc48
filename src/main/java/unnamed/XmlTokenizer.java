/*
 * Reads XML-like markup one token at a time from a MarkupReader. Each nextToken call leaves either
 * unescaped textValue, or tagName, tagKind and attributes, and skips processing instructions,
 * comments and declarations, leaving both fields null. The last character read stays in current,
 * and every helper moves it forward, so the order of reads inside nextToken matters.
 */
package unnamed;

import java.util.Hashtable;

public class XmlTokenizer {
  /**
   * 1 for an opening tag, -1 for a closing tag, 0 for a self-closing tag (1 lowered by a "/>").
   */
  public int tagKind;
  public String tagName;
  public String textValue;
  public char current;
  public Hashtable attributes;
  /**
   * Set to true when the last text was empty or did not end with a space, and passed to readText
   * for the next text run.
   */
  public boolean spaceAllowed=false;
  public MarkupReader source;

  public XmlTokenizer(MarkupReader source) {
    this.source =source;
  }

  private final char advance() {
    return (current=source.advanceChar());
  }

  public final String readQuotedValue() {
    int p=source.getPos();
    do {
      advance();
      // A backslash makes the next character part of the value, so a quote after it does not end
      // the value.
      if (current=='\\') advance();
    } while (current!='"' && current!=(char)-1);
    String v=source.sliceText(p, source.getPos()-1);
    v=Util.replace(v, "\n", "", false);
    v=Util.replace(v, "\r", "", false);
    return v;
  }

  public final boolean isAlphanumeric() {
    return (current>='0' && current<='9')
        || (current>='A' && current<='Z')
        || (current>='a' && current<='z');
  }

  public final boolean isNameChar() {
    return isAlphanumeric() || -1<"_-+.$".indexOf(current);
  }

  public final boolean failWith(int x) {
    Util.logError(x, source.getContext());
    return true;
  }

  public final String readName() {
    int p=source.getPos()-1;
    do {
      advance();
    } while (isNameChar());
    return source.sliceText(p, source.unreadChar());
  }

  public static final String xmlEntities[] = {"&amp;", "&quot;", "&gt;", "&lt;",
      "\u001A", "\u001B"};

  public static String unescape(String s) {
    int p, r=xmlEntities.length;
    while (--r>=0) {
      // Entries are replaced from last to first with the character at the same index of "&\"><><",
      // so the two trailing table entries become '>' and '<'.
      s=Util.replace(s, xmlEntities[r],
          "&\"><><".substring(r, r+1), false);
    }
    if (0>(p=s.indexOf("&#"))) return s;
    StringBuffer o=new StringBuffer(s.length());
    int q=0, t;
    r=0;
    // Replaces numeric character references.
    while (0<=(p=s.indexOf("&#", q))
        && 0<(q=s.indexOf(";", p))
        && 0<=(t=Util.parseIntRange(s, p+2, q))) {
      o.append(s.substring(r, p)).append((char)t);
      r=q+1;
    }
    o.append(s.substring(r));
    return o.toString();
  }

  /**
   * Returns false after a text token and true after a complete tag, at end of input, or after an
   * error logged by failWith.
   */
  public final boolean nextToken() {
    textValue=tagName=null;

    if (source.isEof()) return true;

    if (source.peekChar()!='<') {
      textValue=source.readText(spaceAllowed);
      int p=0;
      if (textValue!=null) p=textValue.length();
      spaceAllowed=p==0||' '!=textValue.charAt(--p);
      if (textValue!=null) {
        textValue=unescape(textValue);
        return false;
      } else {
        return current==(char)-1;
      }
    }
    advance();
    tagKind=1;
    attributes=null;
    if (advance()==(char)-1) return true;
    else if (current=='?'||current=='!') {
      if (current=='!') {
        advance();
      }
      char prev='\0';
      // q is '?' for "<?...?>" and '-' for "<!--...-->", where the closing '>' must follow that
      // character; other "<!" declarations end at the first '>'.
      final char q=(current=='?'||current=='-')?current:'\0';
      while (true) {
        if (advance()==(char)-1
            || current=='>' && (q=='\0'||q==prev)) {
          break;
        }
        prev=current;
      }
      return current==(char)-1;
    }
    if (current=='/') {
      tagKind=-1;
      advance();
    }
    if (isNameChar()==false) return failWith(1409);
    tagName=readName();
    while (true) {
      source.skipWhile(true);
      if (advance()==(char)-1) return failWith(1408);
      if (current=='/') {
        // A tag like "</a/>" is rejected, and tagKind drops from 1 to 0 only for an opening tag.
        if (tagKind!=1) {
          // Cannot mix "</" and "/>".
          return failWith(1410);
        }
        --tagKind;
        advance();
      }
      if (current=='>') return true;
      if (isNameChar()==false) return failWith(1409);
      String n=readName();
      if (advance()!='=') return failWith(1411);
      if (advance()!='"') return failWith(1412);
      if (attributes==null) {
        attributes=new Hashtable();
      }
      // A repeated attribute name replaces the earlier value in the Hashtable.
      attributes.put(n, unescape(readQuotedValue()));
    }
  }

  public final int findTag(String[] s) {
    return Util.indexOfString(s, tagName);
  }

  public final String getAttribute(String s) {
    return attributes==null ? null
        : (String)attributes.get(s);
  }

  public final int getIntAttribute(String s) {
    return Util.parseInt(getAttribute(s));
  }

  public final boolean isPositiveAttribute(String s) {
    return 0 < getIntAttribute(s);
  }

}
