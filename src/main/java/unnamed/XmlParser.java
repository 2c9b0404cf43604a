/*
 * Pulls XML tokens one at a time from a UTF-8 stream. next returns a start tag, end tag, text or
 * end-of-document code and sets name, text and attributes, and readName and readText return the
 * first two. next, readWord and readValue share one look-ahead char in currentChar, so each helper
 * starts on the char the one before left. Processing instructions, comments and declarations are
 * skipped, and entities are resolved in text and attribute values.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * XML文件解析
 */
public final class XmlParser extends InputStreamReader {
    
    /**
     * Token codes returned by next.
     */
    private static final byte START_DOCUMENT = 0;

    private static final byte END_DOCUMENT = 1;

    private static final byte START_TAG = 2;

    private static final byte END_TAG = 3;

    private static final byte TEXT = 4;

    /**
     * Last token type; after a skipped declaration, the recursive call sets the one returned.
     */
    private int state = START_DOCUMENT;

    String name;

    private Hashtable attributes = new Hashtable();

    /**
     * Stays true after a self-closing start tag, so the '>' that follows is reported as its end
     * tag.
     */
    private boolean inTag;

    /**
     * Look-ahead char, -1 at end of stream; a '<' left here is reused by the next call instead of
     * reading again.
     */
    private int currentChar;

    String text;

    public XmlParser(InputStream inputStream) throws UnsupportedEncodingException {
        // Characters are decoded as UTF-8 by the underlying reader.
        super(inputStream, "UTF-8");
        this.inTag = false;
    }

    /**
     * Returns the next token type. A self-closing tag yields START_TAG and then END_TAG with the
     * same tag name, because inTag stays true and the '>' branch keeps name. Text stops at the
     * '<' of the next tag, which stays in currentChar and is not read again.
     */
    public final int next() throws IOException {
        if (this.currentChar != '<') {
            this.currentChar = this.read();
        }
        // Every char up to and including space is skipped, so control chars and the leading
        // whitespace of text are dropped.
        if (this.currentChar <= ' ') {
            do {
                this.currentChar = this.read();
            } while (this.currentChar <= ' ' && this.currentChar != -1);
        }
        if (this.currentChar == -1) {
            this.state = END_DOCUMENT;
        }
        else if (this.currentChar == '<') {
            this.inTag = true;
            this.name = null;
            this.text = null;
            this.attributes.clear();
            String key;
            this.currentChar = this.read();

            if (this.currentChar == '/') {
                this.state = END_TAG;
                this.currentChar = this.read();
                // The end tag name runs up to '>', which stays in currentChar and is read past on
                // the next call.
                this.name = readWord('>');
            }
            else if ((this.currentChar == '?') || (this.currentChar == '!')) {
                // Everything up to the first '>' is dropped, and the token after it is returned
                // instead.
                while ((this.currentChar = read()) != '>' && this.currentChar != -1) {
                    // ignore <? and <!
                }

                this.next();
                return this.state;
            }
            else {
                this.state = START_TAG;
                // The tag name ends at a space, '>' or '/'; a space means attributes follow.
                this.name = readWord(' ');
                while (this.currentChar == ' ') {
                    this.currentChar = read();
                    // This expects the quote right after '=': the two reads skip '=' and the
                    // opening quote, and the read after the value skips the closing quote. For
                    // id="7"> the key is id, the value is 7, and currentChar ends on '>'.
                    key = readWord('=');
                    this.currentChar = read();
                    this.currentChar = read();
                    String value = readValue('\'', '"');
                    this.currentChar = read();
                    attributes.put(key, value);
                }
                // 自闭合标签保持 inTag, 以便下一次返回 END_TAG
                if (this.currentChar != '/') {
                    this.inTag = false;
                }
            }
        }
        else {
            // A '>' seen while inTag ends a self-closing tag, and the name from its start tag is
            // kept.
            if ((this.currentChar == '>') && (this.inTag)) {
                this.state = END_TAG;
                this.inTag = false;
            }
            else {
                this.name = null;
                this.attributes.clear();
                this.state = TEXT;
                // Text runs to the next '<' and starts at the first non-blank char.
                this.text = readValue('<', '<');
            }

        }

        return this.state;

    }

