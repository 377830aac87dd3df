/*
 * Wraps a versioned serializer with a header made of a UTF signature string and an int version.
 * Writing emits the signature, the version, then the body from the delegate that the factory
 * creates for this instance's version. Reading checks the signature and asks the factory for the
 * delegate matching the stored version. With a null stream or a null factory, write does nothing
 * and read returns null.
 */
package analytics2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SignedSerializer<T> implements Serializer<T> {
    public SignedSerializer(String signature, int version, SerializerFactory<T> serializer) {
        this.signature = signature;
        this.version = version;
        this.serializer = serializer;
    }

    @Override
    public final void write(OutputStream stream, T value) throws IOException {
        if (stream != null && this.serializer != null) {
            // closing the wrapper must not close the underlying stream
            DataOutputStream out = new DataOutputStream(stream) {
                @Override
                public final void close() {
                }
            };
            out.writeUTF(this.signature);
            out.writeInt(this.version);
            this.serializer.create(this.version).write(out, value);
            // Pushes output on to the underlying stream, since the wrapper itself is never closed.
            out.flush();
        }
    }

    @Override
    public final T read(InputStream stream) throws IOException {
        if (stream != null && this.serializer != null) {
            // closing the wrapper must not close the underlying stream
            DataInputStream in = new DataInputStream(stream) {
                @Override
                public final void close() {
                }
            };
            String readSignature = in.readUTF();
            // A mismatch throws IOException before the version or the body is read.
            if (!this.signature.equals(readSignature)) {
                throw new IOException("Signature: " + readSignature + " is invalid");
            } else {
                // Uses the version stored in the stream, not this instance's version, so data
                // written under another version goes to its matching delegate.
                return this.serializer.create(in.readInt()).read(in);
            }
        } else {
            return null;
        }
    }

    public final String signature;
    public final SerializerFactory<T> serializer;
    public final int version;
}
