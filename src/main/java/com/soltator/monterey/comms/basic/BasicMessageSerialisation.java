/*
 * Converts messages to and from bytes framed by four magic bytes, "CDM" followed by a format
 * digit. Format 0 writes two length fields, a text envelope and the raw payload. Format 1 writes a
 * payload length, the envelope through Java object externalisation, then the raw payload. The
 * outer class always delegates to format 1 and copies the cached bytes of pre-serialised messages
 * unchanged. Reading builds a fresh BasicMessage, copies headers and backstamps into it, and
 * appends the caller's backstamp last.
 */
package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.MessageEnvelope;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.collections.KeyValuePairSerialization;
import com.soltator.util.io.StreamSource;
import com.soltator.util.proc.ResourceUsageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

public class BasicMessageSerialisation {

    private static abstract class SerializerCdmBase {

        /**
         * Shared prefix of every format's magic; initBytes appends one format character, so '0'
         * yields the four bytes C, D, M, '0'.
         */
        private static final byte[] MAGIC_BYTES_FIRST_PART = new byte[] { 'C', 'D', 'M' };

        protected static byte[] initBytes(char magicBytesSecondPart) {
            byte[] result = new byte[MAGIC_BYTES_FIRST_PART.length + 1];
            System.arraycopy(MAGIC_BYTES_FIRST_PART, 0, result, 0, MAGIC_BYTES_FIRST_PART.length);
            result[result.length - 1] = (byte) magicBytesSecondPart;
            return result;
        }

        /**
         * Each format returns its own four-byte signature, which writeMessage sends first and
         * readMessage checks first.
         */
        public abstract byte[] getMagicBytes();

        public abstract int writeMessage(Message message, OutputStream stream) throws IOException;

        public abstract Message readMessage(InputStream stream, MessageEnvelope.Backstamp backstamp) throws IOException;

    }

    /**
     * Shared by format 0 for writing and reading both the header list and every backstamp list.
     */
    private static final KeyValuePairSerialization<String, String> kvpSerializer = new KeyValuePairSerialization.StringKeyValuePairSerializationWithExplicitSeparators();

    /**
     * Serialiser writing the envelope as text, length-prefixed.
     */
    public static class SerialiserCdm0 extends SerializerCdmBase {
        private static final byte[] MAGIC_BYTES = initBytes('0');

        public byte[] getMagicBytes() {
            return MAGIC_BYTES;
        }

        /**
         * Written on its own line before each backstamp's pairs; the reader only checks the first
         * character.
         */
        private static final String BACKSTAMP_MARKER = "BACKSTAMP";

        /**
         * Output is the header pairs, then for each backstamp the marker, a newline and its pairs,
         * then one final newline. readEnvelope relies on that last newline to know no more
         * backstamps follow. The writer is flushed, not closed, so the target stream stays open.
         */
        protected void writeEnvelopeWithoutLength(MessageEnvelope envelope, OutputStream stream) throws IOException {
            OutputStreamWriter out = new OutputStreamWriter(stream);

            kvpSerializer.writeKeyValuePairList(envelope, out);
            if (!envelope.getBackstamps().isEmpty()) {
                for (MessageEnvelope.Backstamp backstamp : envelope.getBackstamps()) {
                    out.write(BACKSTAMP_MARKER);
                    out.write('\n');
                    kvpSerializer.writeKeyValuePairList(backstamp, out);
                }
            }
            out.write('\n');
            out.flush();
        }

        protected MessageEnvelope readEnvelope(InputStream stream) throws IOException {
            MessageEnvelope envelope = new MessageEnvelope();

            // Both this reader and the writer above use the platform default charset, so both ends
            // must run with the same one.
            InputStreamReader in = new InputStreamReader(stream);
            envelope.addAll(kvpSerializer.readKeyValuePairList(in));

            while (true) {
                // After the header list, the next character is either the closing newline or the
                // 'B' that starts a backstamp marker.
                char c = (char) in.read();
                if (c == '\n') {
                    break;
                }
                // not the terminating newline, so a backstamp follows

                assert c == BACKSTAMP_MARKER.charAt(0);
                // Reads marker-length (nine) more characters: the eight left of "BACKSTAMP" after
                // the 'B' already taken, plus the newline written after it.
                for (int i = 0; i < BACKSTAMP_MARKER.length(); i++) {
                    // consume remaining header bytes
                    in.read();
                }
                BasicMessage.SimpleBackstamp backstamp = new BasicMessage.SimpleBackstamp();
                backstamp.addAll(kvpSerializer.readKeyValuePairList(in));
                envelope.getBackstamps().add(backstamp);
            }
            return envelope;
        }