    public final String readName() {
        return name;
    }

    public final String readText() {
        return text;
    }

    /**
     * Reads up to a stop char or the end of the stream, which is left in currentChar and not
     * appended. Passing '"' as stopChar2 stops at either quote. Entities are told apart by their first letter only: amp,
     * apos, quot, lt, gt, and nbsp as a space; any other gives '?'. A backslash copies the next
     * char, but a backslash before '<' ends the value.
     */
    private String readValue(int stopChar1, int stopChar2) throws IOException {
        StringBuffer buffer = new StringBuffer("");
        // Attribute mode stops at either quote; text mode, below, stops only at stopChar1.
        if (stopChar2 == '"') {
            while ((this.currentChar != stopChar1) && (this.currentChar != stopChar2) && (this.currentChar != -1)) {
                if (this.currentChar == '&') {
                    this.currentChar = this.read();
                    switch (this.currentChar) {
                    case 'a':
                        // One more char tells amp from apos; the other entities are known by their
                        // first letter alone.
                        this.currentChar = this.read();
                        if (this.currentChar == 'm') {
                            buffer.append('&');
                        }
                        else {
                            buffer.append('\'');
                        }
                        break;
                    case 'q':
                        buffer.append('"');
                        break;
                    case 'l':
                        buffer.append('<');
                        break;
                    case 'g':
                        buffer.append('>');
                        break;
                    case 'n':
                        buffer.append(' ');
                        break;
                    default:
                        buffer.append('?');
                        break;
                    }
                    // Skips the rest of the entity through ';', and the char after it is read at
                    // the end of the loop.
                    while ((this.currentChar = this.read()) != ';' && this.currentChar != -1) {
                        ;
                    }

                }
                else if (this.currentChar == '\\') {
                    this.currentChar = this.read();
                    // The value ends here with '<' left in currentChar.
                    if (this.currentChar == '<') {
                        break;
                    }

                    buffer.append((char) this.currentChar);

                }
                else {
                    buffer.append((char) this.currentChar);
                }

                this.currentChar = this.read();
            }

        }
        else {
            // Text mode has the same entity and backslash handling, but only stopChar1 or end of
            // stream ends the value.
            while ((this.currentChar != stopChar1) && (this.currentChar != -1)) {
                if (this.currentChar == '&') {
                    this.currentChar = this.read();
                    switch (this.currentChar) {
                    case 'a':
                        this.currentChar = this.read();
                        if (this.currentChar == 'm') {
                            buffer.append('&');
                        }
                        else {
                            buffer.append('\'');
                        }
                        break;
                    case 'q':
                        buffer.append('"');
                        break;
                    case 'l':
                        buffer.append('<');
                        break;
                    case 'g':
                        buffer.append('>');
                        break;
                    case 'n':
                        buffer.append(' ');
                        break;
                    default:
                        buffer.append('?');
                        break;
                    }
                    while ((this.currentChar = this.read()) != ';' && this.currentChar != -1) {
                        ;
                    }
                }
                else if (this.currentChar == '\\') {
                    this.currentChar = this.read();
                    if (this.currentChar == '<') {
                        break;
                    }

                    buffer.append((char) this.currentChar);

                }
                else {
                    buffer.append((char) this.currentChar);
                }

                this.currentChar = this.read();
            }
        }

        return buffer.toString();
    }

    /**
     * The current char becomes the first char of the word. Reading stops at stopChar, '>', '/' or
     * the end of the stream, none of which is included.
     */
    private String readWord(int stopChar) throws IOException {
        StringBuffer buffer = new StringBuffer("");
        do {
            buffer.append((char) this.currentChar);
        } while (((this.currentChar = this.read()) != stopChar) && (this.currentChar != '>') && (this.currentChar != '/')
                && (this.currentChar != -1));
        return buffer.toString();
    }

}
