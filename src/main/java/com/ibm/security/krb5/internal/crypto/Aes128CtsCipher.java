/*
 * Implements an AES-128 Kerberos encryption type with usage-derived keys. encrypt puts a random
 * 16-byte confounder in front of the data, zero-pads to the block size, encrypts under a key
 * derived from the base key, the usage number and 0xAA, and appends a 12-byte truncated HMAC of
 * the padded plaintext under a second key derived with 0x55. decrypt splits off the trailing 12
 * bytes, decrypts, recomputes and compares the MAC, strips the confounder and stores the result
 * for decryptedData. The password path runs an iterated HMAC over password and salt, then derives
 * the final key. hmacTruncate takes its Mac from a per-thread slot, so each caller fills that slot
 * first.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The only per-instance state is plaintext: each successful decrypt replaces it, and decryptedData
 * hands back whatever the latest one on this instance left there.
 */
public final class Aes128CtsCipher
extends CipherBase {
    /**
     * The usage numbers run from 1 to 24. encrypt and decrypt accept any int and write it
     * big-endian into the first four bytes of the key-derivation constant.
     */
    private static final int KD_USAGE_MIN = 1;
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    private static final int KD_USAGE_MAX = 24;
    /**
     * These bytes fill the fifth byte of that constant. encrypt and decrypt put 0xAA (-86) there
     * for the cipher key and 0x55 (85) for the MAC key, so the two derived keys differ even for
     * the same usage.
     */
    public static final byte CHECKSUM_USAGE_BYTE = -103;
    public static final byte ENCRYPTION_USAGE_BYTE = -86;
    public static final byte INTEGRITY_USAGE_BYTE = 85;
    /**
     * One AES block of random bytes that encrypt places before the data and decrypt removes after
     * the MAC has matched.
     */
    public static final int CONFOUNDER_SIZE = 16;
    /**
     * expandKey takes exactly 14 bytes: two 7-byte halves that become two 8-byte groups, 16 bytes
     * in all.
     */
    public static final int KEY_DERIVATION_INPUT_SIZE = 14;
    public static final int KEY_SIZE_BYTES = 16;
    /**
     * Encrypted output always ends with this many MAC bytes; decrypt treats the last 12 bytes of
     * its input as the MAC and the rest as ciphertext.
     */
    public static final int CHECKSUM_SIZE = 12;
    public static final int MAC_TRUNCATED_SIZE = 12;
    /**
     * stringToKey uses the caller's count only when it is below 1,000,000. For example, 2,000,000
     * falls back to 4096, while 500 is used as given.
     */
    public static final int DEFAULT_ITERATIONS = 4096;
    public static final int MAX_ITERATIONS_THRESHOLD = 1000000;
    /**
     * hmacTruncate reads the Mac from here rather than taking it as a parameter, so every caller
     * sets it first. A thread that never set it gets null, and the failure in Mac.init surfaces as
     * a KrbCryptoException.
     */
    public static final ThreadLocal mac = new ThreadLocal(); // each thread's own Mac
    /**
     * Written only at the end of a successful decrypt. It stays null until then and keeps its old
     * value when a decrypt fails.
     */
    private byte[] plaintext = null;
    /**
     * The zero-length constant that stringToKey passes to deriveKey. Its length is not 16, so
     * deriveKey sends it through KeyExpander.
     */
    private static final byte[] emptySalt = new byte[0];
    /**
     * A 16-byte all-zero IV, substituted whenever a caller passes a null iv.
     */
    private static final byte[] zeroIv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static HexDumpEncoder hexEncoder = new HexDumpEncoder();
    /**
     * A message and algorithm-name table built once at class load by passing each entry through
     * decodeChars and then decodeString. The code refers to entries only by index: strings[4] is
     * the Mac algorithm, and strings[16] is both the Cipher transformation and the key algorithm.
     */
    private static final String[] strings = new String[]{
            Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")), Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")),
            Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")), Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")),
            Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")), Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")),
            Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")), Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")),
            Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")), Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")),
            Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")), Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")),
            Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")), Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")),
            Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")), Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")),
            Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")), Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")),
            Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")), Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")),
            Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")), Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")),
            Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")), Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")),
            Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")), Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")),
            Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")), Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")),
            Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars("")), Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars(""))};
    /**
     * Set by the static initializer at the end of the class and put in front of every debug line.
     */
    private static String debugPrefix;

    /**
     * Returns the same number as keyType.
     */
    @Override
    public int eType() {
        return 17;
    }

    /**
     * Ignores its argument and returns the bytes left by the most recent successful decrypt on
     * this instance, or null if there has been none.
     */
    @Override
    public final byte[] decryptedData(byte[] encryptedData) {
        return this.plaintext;
    }

    @Override
    public int confounderSize() {
        return CONFOUNDER_SIZE;
    }

    /**
     * No pad size is requested from callers, because encrypt pads to a block boundary itself.
     */
    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return 16;
    }

    /**
     * Returns null for every input. Integrity here comes from the 12-byte MAC that encrypt
     * appends, and checksumSize and checksumType report -1.
     */
    @Override
    public byte[] calculateChecksum(byte[] baseKey, int keyUsage) throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keyType() {
        return 17;
    }

    @Override
    public int keySize() {
        return KEY_SIZE_BYTES;
    }

    /**
     * The variants without a key usage go to I18NException's unsupported-operation helper instead
     * of encrypting, since every key used here is derived from a usage number.
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[1]);
        return null;
    }

    @Override
    public final void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[1]);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[1]);
        return null;
    }

    @Override
    public final void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[1]);
    }

    /**
     * Passes a null iv, which the four-argument decrypt replaces with zeroIv.
     */
    @Override
    public final void decrypt(byte[] data, byte[] key, int keyUsage) throws KrbApErrException, KrbCryptoException {
        this.decrypt(data, key, null, keyUsage);
    }

    /**
     * The input is laid out as ciphertext followed by a 12-byte MAC. For example, 44 bytes of data
     * split into 32 bytes of ciphertext and a 12-byte MAC. Whatever the cipher returns is checked
     * against the MAC, then loses its first 16 bytes.
     */
    @Override
    public final void decrypt(byte[] data, byte[] key, byte[] iv, int keyUsage) throws KrbApErrException, KrbCryptoException {
        byte[] baseKeyDerivedForEncryption = null;
        byte[] baseKeyDerivedForIntegrity = null;
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(strings[9] + Thread.currentThread().getName() + strings[5]);
            debug.out(7, debugPrefix + strings[10] + keyUsage);
        }
        // Runs before the length check so that a null array is reported by checkArguments rather
        // than failing on data.length.
        this.checkArguments(data, key, iv, keyUsage);
        // Fewer than 12 bytes cannot even hold the MAC. Exactly 12 bytes leaves an empty
        // ciphertext.
        if (data.length < CHECKSUM_SIZE) {
            I18NException.throwIllegalArgumentException(strings[6]);
        }
        if (iv == null) {
            iv = zeroIv;
        }
        try {
            byte[] plainTextFromCbc;
            int plainTextLength;
            // Bytes 0 to 3 hold the usage number and byte 4 the purpose. Usage 3 gives 00 00 00 03
            // AA for the cipher key, then byte 4 is overwritten to make 00 00 00 03 55 for the MAC
            // key.
            byte[] usageConstant = new byte[5];
            Aes128CtsCipher.writeIntBigEndian(keyUsage, usageConstant);
            plainTextLength = data.length - CHECKSUM_SIZE;
            byte[] cipherText = new byte[plainTextLength];
            System.arraycopy(data, 0, cipherText, 0, cipherText.length);
            usageConstant[4] = ENCRYPTION_USAGE_BYTE;
            // A 5-byte constant is not 16 bytes long, so deriveKey expands it before encrypting it
            // under the base key.
            baseKeyDerivedForEncryption = Aes128CtsCipher.deriveKey(key, usageConstant);
            plainTextFromCbc = Aes128CtsCipher.cipherCbc(cipherText, iv, baseKeyDerivedForEncryption, Cipher.DECRYPT_MODE);
            byte[] mac = new byte[CHECKSUM_SIZE];
            System.arraycopy(data, plainTextLength, mac, 0, mac.length);
            usageConstant[4] = INTEGRITY_USAGE_BYTE;
            baseKeyDerivedForIntegrity = Aes128CtsCipher.deriveKey(key, usageConstant);
            // A fresh Mac goes into this thread's slot before hmacTruncate, which reads that slot.
            Aes128CtsCipher.mac.set(Mac.getInstance(strings[4]));
            // The MAC covers the decrypted bytes including the confounder, matching encrypt, which
            // MACs the padded plaintext before encryption.
            byte[] computeMac = Aes128CtsCipher.hmacTruncate(plainTextFromCbc, baseKeyDerivedForIntegrity);
            // A mismatch raises code 31, the same code used below when the plaintext is too short.
            if (!MessageDigest.isEqual(computeMac, mac)) {
                if (Krb5Debug.on(7)) {
                    Krb5Debug debug = new Krb5Debug(strings[9] + Thread.currentThread().getName() + strings[5]);
                    debug.out(7, debugPrefix + strings[7]);
                    debug.out(7, debugPrefix + strings[11] + new HexDumpEncoder().encodeBuffer(mac));
                }
                throw new KrbApErrException(31);
            }
            // Plaintext shorter than one confounder block leaves nothing valid to return, even
            // though its MAC matched.
            if (plainTextFromCbc.length < CONFOUNDER_SIZE) {
                throw new KrbApErrException(31, strings[8], null);
            }
            // drop the leading confounder block
            byte[] returnBuf = new byte[plainTextFromCbc.length - CONFOUNDER_SIZE];
            System.arraycopy(plainTextFromCbc, CONFOUNDER_SIZE, returnBuf, 0, returnBuf.length);
            this.plaintext = returnBuf;
        }
        catch (KrbCryptoException kce) {
            throw kce;
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        finally {
            // Runs on every exit, so both derived keys are zeroed whether decryption succeeded,
            // failed the MAC check or threw.
            if (baseKeyDerivedForEncryption != null) {
                Arrays.fill(baseKeyDerivedForEncryption, (byte)0);
            }
            if (baseKeyDerivedForIntegrity != null) {
                Arrays.fill(baseKeyDerivedForIntegrity, (byte)0);
            }
        }
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, int keyUsage) throws KrbCryptoException {
        return this.encrypt(data, key, null, keyUsage);
    }

    /**
     * Output is the cipher's result followed by 12 MAC bytes. For example, 20 input bytes have
     * remainder 4 and get 12 pad bytes, so 16 + 20 + 12 = 48 bytes go to the cipher. An empty
     * input gets no padding, and only the confounder is encrypted.
     */
    @Override
    public final byte[] encrypt(byte[] plainTextIn, byte[] key, byte[] iv, int keyUsage) throws KrbCryptoException {
        byte[] baseKeyDerivedForEncryption = null;
        byte[] baseKeyDerivedForIntegrity = null;
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(strings[9] + Thread.currentThread().getName() + strings[5]);
            debug.out(7, debugPrefix + strings[17] + keyUsage);
        }
        this.checkArguments(plainTextIn, key, iv, keyUsage);
        if (iv == null) {
            iv = zeroIv;
        }
        try {
            // Builds the same five-byte usage constant as decrypt, so keys derived here match
            // those decrypt derives for the same base key and usage.
            byte[] usageConstant = new byte[5];
            Aes128CtsCipher.writeIntBigEndian(keyUsage, usageConstant);
            usageConstant[4] = ENCRYPTION_USAGE_BYTE;
            baseKeyDerivedForEncryption = Aes128CtsCipher.deriveKey(key, usageConstant);
            usageConstant[4] = INTEGRITY_USAGE_BYTE;
            baseKeyDerivedForIntegrity = Aes128CtsCipher.deriveKey(key, usageConstant);
            int prePadLength = plainTextIn.length;
            int extraBlockPadding = 0;
            // A remainder of 0 means the data already fills whole blocks and gets no pad bytes.
            // For example, 32 bytes stay 32.
            int remainder = prePadLength % blockSize();
            if (remainder != 0) {
                extraBlockPadding = blockSize() - remainder;
            }
            byte[] confounder = RandomBytes.nextBytes(CONFOUNDER_SIZE);
            // Buffer layout: confounder, then input, then zero pad bytes, for a total that is a
            // multiple of 16.
            byte[] plainTextWithConfounder = new byte[confounder.length + plainTextIn.length + extraBlockPadding];
            System.arraycopy(confounder, 0, plainTextWithConfounder, 0, confounder.length);
            System.arraycopy(plainTextIn, 0, plainTextWithConfounder, confounder.length, plainTextIn.length);
            if (extraBlockPadding != 0) {
                Arrays.fill(plainTextWithConfounder, confounder.length + plainTextIn.length, plainTextWithConfounder.length, (byte)0);
            }
            byte[] cipherText = Aes128CtsCipher.cipherCbc(plainTextWithConfounder, iv, baseKeyDerivedForEncryption, Cipher.ENCRYPT_MODE);
            // Each call installs a new Mac in this thread's slot before hmacTruncate uses it.
            Aes128CtsCipher.mac.set(Mac.getInstance(strings[4]));
            // the checksum covers the padded plaintext, not the ciphertext
            byte[] computeMac = Aes128CtsCipher.hmacTruncate(plainTextWithConfounder, baseKeyDerivedForIntegrity);
            // The MAC goes last, which is where decrypt looks for it.
            byte[] encryptedData = new byte[cipherText.length + computeMac.length];
            System.arraycopy(cipherText, 0, encryptedData, 0, cipherText.length);
            System.arraycopy(computeMac, 0, encryptedData, cipherText.length, computeMac.length);
            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(strings[9] + Thread.currentThread().getName() + strings[5]);
                String encryptedDataString = hexEncoder.encodeBuffer(encryptedData);
                debug.out(7, debugPrefix + strings[18] + encryptedDataString);
            }
            return encryptedData;
        }
        catch (KrbCryptoException kce) {
            throw kce;
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        finally {
            // The derived keys are zeroed on every path. The returned array holds only ciphertext
            // and MAC.
            if (baseKeyDerivedForEncryption != null) {
                Arrays.fill(baseKeyDerivedForEncryption, (byte)0);
            }
            if (baseKeyDerivedForIntegrity != null) {
                Arrays.fill(baseKeyDerivedForIntegrity, (byte)0);
            }
        }
    }

    /**
     * Rejects a null data or key array, any key not exactly 16 bytes, and a non-null iv not
     * exactly 16 bytes. A null iv passes, and callers replace it with zeroIv. keyUsage is not
     * checked here.
     */
    private void checkArguments(byte[] data, byte[] key, byte[] iv, int keyUsage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(strings[27]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(strings[19]);
        }
        if (key.length != KEY_SIZE_BYTES) {
            I18NException.throwIllegalArgumentException(strings[23], new Integer[]{new Integer(KEY_SIZE_BYTES), new Integer(key.length)});
        }
        if (iv != null && iv.length != 16) {
            I18NException.throwIllegalArgumentException(strings[26], new Integer[]{new Integer(16), new Integer(iv.length)});
        }
    }

    /**
     * Creates a new Cipher on each call and uses strings[16] both as the transformation and as the
     * key algorithm. A null iv becomes zeroIv. Every exception, including bad key or input
     * lengths, is rethrown as KrbCryptoException.
     */
    public static final byte[] cipherCbc(byte[] clearToken, byte[] iv, byte[] sessionKey, int mode) throws KrbCryptoException {
        try {
            Cipher aesCipher = Cipher.getInstance(strings[16]);
            SecretKeySpec sessionKeySpec = new SecretKeySpec(sessionKey, strings[16]);
            if (iv == null) {
                iv = zeroIv;
            }
            aesCipher.init(mode, sessionKeySpec, new IvParameterSpec(iv), new SecureRandom());
            return aesCipher.doFinal(clearToken);
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Lets a caller supply its own Mac. It stays in this thread's slot afterwards and is used by
     * later hmacTruncate calls on the same thread until someone replaces it.
     */
    static final byte[] hmacWith(byte[] data, byte[] seedKey, Mac mac) throws KrbCryptoException {
        Aes128CtsCipher.mac.set(mac);
        return Aes128CtsCipher.hmacTruncate(data, seedKey);
    }

    /**
     * Keys this thread's Mac with seedKey under the algorithm name strings[29], MACs data, keeps
     * the first 12 bytes and zeroes the full digest. Calling init again resets the Mac, so one
     * slot can be reused across calls.
     */
    static final byte[] hmacTruncate(byte[] data, byte[] seedKey) throws KrbCryptoException {
        byte[] digest = null;
        try {
            SecretKeySpec macKey = new SecretKeySpec(seedKey, strings[29]);
            Mac threadMac = (Mac) mac.get();
            threadMac.init(macKey);
            threadMac.update(data);
            digest = threadMac.doFinal();
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        byte[] truncDigest = new byte[MAC_TRUNCATED_SIZE];
        System.arraycopy(digest, 0, truncDigest, 0, truncDigest.length);
        Arrays.fill(digest, (byte)0);
        if (truncDigest.length != MAC_TRUNCATED_SIZE) {
            throw new KrbCryptoException(strings[28], new Integer[]{new Integer(truncDigest.length), new Integer(MAC_TRUNCATED_SIZE)});
        }
        return truncDigest;
    }

    /**
     * Fills only the first four bytes and leaves the rest of output untouched. For example, 258
     * gives 00 00 01 02, and decrypt and encrypt then set byte 4 themselves.
     */
    static final void writeIntBigEndian(int value, byte[] output) {
        output[0] = (byte)(value >>> 24);
        output[1] = (byte)(value >>> 16);
        output[2] = (byte)(value >>> 8);
        output[3] = (byte)value;
    }

    /**
     * Unlike writeIntBigEndian, this returns a new 4-byte array with no purpose byte.
     * deriveKeyFromUsage derives from these four bytes alone.
     */
    private static final byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(value >>> 24);
        bytes[1] = (byte)(value >>> 16);
        bytes[2] = (byte)(value >>> 8);
        bytes[3] = (byte)value;
        return bytes;
    }

    /**
     * A null password is rejected, and a null salt is passed on as null. Any count below 1,000,000
     * is used as given, including 0 or negative values, which leave pbkdf2's repeat loops empty so
     * that each block is a single HMAC. The 16-byte result of pbkdf2 is then run through deriveKey
     * with the empty constant.
     */
    public static final byte[] stringToKey(String password, String salt, int iterations) throws KrbCryptoException {
        if (password == null) {
            I18NException.throwIllegalArgumentException(strings[0]);
        }
        char[] saltChars = null;
        // pbkdf2 overwrites these char copies with spaces, but the String arguments themselves are
        // unchanged.
        char[] passwordChars = password.toCharArray();
        if (salt != null) {
            saltChars = salt.toCharArray();
        }
        int finalIterations = DEFAULT_ITERATIONS;
        if (iterations < MAX_ITERATIONS_THRESHOLD) {
            finalIterations = iterations;
        }
        byte[] baseKey = Aes128CtsCipher.pbkdf2(passwordChars, saltChars, finalIterations, KEY_SIZE_BYTES);
        return Aes128CtsCipher.deriveKey(baseKey, emptySalt);
    }

    public static final byte[] stringToKeyDefault(String password) throws KrbCryptoException {
        return Aes128CtsCipher.stringToKey(password, null, DEFAULT_ITERATIONS);
    }

    public static final byte[] stringToKeyWithSalt(String password, String salt) throws KrbCryptoException {
        return Aes128CtsCipher.stringToKey(password, salt, DEFAULT_ITERATIONS);
    }

    /**
     * Encodes the constant with the charset named by strings[25] and uses the platform default
     * encoding if that call throws, then derives from those bytes.
     */
    public static final byte[] deriveKeyFromString(byte[] baseKey, String opaqueConstant) throws KrbCryptoException {
        if (opaqueConstant == null) {
            I18NException.throwIllegalArgumentException(strings[20]);
        }
        byte[] opaqueConstantBytes = null;
        try {
            opaqueConstantBytes = opaqueConstant.getBytes(strings[25]);
        }
        catch (Exception e) {
            opaqueConstantBytes = opaqueConstant.getBytes();
        }
        return Aes128CtsCipher.deriveKey(baseKey, opaqueConstantBytes);
    }

    /**
     * For example, usage 2 becomes 00 00 00 02. At four bytes, that constant goes through
     * KeyExpander inside deriveKey.
     */
    public static final byte[] deriveKeyFromUsage(byte[] baseKey, int usage) throws KrbCryptoException {
        return Aes128CtsCipher.deriveKey(baseKey, Aes128CtsCipher.intToBytes(usage));
    }

    /**
     * Encrypts a 16-byte constant under baseKey with a zero IV and returns the first 16 bytes of
     * the result. baseKey must be exactly 16 bytes, and opaqueConstant must not be null.
     */
    public static final byte[] deriveKey(byte[] baseKey, byte[] opaqueConstant) throws KrbCryptoException {
        byte[] constantTemp = null;
        byte[] rawRandomBytesTruncatedToKeySize = null;
        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(strings[19]);
        }
        if (opaqueConstant == null) {
            I18NException.throwIllegalArgumentException(strings[20]);
        }
        if (baseKey.length != KEY_SIZE_BYTES) {
            I18NException.throwIllegalArgumentException(strings[23], new Integer[]{new Integer(KEY_SIZE_BYTES), new Integer(baseKey.length)});
        }
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(strings[9] + Thread.currentThread().getName() + strings[5]);
            String opaqueConstantString = hexEncoder.encodeBuffer(opaqueConstant);
            debug.out(7, debugPrefix + strings[24] + opaqueConstantString);
        }
        byte[] rawRandomBytes = new byte[KEY_SIZE_BYTES];
        // A constant of exactly 16 bytes is copied unchanged. Any other length, including 0, 4 or
        // 5, is handed to KeyExpander for 16 bytes.
        if (opaqueConstant.length == 16) {
            constantTemp = new byte[16];
            System.arraycopy(opaqueConstant, 0, constantTemp, 0, constantTemp.length);
        } else {
            constantTemp = new KeyExpander(opaqueConstant).expand(16);
        }
        int bytesSoFar = 0;
        // With KEY_SIZE_BYTES at 16, the first pass finds 16 - 0 <= 16, copies 16 bytes and
        // breaks. The branch that feeds the output back in as the next input would run only for
        // longer keys.
        while (bytesSoFar < KEY_SIZE_BYTES) {
            rawRandomBytesTruncatedToKeySize = Aes128CtsCipher.cipherCbc(constantTemp, null, baseKey, Cipher.ENCRYPT_MODE);
            if (KEY_SIZE_BYTES - bytesSoFar <= 16) {
                System.arraycopy(rawRandomBytesTruncatedToKeySize, 0, rawRandomBytes, bytesSoFar, KEY_SIZE_BYTES - bytesSoFar);
                break;
            }
            System.arraycopy(rawRandomBytesTruncatedToKeySize, 0, rawRandomBytes, bytesSoFar, constantTemp.length);
            System.arraycopy(rawRandomBytesTruncatedToKeySize, 0, constantTemp, 0, constantTemp.length);
            bytesSoFar += constantTemp.length;
        }
        // The temporaries are zeroed after the loop. The caller owns the returned key.
        Arrays.fill(constantTemp, (byte)0);
        Arrays.fill(rawRandomBytesTruncatedToKeySize, (byte)0);
        return rawRandomBytes; // an AES key is the derived bytes as they are
    }

    /**
     * Accepts only characters from space to tilde. It computes two 12-byte blocks, each starting
     * with an HMAC of the salt plus a big-endian block counter (1 or 2), keyed by the password.
     * Every further round HMACs the previous round's output and XORs it into the block. The key is
     * block one followed by the first 4 bytes of block two.
     */
    private static byte[] pbkdf2(char[] pass, char[] salt, int iterations, int keySize) throws KrbCryptoException {
        byte[] passwordBytes = null;
        byte[] saltBytes = null;
        byte[] derivedKey = null;
        byte[] firstBlock = null;
        byte[] outDigest = null;
        byte[] outDigest2 = null;
        byte[] finalFullKey = null;
        // only printable ASCII is accepted in password and salt
        for (int i = 0; i < pass.length; ++i) {
            // Any character below 0x20 or above 0x7E is rejected before conversion.
            if (pass[i] < ' ' || pass[i] > '~') {
                I18NException.throwIllegalArgumentException(strings[2]);
            }
        }
        passwordBytes = new byte[pass.length];
        for (int i = 0; i < pass.length; ++i) {
            // Every character is at most 0x7E after the check above, so the mask leaves its value
            // unchanged.
            passwordBytes[i] = (byte)(pass[i] & 0x7F);
        }
        // Overwrites the caller's char copy of the password once its bytes have been taken.
        Arrays.fill(pass, ' ');
        if (salt != null) {
            for (int i = 0; i < salt.length; ++i) {
                if (salt[i] < ' ' || salt[i] > '~') {
                    I18NException.throwIllegalArgumentException(strings[3]);
                }
            }
            saltBytes = new byte[salt.length];
            for (int i = 0; i < salt.length; ++i) {
                saltBytes[i] = (byte)(salt[i] & 0x7F);
            }
            Arrays.fill(salt, ' ');
        }
        derivedKey = new byte[keySize];
        int digestSize = MAC_TRUNCATED_SIZE;
        // With keySize 16 and digestSize 12, numBlocks is (16 + 11) / 12 = 2, and
        // numKeyBytesInLastBlock is 16 - 12 = 4.
        int numBlocks = (keySize + digestSize - 1) / digestSize;
        int numKeyBytesInLastBlock = keySize - (numBlocks - 1) * digestSize;
        // The big-endian block counters 00 00 00 01 and 00 00 00 02, appended to the salt for the
        // first HMAC of each block.
        byte[] oneBytes = new byte[4];
        oneBytes[3] = 1;
        oneBytes[2] = 0;
        oneBytes[1] = 0;
        oneBytes[0] = 0;
        byte[] twoBytes = new byte[4];
        twoBytes[3] = 2;
        twoBytes[2] = 0;
        twoBytes[1] = 0;
        twoBytes[0] = 0;
        // Without a salt, the first HMAC input is just the four counter bytes.
        if (saltBytes != null) {
            firstBlock = new byte[saltBytes.length + oneBytes.length];
            outDigest2 = new byte[saltBytes.length + twoBytes.length];
            System.arraycopy(saltBytes, 0, firstBlock, 0, saltBytes.length);
            System.arraycopy(oneBytes, 0, firstBlock, saltBytes.length, oneBytes.length);
            System.arraycopy(saltBytes, 0, outDigest2, 0, saltBytes.length);
            System.arraycopy(twoBytes, 0, outDigest2, saltBytes.length, twoBytes.length);
        } else {
            firstBlock = new byte[oneBytes.length];
            outDigest2 = new byte[twoBytes.length];
            System.arraycopy(oneBytes, 0, firstBlock, 0, oneBytes.length);
            System.arraycopy(twoBytes, 0, outDigest2, 0, twoBytes.length);
        }
        byte[] outDigest3 = null;
        try {
            // Puts a fresh Mac in this thread's slot before the first hmacTruncate below.
            mac.set(Mac.getInstance(strings[4]));
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        byte[] digestedFirstBlock = Aes128CtsCipher.hmacTruncate(firstBlock, passwordBytes);
        outDigest = new byte[digestedFirstBlock.length];
        System.arraycopy(digestedFirstBlock, 0, outDigest, 0, outDigest.length);
        // Runs iterations - 1 more rounds. At 4096, that is 4095 extra HMACs for this block, each
        // XORed into outDigest.
        for (int i = 2; i <= iterations; ++i) {
            outDigest3 = Aes128CtsCipher.hmacTruncate(digestedFirstBlock, passwordBytes);
            for (int j = 0; j < outDigest.length; ++j) {
                outDigest[j] = (byte)(outDigest[j] ^ outDigest3[j]);
            }
            System.arraycopy(outDigest3, 0, digestedFirstBlock, 0, digestedFirstBlock.length);
        }
        byte[] digestedSecondBlock = Aes128CtsCipher.hmacTruncate(outDigest2, passwordBytes);
        outDigest2 = new byte[digestedSecondBlock.length];
        System.arraycopy(digestedSecondBlock, 0, outDigest2, 0, outDigest2.length);
        for (int i = 2; i <= iterations; ++i) {
            outDigest3 = Aes128CtsCipher.hmacTruncate(digestedSecondBlock, passwordBytes);
            for (int j = 0; j < outDigest2.length; ++j) {
                outDigest2[j] = (byte)(outDigest2[j] ^ outDigest3[j]);
            }
            System.arraycopy(outDigest3, 0, digestedSecondBlock, 0, digestedSecondBlock.length);
        }
        // 4 * 12 * 2 = 96 bytes. The loop places outDigest at offsets 0, 24, 48 and 72 and
        // outDigest2 at 12, 36, 60 and 84, so the first 16 bytes are outDigest followed by 4 bytes
        // of outDigest2.
        finalFullKey = new byte[numKeyBytesInLastBlock * digestSize * 2];
        for (int i = 0; i < numKeyBytesInLastBlock; ++i) {
            System.arraycopy(outDigest, 0, finalFullKey, (i + i) * digestSize, outDigest.length);
            System.arraycopy(outDigest2, 0, finalFullKey, (i + i + 1) * digestSize, outDigest.length);
        }
        System.arraycopy(finalFullKey, 0, derivedKey, 0, derivedKey.length);
        // outDigest3 is null when iterations is below 2, because the loops never ran.
        if (outDigest3 != null) {
            Arrays.fill(outDigest3, (byte)0);
        }
        Arrays.fill(digestedSecondBlock, (byte)0);
        return derivedKey;
    }

    /**
     * For example, if all 14 input bytes are 0x01, each group's eighth byte becomes 0xFE before
     * DesKeyParity.setParity processes that group. Inputs that are null or not exactly 14 bytes
     * are rejected.
     */
    private static final byte[] expandKey(byte[] key) {
        if (key == null) {
            I18NException.throwIllegalArgumentException(strings[13]);
        }
        if (key.length != KEY_DERIVATION_INPUT_SIZE) {
            I18NException.throwIllegalArgumentException(strings[14], new Integer[]{new Integer(key.length), new Integer(KEY_DERIVATION_INPUT_SIZE)});
        }
        // spread each 7 input bytes over 8 bytes, collecting the low bits into the eighth
        byte[] newKey = new byte[KEY_SIZE_BYTES];
        for (int i = 0; i < 2; ++i) {
            System.arraycopy(key, i * 7, newKey, i * 8, 7);
            // Bit 0 of the group's first byte goes to bit 1, bit 0 of the second byte goes to bit
            // 2, and so on through the seventh byte, which goes to bit 7.
            newKey[i * 8 + 7] = (byte)((newKey[i * 8] & 0xFF & 1) << 1 | (newKey[i * 8 + 1] & 0xFF & 1) << 2 | (newKey[i * 8 + 2] & 0xFF & 1) << 3 | (newKey[i * 8 + 3] & 0xFF & 1) << 4 | (newKey[i * 8 + 4] & 0xFF & 1) << 5 | (newKey[i * 8 + 5] & 0xFF & 1) << 6 | (newKey[i * 8 + 6] & 0xFF & 1) << 7);
            DesKeyParity.setParity(newKey, i * 8);
        }
        return newKey;
    }

    /**
     * Works on a char copy of the source. Only strings of length 1 change here, and both empty and
     * longer strings pass through untouched to decodeString.
     */
    private static char[] decodeChars(String source) {
        char[] dest = source.toCharArray();
        // single-character strings get a fixed xor
        if (dest.length < 2 && dest.length != 0) {
            dest[0] = (char)(dest[0] ^ 0x1B);
        }
        return dest;
    }

    /**
     * Alters the array in place and returns an interned String. For example, index 7 gives 7 % 5 =
     * 2 and key 0x15, and a single character is XORed with 0x1B first and then with 5.
     */
    private static String decodeString(char[] chars) {
        // cyclic xor with a five-value key
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 5;
                    break;
                }
                case 1: {
                    key = 0x4D;
                    break;
                }
                case 2: {
                    key = 0x15;
                    break;
                }
                case 3: {
                    key = 0x24;
                    break;
                }
                default: {
                    key = 0x1B;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Runs after the strings table is built because static initializers run in textual order.
        // Before this block, debugPrefix is null.
        debugPrefix = Aes128CtsCipher.decodeString(Aes128CtsCipher.decodeChars(""));
    }
}
