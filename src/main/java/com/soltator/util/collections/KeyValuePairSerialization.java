/*
 * Writes lists of key-value pairs to a Writer as text and reads them back from a Reader. The
 * abstract base declares four operations: write a list, read a list, write a pair and read a pair.
 * The nested explicit-separator class implements them with one separator between key and value,
 * one after each pair and a terminator after the list, and quotes a key or value whenever it would
 * clash with a separator. Reading runs from readKeyValuePairList through readKeyValuePair into
 * readLoop, one character at a time, and a concrete subclass turns the unquoted strings into a
 * pair. The String subclass defaults to "=", newline and newline, so the pairs a=1 and b=2 become
 * "a=1\nb=2\n\n".
 */
package com.soltator.util.collections;

import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.text.StringEscapeHelper;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

public abstract class KeyValuePairSerialization<K, V> {

    public abstract void writeKeyValuePairList(KeyValuePairList<K, V> list, Writer out) throws IOException;
    public abstract KeyValuePairList<K,V> readKeyValuePairList(Reader in) throws IOException;
    
    public abstract void writeKeyValuePair(KeyValuePair<K, V> pair, Writer out) throws IOException;
    public abstract KeyValuePair<K,V> readKeyValuePair(Reader in) throws IOException;

    
    /**
     * For writing that uses explicit separators, aimed at easy human readability.
     * <p>
     * For example, with the default separators a String-String key value pair is written as:
     * <p>
     * "k=v\n"
     * <p>
     * where '=' is the value of {@link #intraPairSeparator} and '\n' is the value of
     * {@link #interPairSeparator}. Keys and values containing a separator, or starting with a quote,
     * are written as quoted Java strings.
     */
    public static abstract class KeyValuePairSerializationWithExplicitSeparators<K, V> extends KeyValuePairSerialization<K, V> {
        protected String intraPairSeparator;
        protected String interPairSeparator;
        protected String listTerminator;
        
        public KeyValuePairSerializationWithExplicitSeparators(String intraPairSeparator, String interPairSeparator, String listTerminator) {
            this.intraPairSeparator = intraPairSeparator;
            this.interPairSeparator = interPairSeparator;
            this.listTerminator = listTerminator;
        }
        
        /**
         * Set once all three delimiters pass the parsing checks, so later reads skip them; writing
         * never consults it.
         */
        boolean isValidatedForReading = false;
        
        protected void checkValidForParsing() {
            if (isValidatedForReading) return;
            
            checkValidForParsing(intraPairSeparator);
            checkValidForParsing(interPairSeparator);
            checkValidForParsing(listTerminator);
            isValidatedForReading = true;
        }

        protected void checkValidForParsing(String delimiter) {
            // Reading compares one char at a time through charAt(0), and a backslash or double
            // quote would be taken for escaping or quoting, so such delimiters are refused on the
            // first read rather than at construction.
            if (delimiter.length() != 1 || delimiter.equals("\\") || delimiter.equals("\"")) {
                throw new IllegalArgumentException("KeyValuePairSerializer cannot parse with delimiter '"+delimiter+"'");
            }
        }
        
        @Override
        public void writeKeyValuePairList(KeyValuePairList<K,V> list, Writer out) throws IOException {
            for (KeyValuePair<K,V> pair : list) {
                writeKeyValuePair(pair, out);
            }
            out.write(listTerminator);
        }
        
        protected void writeKeyValuePair(String key, String value, Writer out) throws IOException {
            // A key is quoted when it starts with a quote or contains the key-value separator or
            // the list terminator; otherwise the reader would stop early or take it for quoted
            // text.
            if (key.startsWith("\"") || key.indexOf(intraPairSeparator)>=0 || key.indexOf(listTerminator)>=0) {
                StringEscapeHelper.wrapJavaString(key, out);
            } else {
                out.write(key);
            }
            out.write(intraPairSeparator);
            // Null is written as nothing and the empty string as two quotes, so the reader can
            // tell them apart: an empty value reads back as null, while "\"\"" unquotes to an
            // empty string.
            if (value == null) {
                out.write("");
            } else if (value.length()==0) {
                out.write("\"\"");
            } else if (value.startsWith("\"") || value.indexOf(interPairSeparator)>=0) {
                StringEscapeHelper.wrapJavaString(value, out);
            } else {
                out.write(value);
            }
            out.write(interPairSeparator);
        }
        
        @Override
        public KeyValuePairList<K,V> readKeyValuePairList(Reader in) throws IOException {
            checkValidForParsing();
            
            KeyValuePairArrayList<K,V> result = new KeyValuePairArrayList<K,V>();
            readKeyValuePairList(in, result);
            return result;
        }
        