        @Override
        public int writeMessage(Message message, OutputStream stream) throws IOException {
            DataOutputStream out = new DataOutputStream(stream);
            MessageEnvelope envelope = message.getEnvelope();
            StreamSource payload = message.getPayload();

            out.write(getMagicBytes());

            // A null envelope goes out as length zero, which the reader turns back into no
            // envelope at all.
            byte[] envelopeBytes = new byte[0];
            if (envelope != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                writeEnvelopeWithoutLength(envelope, baos);
                envelopeBytes = baos.toByteArray();
            }
            // The length is sent as a signed short, so at most 32767 bytes fit. For example, a
            // 40000-byte envelope fails here, after the magic bytes have already gone out.
            if (envelopeBytes.length > Short.MAX_VALUE) {
                throw new IOException("Message envelope too large (32kB max, "
                        + ResourceUsageUtils.makeByteSizeString(envelopeBytes.length) + " given)");
            }
            // Frame after the magic: 2-byte envelope length, 4-byte payload length, envelope
            // bytes, payload bytes.
            out.writeShort(envelopeBytes.length);

            if (payload != null && payload.getLength() > Integer.MAX_VALUE) {
                throw new IOException("Message payload too large (2GB max, "
                        + ResourceUsageUtils.makeByteSizeString(payload.getLength()) + " given)");
            }
            out.writeInt(payload == null ? 0 : payload.getLength());

            out.write(envelopeBytes);
            if (payload != null) {
                InputStream in = payload.getAsNewStream();
                byte[] bytes = new byte[1024];
                int bytesWritten = 0;
                // Copies in 1 KB chunks until the declared length has gone out, so the length
                // field and the bytes sent agree.
                while (bytesWritten < payload.getLength()) {
                    int bytesRead = in.read(bytes);
                    out.write(bytes, 0, bytesRead);
                    bytesWritten += bytesRead;
                }
            }
            out.flush();
            // DataOutputStream counts every byte passed through it, so this is the whole frame: a
            // 50-byte envelope and a 100-byte payload give 4 + 2 + 4 + 50 + 100 = 160.
            return out.size();
        }

        @Override
        public Message readMessage(InputStream stream, MessageEnvelope.Backstamp backstamp) throws IOException {
            // NB:
            // The use of DataInputStream means that this function will block until
            // data is available in the underlying stream.
            DataInputStream in = new DataInputStream(stream);

            byte[] magicBytes = new byte[MAGIC_BYTES.length];
            // The first byte is read alone so that a clean end of stream, returned as null,
            // differs from a truncated header, which readFully reports as an EOFException.
            int firstByte = in.read();
            if (firstByte == -1)
                return null; // can arise if we only have a DIS and not a peek or buffer stream (if data isn't ready but
                             // is available on underlying stream later)
            magicBytes[0] = (byte) firstByte;
            in.readFully(magicBytes, 1, magicBytes.length - 1);
            if (!Arrays.equals(magicBytes, MAGIC_BYTES)) {
                throw new IOException("Invalid magic bytes in message header: " + Arrays.toString(magicBytes)
                        + ", should be " + Arrays.toString(MAGIC_BYTES));
            }

            // The masks read both lengths as unsigned, so a stored short of -1 becomes 65535
            // rather than a negative array size.
            int envelopeLength = in.readShort() & 0x0000FFFF;
            long payloadLength = in.readInt() & 0x00000000FFFFFFFFL;
            MessageEnvelope envelope = null;
            if (envelopeLength > 0) {
                byte[] envelopeBytes = new byte[envelopeLength];
                in.readFully(envelopeBytes);
                ByteArrayInputStream bais = new ByteArrayInputStream(envelopeBytes);
                envelope = readEnvelope(bais);
            }
            StreamSource payload = null;
            if (payloadLength > 0) {
                // The payload is read last because its bytes follow the envelope directly in the
                // stream.
                payload = new StreamSource.ArrayBasedStreamSource((int) payloadLength, in);
            }

            // A new message is built instead of reusing the decoded envelope, so its backstamp
            // list holds the sender's backstamps first and the one passed in last.
            BasicMessage m = new BasicMessage(payload);
            List<MessageEnvelope.Backstamp> backstamps = m.getEnvelope().getBackstamps();
            if (envelope != null) {
                for (KeyValuePair<String, String> header : envelope) {
                    m.addHeader(header.getKey(), header.getValue());
                }
                for (MessageEnvelope.Backstamp existingBackstamp : envelope.getBackstamps()) {
                    backstamps.add(existingBackstamp);
                }
            }
            if (backstamp != null)
                backstamps.add(backstamp);

            return m;
        }

    }

    /**
     * Serialiser using the externalize mechanism.
     */
    private static class SerialiserCdm1 extends SerializerCdmBase {
        private static final byte[] MAGIC_BYTES = initBytes('1');

        public byte[] getMagicBytes() {
            return MAGIC_BYTES;
        }

        /**
         * Scratch buffer owned by this serialiser instance and reused by every write through it;
         * the lock below keeps two threads from filling it at once.
         */
        byte[] bytesForPayloadSerialisation = new byte[1024];

