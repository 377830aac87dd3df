/*
 * Exposes the inherited storage as an ArtworkCallback for one key: isReady reports whether the key
 * is stored, and getData and setData read and write the bytes under it.
 */
package app.keystore;

import android.content.Context;

import artwork.ArtworkCallback;

public class StoredBlob extends ArtworkCallback {
    public StoredBlob(Context context, String key) {
        super(context, key);
    }

    @Override
    public boolean isReady() {
        return storage.contains(this.key);
    }

    @Override
    public byte[] getData() {
        return storage.read(this.key);
    }

    @Override
    public boolean setData(byte[] data) {
        return storage.write(this.key, data);
    }
}
