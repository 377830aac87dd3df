/*
 * Keeps an installation identifier as bytes in a file under the app's no-backup directory. Before
 * storing, the bytes are serialized and then encrypted with a key read from a KeyStore, when that
 * key is available. initialize must run first: it creates the object file store that saveEncrypted
 * and loadDecrypted both use, then reads any existing value and rewrites it. Reads undo the cipher
 * first and then the serializer. Failures are swallowed or logged and show up as a false return or
 * a null value.
 */
package analytics2;

import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public final class InstallationIdStore {
   /**
    * Created lazily by getSecretKey on first use.
    */
   public KeyStoreHolder keyStoreHolder = null;
   public byte[] cachedId = null;
   /**
    * Null until initialize runs. Before then, saveEncrypted returns false at the write and
    * loadDecrypted returns null, because both catch the resulting exception.
    */
   public ObjectFileStore store = null;
   public final SerializerHolder<byte[]> serializer = new SerializerHolder<>(new ByteArraySerializer(0));

   /**
    * Builds <no-backup dir>/<hidden dot-directory>/installationNum. Lollipop and later use the
    * platform no-backup directory; older versions use files/no_backup. No directory is created
    * here, and AppUtils.appContext must already be set.
    */
   public static File getInstallationFile() {
      StringBuilder sb = new StringBuilder();
      Context context = AppUtils.appContext;
      File noBackupFilesDir;
      if (BuildVersionUtil.isAtLeast(VERSION_CODES.LOLLIPOP)) {
         noBackupFilesDir = context.getNoBackupFilesDir();
      } else {
         String filesPath = context.getFilesDir().getPath();
         noBackupFilesDir = new File(filesPath + File.separator + "no_backup");
      }

      String noBackupPath = noBackupFilesDir.getPath();
      String separator = File.separator;
      String flurryDirPath = new StringBuilder().append(noBackupPath).append(separator).append(".flurryNoBackup").toString();
      String dirPath = (new File(flurryDirPath)).getPath();
      String filePath = sb.append(dirPath).append(separator).append("installationNum").toString();
      return new File(filePath);
   }

   public final void initialize() {
      if (this.store == null) {
         // The store holds SecureBlock records, and the factory returns a new serializer for any
         // position.
         this.store = new ObjectFileStore(getInstallationFile(), "installationNum", 1, new SerializerFactory<SecureBlock>() {
            @Override
            public final Serializer<SecureBlock> create(int pos) {
               return new SecureBlock.SecureBlockSerializer();
            }
         });
         Key kk = this.getSecretKey();
         // Any existing id is rewritten with the PADDING_7 algorithm and a fresh IV. If nothing is
         // stored, or an encrypted block cannot be decrypted, nothing is written.
         byte[] oldId = this.loadDecrypted(kk);
         if (oldId != null) {
            FileUtil.deleteFile(getInstallationFile());
            this.saveEncrypted(oldId, SerializerHolder.CipherAlgorithm.CRYPTO_ALGO_PADDING_7);
         }
      }

   }

   /**
    * Returns true once a block is written, even when encryption was skipped. Returns false when
    * setup, an unexpected cipher error or the write throws.
    */
   public final boolean saveEncrypted(byte[] data, SerializerHolder.CipherAlgorithm algo) {
      byte[] iv;
      byte[] serializedData = null;
      byte[] encryptedData = null;
      IvParameterSpec ivSpec;
      Key secureKey;
      try {
         // The old file is deleted first, so any later failure leaves no stored id.
         FileUtil.deleteFile(getInstallationFile());
         SecureRandom random = new SecureRandom();
         // A new random 16-byte IV is made for each save and kept in the block so loadDecrypted
         // can reuse it.
         iv = new byte[16];
         random.nextBytes(iv);
         ivSpec = new IvParameterSpec(iv);
         SerializerHolder<byte[]> holder = this.serializer;
         secureKey = this.getSecretKey();
         // If data, key or algorithm is null, serialization is skipped and the unencrypted branch
         // runs. With a null algorithm, the ordinal call there throws and the method returns
         // false.
         if (data != null && secureKey != null && algo != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            holder.serializer.write(out, data);
            serializedData = out.toByteArray();
         }
      } catch (Throwable e) {
         e.getMessage();
         Log.getStackTraceString(e);
         return false;
      }

      if (serializedData != null) {
         try {
            Cipher cipher = Cipher.getInstance(algo.transformation);
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, secureKey, ivSpec);
            encryptedData = cipher.doFinal(serializedData);
         } catch (InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.getMessage();
         } catch (Throwable e) {
            e.getMessage();
            Log.getStackTraceString(e);
            return false;
         }
      }

      try {
         SecureBlock block;
         if (encryptedData != null) {
            // The algorithm is stored as its enum ordinal, which loadDecrypted passes to
            // CipherAlgorithm.fromId.
            block = new SecureBlock(encryptedData, iv, true, algo.ordinal());
         } else {
            // Without a usable key or cipher the data is stored unencrypted.
            block = new SecureBlock(data, new byte[0], false, algo.ordinal());
         }
         this.store.write(block);
         return true;
      } catch (Throwable e) {
         e.getMessage();
         Log.getStackTraceString(e);
         return false;
      }
   }

   /**
    * Reads the single stored block. An encrypted block is decrypted with the given key and the
    * block's own IV and algorithm, then deserialized. A plain block returns its bytes as they are.
    * Returns null when nothing is stored, when the IV, data, key or algorithm is missing, when
    * decryption fails, or when anything throws.
    */
   public final byte[] loadDecrypted(Key secureKey) {
      byte[] data = null;
      try {
         SecureBlock block = (SecureBlock) this.store.read();
         if (block != null) {
            if (block.encrypted) {
               byte[] iv = block.iv;
               byte[] encryptedData = block.data;
               SerializerHolder.CipherAlgorithm algo = SerializerHolder.CipherAlgorithm.fromId(block.algorithm);
               if (iv != null && encryptedData != null) {
                  SerializerHolder<byte[]> serializerHolder = this.serializer;
                  IvParameterSpec ivSpec = new IvParameterSpec(iv);
                  Object decoded = null;
                  if (secureKey != null && algo != null) {
                     byte[] decryptedData = null;
                     try {
                        Cipher cipher = Cipher.getInstance(algo.transformation);
                        // Mode 2 is Cipher.DECRYPT_MODE. Any of the listed cipher failures leaves
                        // decryptedData null, so the method returns null.
                        cipher.init(2, secureKey, ivSpec);
                        decryptedData = cipher.doFinal(encryptedData);
                     } catch (InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | NoSuchPaddingException e) {
                        e.getMessage();
                     }

                     if (decryptedData != null) {
                        ByteArrayInputStream in = new ByteArrayInputStream(decryptedData);
                        decoded = serializerHolder.serializer.read(in);
                     }
                  }

                  data = (byte[]) decoded;
               }
            } else {
               data = block.data;
            }
         }
      } catch (Throwable e) {
         // Unreadable stored data is treated as absent.
      }

      return data;
   }

   /**
    * Looks up a fixed alias with no password. Returns null if the holder has no keystore, the
    * alias is absent, or the lookup throws a caught exception.
    */
   public final Key getSecretKey() {
      if (this.keyStoreHolder == null) {
         this.keyStoreHolder = new KeyStoreHolder();
      }

      KeyStore keyStore = this.keyStoreHolder.keyStore;
      Key secretKey = null;
      if (keyStore != null) {
         try {
            secretKey = keyStore.getKey("fl.install.id.sec.key", (char[]) null);
         } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException e) {
         }
      }

      return secretKey;
   }
}