        @Override
        public int writeMessage(Message message, OutputStream stream) throws IOException {
            DataOutputStream out = new DataOutputStream(stream);
            MessageEnvelope envelope = message.getEnvelope();
            StreamSource payload = message.getPayload();

            out.write(getMagicBytes());
            
            if (payload != null && payload.getLength() > Integer.MAX_VALUE) {
                throw new IOException("Message payload too large (2GB max, "
                        + ResourceUsageUtils.makeByteSizeString(payload.getLength()) + " given)");
            }
            // Written as 8 bytes although the check above keeps the value within int range; the
            // reader keeps only the low 32 bits.
            out.writeLong(payload == null ? 0 : payload.getLength());

            // The object stream writes its own stream header to out before the envelope, which the
            // reader's ObjectInputStream consumes.
            ObjectOutputStream ooOut = new ObjectOutputStream(out);
            if (envelope==null) MessageEnvelope.writeExternalEmpty(ooOut);
            else envelope.writeExternal(ooOut);
            if (payload != null) {
                // Array-backed payloads are written in one call from their byte array, with no
                // copy through the scratch buffer.
                if (payload instanceof StreamSource.ArrayBasedStreamSource) {
                    out.write(((StreamSource.ArrayBasedStreamSource) payload).getBytes());
                } else {
                    // to check/fix: if multiple messages interleave and payloads are of types other than the above
                    // then they could get interleaved if their write method yields. Try to avoid this in these cases.
                    synchronized (bytesForPayloadSerialisation) {
                        InputStream in = payload.getAsNewStream();
                        int bytesWritten = 0;
                        while (bytesWritten < payload.getLength()) {
                            int bytesRead = in.read(bytesForPayloadSerialisation);
                            out.write(bytesForPayloadSerialisation, 0, bytesRead);
                            bytesWritten += bytesRead;
                        }
                    }
                }
            }
            out.flush();
            return out.size();
        }

        // reads the first byte of a message, blocking until it is available
        private static int readFirstBlocking(InputStream in) throws IOException {
            return in.read();
        }

        @Override
        public Message readMessage(InputStream stream, MessageEnvelope.Backstamp backstamp) throws IOException {
            // NB:
            // The use of DataInputStream means that this function will block until
            // data is available in the underlying stream.
            DataInputStream in = new DataInputStream(stream);

            byte[] magicBytes = new byte[MAGIC_BYTES.length];
            int firstByte = readFirstBlocking(in);
            if (firstByte == -1)
                return null; // can arise if we only have a DIS and not a peek or buffer stream (if data isn't ready but
                             // is available on underlying stream later)
            magicBytes[0] = (byte) firstByte;
            in.readFully(magicBytes, 1, magicBytes.length - 1);
            if (!Arrays.equals(magicBytes, MAGIC_BYTES)) {
                throw new IOException("Invalid magic bytes in message header: " + Arrays.toString(magicBytes)
                        + ", should be " + Arrays.toString(MAGIC_BYTES));
            }
            
            // Masking to the low 32 bits matches the writer's int-range limit, so the cast to int
            // below keeps every length the writer allows.
            long payloadLength = in.readLong() & 0x00000000FFFFFFFFL;
            MessageEnvelope envelope = null;
            // Unlike format 0, an envelope is always on the wire, because the writer emits an
            // empty one for a null envelope.
            envelope = new MessageEnvelope();
            try {
                envelope.readExternal(new ObjectInputStream(in));
            } catch (ClassNotFoundException e) {
                // Wrapped so callers deal only with IOException.
                throw new IOException(e);
            }

            StreamSource payload = null;
            if (payloadLength > 0) {
                payload = new StreamSource.ArrayBasedStreamSource((int) payloadLength, in);
            }

            BasicMessage m = new BasicMessage(payload);
            List<MessageEnvelope.Backstamp> backstamps = m.getEnvelope().getBackstamps();
            for (KeyValuePair<String, String> header : envelope) {
                m.addHeader(header.getKey(), header.getValue());
            }
            for (MessageEnvelope.Backstamp existingBackstamp : envelope.getBackstamps()) {
                backstamps.add(existingBackstamp);
            }
            if (backstamp != null)
                backstamps.add(backstamp);

            return m;
        }

    }

    /**
     * Format 1 serves both public methods below; format 0 is used only by code that creates
     * SerialiserCdm0 itself.
     */
    SerializerCdmBase serialiser = new SerialiserCdm1();

    public int writeMessage(Message message, OutputStream stream) throws IOException {
        // Pre-serialised messages skip encoding: their cached bytes are written unchanged and
        // their length is returned as the byte count.
        if (message instanceof Message.PreSerializedMessage) {
            stream.write(((Message.PreSerializedMessage) message).getCachedSerialization());
            return ((Message.PreSerializedMessage) message).getCachedSerialization().length;
        }

        return serialiser.writeMessage(message, stream);
    }

    /**
     * Returns null at a clean end of stream; otherwise blocks until a whole message has been read.
     */
    public Message readMessage(InputStream stream, MessageEnvelope.Backstamp backstamp) throws IOException {
        return serialiser.readMessage(stream, backstamp);
    }

}