        /**
         * Appends the pair separator so that a single pair without one, such as "k=v", can be
         * read; any IOException is passed to ExceptionUtils.throwRuntime and the result thrown.
         */
        public KeyValuePair<K,V> parseKeyValuePair(String keyValuePairLine) {
            try {
                return readKeyValuePair(new StringReader(keyValuePairLine+interPairSeparator));
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }

        @SuppressWarnings("unchecked")
        protected void readKeyValuePairList(Reader in, KeyValuePairArrayList<K,V> result) throws IOException {
            int c;
            while (true) {
                c = in.read();
                if (c == listTerminator.charAt(0)) {
                    break; // end of list
                }
                if (c == -1) {
                    throw new IOException("input ended prematurely");
                }
                result.add(readKeyValuePair(c, in));
            }
        }
        
        @Override
        @SuppressWarnings("unchecked")
        public KeyValuePair<K,V> readKeyValuePair(Reader in) throws IOException {
            checkValidForParsing();
            int c = in.read();
            return readKeyValuePair(c, in);
        }
        
        @SuppressWarnings("unchecked")
        protected KeyValuePair<K,V> readKeyValuePair(int c, Reader in) throws IOException {

            StringBuilder key = new StringBuilder();
            readLoop(c, in, intraPairSeparator.charAt(0), key);
            
            c = in.read();
            
            StringBuilder value = new StringBuilder();
            readLoop(c, in, interPairSeparator.charAt(0), value);
            
            String ks = key.toString();
            String vs = value.toString();

            return parseKeyValuePair(
                    StringEscapeHelper.isWrappedInQuotes(ks) ? StringEscapeHelper.unwrapJavaString(ks) : ks,
                    vs.length()==0 ? null : StringEscapeHelper.isWrappedInQuotes(vs) ? StringEscapeHelper.unwrapJavaString(vs) : vs);
        }
        
        /**
         * Creates a pair from the already unquoted key and value.
         */
        protected abstract KeyValuePair<K,V> parseKeyValuePair(String key, String value);

        /**
         * Appends characters from c up to, but not including, the terminator, which is consumed;
         * end of input at any point throws IOException.
         */
        protected void readLoop(int c, Reader in, char terminator, StringBuilder target) throws IOException {

            if (c==-1) {
                throw new IOException("input ended prematurely");
            }
            int quotes = (c=='"' ? 1 : -1); // 1 while inside a quoted section; 2 once it has been closed
            int lc = ' ';
            // Terminators inside a quoted section are kept. Trace for the key "\"a=b\"" with
            // terminator '=': the opening quote sets quotes to 1, the inner '=' is appended, the
            // closing quote raises quotes to 2, and the next '=' ends the loop.
            while (quotes==1 || c!=terminator) {
                target.append((char) c);
                lc = (lc=='\\' && c=='\\') ? ' ' : c; // an escaped backslash escapes nothing
                c = in.read();
                if (c==-1) {
                    throw new IOException("input ended prematurely");
                }
                // An escaped quote keeps the section open, while a quote after an escaped
                // backslash closes it, because the line above resets lc after a backslash pair.
                if (quotes > 0 && c=='"' && lc!='\\') {
                    ++quotes;
                }
            }
            assert (c==terminator);
            assert (quotes==-1 || quotes==2 && lc=='"');
        }
    }

    public static class StringKeyValuePairSerializationWithExplicitSeparators
    extends KeyValuePairSerializationWithExplicitSeparators<String, String> {
        public StringKeyValuePairSerializationWithExplicitSeparators(String intraPairSeparator, String interPairSeparator, String listTerminator) {
            super(intraPairSeparator, interPairSeparator, listTerminator);
        }
        public StringKeyValuePairSerializationWithExplicitSeparators() {
            // Newline serves as both pair separator and list terminator, so a blank line ends a
            // list.
            this("=", "\n", "\n");
        }

        @Override
        public void writeKeyValuePair(KeyValuePair<String, String> pair, Writer out) throws IOException {
            // The key must be non-null, since the String writer calls startsWith on it.
            writeKeyValuePair(pair.getKey(), pair.getValue(), out);
        }

        @Override
        public StringKeyValuePairList readKeyValuePairList(Reader in) throws IOException {
            checkValidForParsing();
            // Fills a StringKeyValuePairArrayList so that the list returned has the String list
            // type.
            StringKeyValuePairArrayList result = new StringKeyValuePairArrayList();
            readKeyValuePairList(in, result);
            return result;
        }
        @Override
        public StringKeyValuePair readKeyValuePair(Reader in) throws IOException {
            // The cast holds because parseKeyValuePair(String, String) below builds every pair
            // read here as a StringKeyValuePair.
            return (StringKeyValuePair) super.readKeyValuePair(in);
        }
        @Override
        public StringKeyValuePair parseKeyValuePair(String keyValuePairLine) {
            return (StringKeyValuePair) super.parseKeyValuePair(keyValuePairLine);
        }
        @Override
        protected StringKeyValuePair parseKeyValuePair(String key, String value) {
            return new StringKeyValuePair(key, value);
        }


    }
}
