/*
 * Represents one resource that is built from a file, a URL or bytes, and can then be read as any
 * of them. Conversions are lazy and cached: bytes come from a stream, a stream comes from the
 * bytes or else the URL, the URL comes from the file, and a file is written from the bytes into a
 * temp file. Only the bytes are serialized, so a deserialized instance is always byte-backed.
 * Equality and hashing compare the loaded content.
 */
package com.soltator.util.io;

import com.soltator.util.Loggers;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a resource, that can be accessed via stream or file.
 * 
 */
public class VirtualResource implements Serializable {

    private static final long serialVersionUID = 2714077690790798104L;
    
    private static final Logger LOG = Loggers.getLogger(VirtualResource.class);

    /**
     * Transient: after serialization only bytes survive, and a file or URL is rebuilt from them on
     * demand.
     */
    private transient File file;
    private transient URL url;
    private byte[] bytes;
    
    @SuppressWarnings("unused")
    private VirtualResource() {}
    
    public VirtualResource(File file) {
        if (file == null) throw new NullPointerException("File must not be null");
        this.file = file;
    }
    
    public VirtualResource(URL url) {
        if (url == null) throw new NullPointerException("URL must not be null");
        this.url = url;
    }
    
    public VirtualResource(byte[] bytes) {
        if (bytes == null) throw new NullPointerException("Bytes must not be null");
        this.bytes = bytes;
    }
    
    /**
     * @throws IOException if failed to load the resource
     */
    public byte[] getAsBytes() throws IOException {
        if (bytes == null) {
            // Loaded once and cached, so later changes to the underlying file or URL are not seen.
            // A file-backed resource reaches here through getAsUrl and getAsFile.
            bytes = StreamUtils.getBytesFromStream(getAsStream());
        }
        return bytes;
    }

    /**
     * Reads from the cached bytes if present, otherwise opens the URL.
     * 
     * @throws IOException if failed to load the resource
     */
    public InputStream getAsStream() throws IOException {
        if (bytes != null) {
            return new ByteArrayInputStream(bytes);
        } else {
            return getAsUrl().openStream();
        }
    }

    /**
     * @throws IOException if failed to load the resource
     */
    public File getAsFile() throws IOException {
        if (file == null) {
            // Writes the bytes to a temp file named monterey-file-*.xyz, which is marked for
            // deletion on JVM exit.
            file = FileUtils.makeTempFileOnDisk("", ".xyz", getAsBytes());
        }
        return file;
    }
    
    /**
     * @throws IOException if failed to load the resource
     */
    public URL getAsUrl() throws IOException {
        if (url == null) {
            // A file-backed resource gets a file: URL; a byte-backed one first gets a temp file.
            url = getAsFile().toURI().toURL();
        }
        return url;
    }
    
    /**
     * Forces loading, so an unreadable resource fails serialization. Writes a length prefix
     * followed by the raw bytes.
     */
    private void writeObject(ObjectOutputStream out)throws IOException{
        byte[] towrite = getAsBytes();
        out.writeInt(towrite.length);
        out.write(towrite);
    }
    
    private void readObject(ObjectInputStream in)throws IOException{
        int size =  in.readInt();
        int toread = size;
        int read =0;
        bytes = new byte[size];
        while (toread>0){
            // read may return fewer bytes than asked, so the loop continues: with size 5000, a
            // first read of 1024 leaves 3976 to read.
            read = in.read(bytes,size-toread,toread);
            if (read < 0){
                throw new EOFException("Insufficient bytes read before stream closed: expected="+size+"; remaining="+toread);
            } else{
                toread=toread-read;
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        try {
            // Hashes the loaded content. If loading fails, the failure is logged and the hash
            // stays 1.
            result = prime * result + Arrays.hashCode(getAsBytes());
        } catch (IOException e) {
            LOG.log(Level.INFO, "Failed to get bytes for resource", e);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VirtualResource other = (VirtualResource) obj;
        try {
            // Loads both resources; a load failure becomes a RuntimeException rather than a false
            // result. Instances of different classes are never equal.
            if (Arrays.equals(getAsBytes(), other.getAsBytes())) 
                return true;
        } catch (IOException e) {
            throw new RuntimeException("Error determining equality on virtual resources", e);
        }
        return false;
    }
}
