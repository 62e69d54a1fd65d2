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
 * Encryption type 18: a 32-byte key, a 16-byte confounder and a 12-byte
 * truncated HMAC appended to the cipher text.
 */
public final class Aes256CtsHmacSha1 extends CipherBase {

	/** Encryption type */
	@Override
	public int eType() {
		return 18;
	}

	@Override
	public final byte[] decryptedData(byte[] d) {
		return decryptedBytes;
	}

	private byte[] decryptedBytes = null;

	/** Confounder length in bytes */
	@Override
	public int confounderSize() {
		return 16;
	}

	/** Minimum padding size */
	@Override
	public int minimumPadSize() {
		return 0;
	}

	/** Block size */
	@Override
	public int blockSize() {
		return BLOCK_LENGTH;
	}

	/** Calculate a checksum, no such type */
	@Override
	public byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException {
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

	/** Key type */
	@Override
	public int keyType() {
		return 18;
	}

	/** Key size in bytes */
	@Override
	public int keySize() {
		return KEY_LENGTH;
	}

	/** Encrypt, requires usage number, fails */
	@Override
	public final byte[] encrypt(byte[] plainText, byte[] secretKey, byte[] iv) throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(S[13]);
		return null;
	}

	/** Decrypt, requires usage number, fails */
	@Override
	public final void decrypt(byte[] cipherText, byte[] secretKey, byte[] iv)
			throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(S[13]);
	}

	/** Encrypt, requires usage number, fails */
	@Override
	public final byte[] encrypt(byte[] plainText, byte[] secretKey) throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(S[13]);
		return null;
	}

	/** Decrypt, requires usage number, fails */
	@Override
	public final void decrypt(byte[] cipherText, byte[] secretKey) throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(S[13]);
	}

	/** Decrypt cipher text; the plain text is kept for decryptedData */
	@Override
	public final void decrypt(byte[] cipherText, byte[] secretKey, int usage) throws KrbApErrException, KrbCryptoException {
		decrypt(cipherText, secretKey, null, usage);
	}

	/** Decrypt with an IV and a key usage number */
	@Override
	public final void decrypt(byte[] cipherText, byte[] secretKey, byte[] iv, int usage)
			throws KrbApErrException, KrbCryptoException {
		if (Krb5Debug.on(7))
			new Krb5Debug(S[11] + Thread.currentThread().getName() + S[8]).out(7, DEBUG_PREFIX + S[22] + usage);

		validateArgs(cipherText, secretKey, iv, usage);
		if (cipherText.length < CHECKSUM_LENGTH) // must hold the checksum
			I18NException.throwIllegalArgumentException(S[19]);
		if (iv == null)
			iv = ZERO_IV;

		byte[] ke = null;
		byte[] ki = null;
		try {
			byte[] b = new byte[5];
			writeIntBigEndian(usage, b);

			int dataLength = cipherText.length - CHECKSUM_LENGTH;
			byte[] inputData = new byte[dataLength];
			System.arraycopy(cipherText, 0, inputData, 0, dataLength);

			b[4] = ENCRYPTION_USAGE;
			ke = deriveKey(secretKey, b);
			byte[] plainText = cipherCbc(inputData, iv, ke, Cipher.DECRYPT_MODE);

			// check the mac
			byte[] givenChecksum = new byte[CHECKSUM_LENGTH];
			System.arraycopy(cipherText, dataLength, givenChecksum, 0, CHECKSUM_LENGTH);
			b[4] = INTEGRITY_USAGE;
			ki = deriveKey(secretKey, b);

			// calculated checksum
			macInstance.set(Mac.getInstance(S[18]));
			byte[] thisChecksum = hmacChecksum(plainText, ki);
			if (!MessageDigest.isEqual(thisChecksum, givenChecksum)) {
				if (Krb5Debug.on(7)) {
					Krb5Debug krb = new Krb5Debug(S[11] + Thread.currentThread().getName() + S[8]);
					krb.out(7, DEBUG_PREFIX + S[20]);
					krb.out(7, DEBUG_PREFIX + S[23] + new HexDumpEncoder().encodeBuffer(givenChecksum));
				}
				throw new KrbApErrException(31);
			}

			// strip the confounder
			if (plainText.length < 16)
				throw new KrbApErrException(31, S[21], null);
			byte[] plainData = new byte[plainText.length - 16];
			System.arraycopy(plainText, 16, plainData, 0, plainData.length);
			decryptedBytes = plainData;

		} catch (KrbCryptoException kce) {
			throw kce;
		} catch (Exception e) {
			// wrap all other exceptions in KrbCryptoException
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			if (ke != null)
				Arrays.fill(ke, (byte) 0);
			if (ki != null)
				Arrays.fill(ki, (byte) 0);
		}
	}

	/** Encrypt given data, return cipher text */
	@Override
	public final byte[] encrypt(byte[] plainText, byte[] secretKey, int usage) throws KrbCryptoException {
		return encrypt(plainText, secretKey, null, usage);
	}

	/** Encrypt with an IV and a key usage number */
	@Override
	public final byte[] encrypt(byte[] plainText, byte[] secretKey, byte[] iv, int usage) throws KrbCryptoException {
		if (Krb5Debug.on(7))
			new Krb5Debug(S[11] + Thread.currentThread().getName() + S[8]).out(7, DEBUG_PREFIX + S[17] + usage);

		validateArgs(plainText, secretKey, iv, usage);
		if (iv == null)
			iv = ZERO_IV;

		byte[] ke = null;
		byte[] ki = null;
		try {
			byte[] b = new byte[5];
			writeIntBigEndian(usage, b);
			b[4] = ENCRYPTION_USAGE;
			ke = deriveKey(secretKey, b);
			b[4] = INTEGRITY_USAGE;
			ki = deriveKey(secretKey, b);

			// zero pad
			int padSize = 0;
			int dataSize = plainText.length % BLOCK_LENGTH;
			if (dataSize != 0)
				padSize = BLOCK_LENGTH - dataSize;

			// prepend confounder to the data and pad
			byte[] confounder = RandomBytes.nextBytes(confounderSize());
			byte[] data = new byte[confounder.length + plainText.length + padSize];
			System.arraycopy(confounder, 0, data, 0, confounder.length);
			System.arraycopy(plainText, 0, data, confounder.length, plainText.length);
			if (padSize != 0)
				Arrays.fill(data, confounder.length + plainText.length, data.length, (byte) 0);

			// encrypt the data
			byte[] cipherText = cipherCbc(data, iv, ke, Cipher.ENCRYPT_MODE);

			// calculate the mac
			macInstance.set(Mac.getInstance(S[18]));
			byte[] c = hmacChecksum(data, ki);

			// combine cipher-text and mac
			byte[] result = new byte[cipherText.length + c.length];
			System.arraycopy(cipherText, 0, result, 0, cipherText.length);
			System.arraycopy(c, 0, result, cipherText.length, c.length);

			if (Krb5Debug.on(7)) {
				Krb5Debug krb = new Krb5Debug(S[11] + Thread.currentThread().getName() + S[8]);
				String s = hexEncoder.encodeBuffer(result);
				krb.out(7, DEBUG_PREFIX + S[16] + s);
			}
			return result;

		} catch (KrbCryptoException kce) {
			throw kce;
		} catch (Exception e) {
			// wrap all other exceptions in KrbCryptoException
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			if (ke != null)
				Arrays.fill(ke, (byte) 0);
			if (ki != null)
				Arrays.fill(ki, (byte) 0);
		}
	}

	private void validateArgs(byte[] data, byte[] secretKey, byte[] iv, int usage) {
		if (data == null)
			I18NException.throwIllegalArgumentException(S[27]);
		if (secretKey == null)
			I18NException.throwIllegalArgumentException(S[7]);
		if (secretKey.length != keySize())
			I18NException.throwIllegalArgumentException(S[12], new Integer[] { new Integer(keySize()),
					new Integer(secretKey.length) });
		if (iv != null && iv.length != blockSize())
			I18NException.throwIllegalArgumentException(S[26], new Integer[] { new Integer(blockSize()),
					new Integer(iv.length) });
	}

	/** Runs the block cipher in the given mode, with a zero IV if none is given */
	public static final byte[] cipherCbc(byte[] txt, byte[] iv, byte[] key, int mode) throws KrbCryptoException {
		try {
			Cipher cipher = Cipher.getInstance(S[15]);
			SecretKeySpec sk = new SecretKeySpec(key, S[15]);
			if (iv == null)
				iv = ZERO_IV;
			IvParameterSpec ips = new IvParameterSpec(iv);
			cipher.init(mode, sk, ips, new SecureRandom());
			return cipher.doFinal(txt);
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	/** Truncated HMAC computed with the given Mac instance */
	static final byte[] checksumWithMac(byte[] txt, byte[] key, Mac m) throws KrbCryptoException {
		macInstance.set(m);
		return hmacChecksum(txt, key);
	}

	/** HMAC of the data, truncated to 12 bytes */
	static final byte[] hmacChecksum(byte[] data, byte[] key) throws KrbCryptoException {
		byte[] mac = null;
		try {
			// initialize mac
			SecretKeySpec keySpec = new SecretKeySpec(key, S[5]);
			Mac threadMac = (Mac) macInstance.get();
			threadMac.init(keySpec);
			threadMac.update(data);
			mac = threadMac.doFinal();
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}

		// truncate
		byte[] truncatedMac = new byte[MAC_TRUNCATED_LENGTH];
		System.arraycopy(mac, 0, truncatedMac, 0, truncatedMac.length);

		// zero, check, and return
		Arrays.fill(mac, (byte) 0);
		if (truncatedMac.length != MAC_TRUNCATED_LENGTH)
			throw new KrbCryptoException(S[4], new Integer[] { new Integer(truncatedMac.length),
					new Integer(MAC_TRUNCATED_LENGTH) });
		return truncatedMac;
	}

	/** Convert integer to Big Endian byte representation */
	static final void writeIntBigEndian(int input, byte[] output) {
		output[0] = (byte) ((input >>> 24) & 0xff);
		output[1] = (byte) ((input >>> 16) & 0xff);
		output[2] = (byte) ((input >>> 8) & 0xff);
		output[3] = (byte) (input & 0xff);
	}

	/** Word to Big Endian byte conversion */
	private static final byte[] intToBytes(int input) {
		byte[] value = new byte[4];
		value[0] = (byte) ((input >>> 24) & 0xff);
		value[1] = (byte) ((input >>> 16) & 0xff);
		value[2] = (byte) ((input >>> 8) & 0xff);
		value[3] = (byte) (input & 0xff);
		return value;
	}

	/** String to key with a salt and an iteration count */
	public static final byte[] pbkdf2Key(String passPhrase, String salt, int iterations) throws KrbCryptoException {

		// some basic validation cheks
		if (passPhrase == null)
			I18NException.throwIllegalArgumentException(S[25]);
		// remaining checks are in other methods. 

		char[] pass = passPhrase.toCharArray();
		char[] saltValue = null;
		if (salt != null)
			saltValue = salt.toCharArray();

		// use the default if iterations reaches the threshold
		int iter = DEFAULT_ITERATIONS;
		if (iterations < MAX_ITERATIONS_THRESHOLD)
			iter = iterations;

		// perform the derivation	
		byte[] tgk = pbkdf2Core(pass, saltValue, iter, KEY_LENGTH);

		// derive the final key with the empty constant
		return deriveKey(tgk, emptySalt);
	}

	/** String to key without a salt */
	public static final byte[] passwordToKey(String passPhrase) throws KrbCryptoException {
		return pbkdf2Key(passPhrase, null, DEFAULT_ITERATIONS);
	}

	/** String to key with a salt */
	public static final byte[] saltedPasswordToKey(String pass, String salt) throws KrbCryptoException {
		return pbkdf2Key(pass, salt, DEFAULT_ITERATIONS);
	}

	/** Derive a key from a base key and a string constant */
	public static final byte[] deriveKeyFromString(byte[] baseKey, String constant) throws KrbCryptoException {
		if (constant == null)
			I18NException.throwIllegalArgumentException(S[0]);
		byte[] constantBytes = null;
		try {
			constantBytes = constant.getBytes(S[1]);
		} catch (Exception e) {
			constantBytes = constant.getBytes();
		}
		return deriveKey(baseKey, constantBytes);
	}

	/** Derive a key from a base key and an integer usage */
	public static final byte[] deriveUsageKey(byte[] baseKey, int usage) throws KrbCryptoException {
		return deriveKey(baseKey, intToBytes(usage));
	}

	/** Derive a key from a 32-byte base key and a constant */
	public static final byte[] deriveKey(byte [] baseKey, byte[] constant) throws KrbCryptoException {

		// check arguments
		if (baseKey == null)
			I18NException.throwIllegalArgumentException(S[7]);
		if (constant == null)
			I18NException.throwIllegalArgumentException(S[0]);
		if (baseKey.length != KEY_LENGTH)
			I18NException.throwIllegalArgumentException(S[12], new Integer[] { new Integer(KEY_LENGTH),
					new Integer(baseKey.length) });
		// other validation is done in other methods 

		// log the constant for debugging
		if (Krb5Debug.on(7)) {
			Krb5Debug krb = new Krb5Debug(S[11] + Thread.currentThread().getName() + S[8]);

			String s = hexEncoder.encodeBuffer(constant);
			krb.out(7, DEBUG_PREFIX + S[6] + s);
		}

		byte[] rawKey = null;
		byte[] X = null;
		byte[] Y = new byte[KEY_LENGTH];

		// if the constant is exactly one block, use it as it is
		if (constant.length == BLOCK_LENGTH) {
			// copy the constant into an X
			X = new byte[BLOCK_LENGTH];
			System.arraycopy(constant, 0, X, 0, BLOCK_LENGTH);
		} else {
			// expand the constant to one block
			KeyExpander e = new KeyExpander(constant);
			X = e.expand(BLOCK_LENGTH);
		}

		// derive the keys
		for (int i = 0; i < KEY_LENGTH; i += BLOCK_LENGTH) {
			// encrypt and store
			rawKey = cipherCbc(X, null, baseKey, Cipher.ENCRYPT_MODE);
			if (KEY_LENGTH - i <= BLOCK_LENGTH) {
				// if not a multiple, copy what will fit and break...
				System.arraycopy(rawKey, 0, Y, i, KEY_LENGTH - i);
				break;
			} else {
				// else fill all
				System.arraycopy(rawKey, 0, Y, i, BLOCK_LENGTH);
			}
			// not breaking: update X and loop
			System.arraycopy(rawKey, 0, X, 0, BLOCK_LENGTH);
		}

		// zero sensitive data
		Arrays.fill(X, (byte) 0);
		Arrays.fill(rawKey, (byte) 0);

		// an AES key is Y as it is
		return Y;
	}

	/** Password-based key derivation from two HMAC chains */
	private static byte[] pbkdf2Core(char[] passwordChars, char[] saltChars, int c, int dk) throws KrbCryptoException {

		// reject password characters outside printable ASCII
		for (int i = 0; i < passwordChars.length; i++) {
			if (passwordChars[i] < 32 || passwordChars[i] > 126)
				I18NException.throwIllegalArgumentException(S[28]);
		}
		byte[] p = new byte[passwordChars.length];
		for (int i = 0; i < passwordChars.length; i++) {
			p[i] = (byte) (passwordChars[i] & 0x7f);
		}
		Arrays.fill(passwordChars, (char) 32);

		// reject salt characters outside printable ASCII
		byte[] s = null;
		if (saltChars != null) {
			for (int i = 0; i < saltChars.length; i++) {
				if (saltChars[i] < 32 || saltChars[i] > 126)
					I18NException.throwIllegalArgumentException(S[29]);
			}
			s = new byte[saltChars.length];
			for (int i = 0; i < saltChars.length; i++) {
				s[i] = (byte) (saltChars[i] & 0x7f);
			}
			Arrays.fill(saltChars, (char) 32);
		}

		// output buffer and number of block pairs to lay out
		byte[] DK = new byte[dk];
		int l = ((dk + MAC_TRUNCATED_LENGTH - 1) / MAC_TRUNCATED_LENGTH);
		int r = (dk - (l - 1) * MAC_TRUNCATED_LENGTH);
		byte[] oneBigEndian = new byte[] { 0, 0, 0, 1 };
		byte[] twoBigEndian = new byte[] { 0, 0, 0, 2 };
		byte[] saltT1 = null;
		byte[] saltT2 = null;
		if (s != null) {
			// append the block index to the salt
			saltT1 = new byte[s.length + oneBigEndian.length];
			saltT2 = new byte[s.length + twoBigEndian.length];
			System.arraycopy(s, 0, saltT1, 0, s.length);
			System.arraycopy(oneBigEndian, 0, saltT1, s.length, oneBigEndian.length);
			System.arraycopy(s, 0, saltT2, 0, s.length);
			System.arraycopy(twoBigEndian, 0, saltT2, s.length, twoBigEndian.length);
		} else {
			saltT1 = new byte[oneBigEndian.length];
			saltT2 = new byte[twoBigEndian.length];
			System.arraycopy(oneBigEndian, 0, saltT1, 0, oneBigEndian.length);
			System.arraycopy(twoBigEndian, 0, saltT2, 0, twoBigEndian.length);
		}

		byte[] U2 = null;
		try {
			macInstance.set(Mac.getInstance(S[18]));
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}

		// first block: U_1
		byte[] U1 = hmacChecksum(saltT1, p);
		byte[] T1 = new byte[U1.length];
		System.arraycopy(U1, 0, T1, 0, T1.length);

		// first block: further iterations
		for (int i = 2; i <= c; i++) {
			U2 = hmacChecksum(U1, p);

			// T1 ^= U
			for (int j = 0; j < T1.length; j++) {
				T1[j] ^= U2[j];
			}
			System.arraycopy(U2, 0, U1, 0, U1.length);
		}

		// second block: U_1
		byte[] U3 = hmacChecksum(saltT2, p);
		byte[] T2 = new byte[U3.length];
		System.arraycopy(U3, 0, T2, 0, T2.length);
		U1 = U3;

		// second block: further iterations
		for (int i = 2; i <= c; i++) {
			U2 = hmacChecksum(U1, p);

			// T2 ^= U
			for (int j = 0; j < T2.length; j++) {
				T2[j] ^= U2[j];
			}
			System.arraycopy(U2, 0, U1, 0, U1.length);
		}

		// lay out T1 and T2 alternately, each right after the previous one
		byte[] newDK = new byte[r * MAC_TRUNCATED_LENGTH * 2];
		for (int i = 0; i < r; i++) {
			System.arraycopy(T1, 0, newDK, (i + i) * MAC_TRUNCATED_LENGTH, T1.length);
			System.arraycopy(T2, 0, newDK, (i + i + 1) * MAC_TRUNCATED_LENGTH, T1.length);
		}

		// copy the specified legnth into the derived key
		System.arraycopy(newDK, 0, DK, 0, DK.length);

		// zero and return DK
		if (U2 != null)
			Arrays.fill(U2, (byte) 0);
		Arrays.fill(U1, (byte) 0);
		return DK;
	}

	/** Random to key */
	private static final byte[] randomToKey(byte[] input) {
		if (input == null)
			I18NException.throwIllegalArgumentException(S[2]);
		if (input.length != RANDOM_TO_KEY_INPUT_LENGTH)
			I18NException.throwIllegalArgumentException(S[3], new Integer[] { new Integer(input.length),
					new Integer(RANDOM_TO_KEY_INPUT_LENGTH) });

		// Spread each 7 input bytes over 8, build the eighth from their low bits
		// and set the parity. Note here input is NEVER changed
		byte[] key = new byte[KEY_LENGTH];
		for (int i = 0; i < 4; i++) {
			System.arraycopy(input, i * 7, key, i * 8, 7); // 56 bits per block
			key[i * 8 + 7] = (byte) (((key[i * 8 + 0] & 255 & 1) << 1)
					| ((key[i * 8 + 1] & 255 & 1) << 2)
					| ((key[i * 8 + 2] & 255 & 1) << 3)
					| ((key[i * 8 + 3] & 255 & 1) << 4)
					| ((key[i * 8 + 4] & 255 & 1) << 5)
					| ((key[i * 8 + 5] & 255 & 1) << 6) | ((key[i * 8 + 6] & 255 & 1) << 7));
			DesKeyParity.setParity(key, i * 8);
		}
		return key;
	}

	/** All-zero IV used when none is given */
	private static final byte[] ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/** Encoder for hex dumps */
	private static HexDumpEncoder hexEncoder = new HexDumpEncoder();

	/** Debug prefix */
	private static String DEBUG_PREFIX = unmaskChars(prepareChars(""));

	/** Each thread's own Mac instance for the checksum helpers */
	public static final ThreadLocal macInstance = new ThreadLocal();
	private static final byte[] emptySalt = new byte[] {};
	public static final int DEFAULT_ITERATIONS = 4096;
	public static final int MAX_ITERATIONS_THRESHOLD = 1000000;

	/** Usage byte for deriving the encryption key */
	public static final byte ENCRYPTION_USAGE = (byte) 0xAA;

	/** Usage byte for deriving the integrity key */
	public static final byte INTEGRITY_USAGE = 0x55;

	/** Key size specifics, do not change */
	public static final int KEY_LENGTH = 32;
	public static final int RANDOM_TO_KEY_INPUT_LENGTH = 30;

	/** Block size, do not change */
	public static final int BLOCK_LENGTH = 16;

	/** Checksum length in bytes */
	public static final int MAC_TRUNCATED_LENGTH = 12;
	public static final int CHECKSUM_LENGTH = 12;

	public static final byte CHECKSUM_USAGE = (byte) 0x99;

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

	/** String constants, do not change */
	private final static String S[] = {
			unmaskChars(prepareChars("")), // 0
			unmaskChars(prepareChars("")), // 1
			unmaskChars(prepareChars("")), // 2
			unmaskChars(prepareChars("")), // 3
			unmaskChars(prepareChars("")), // 4
			unmaskChars(prepareChars("")), // 5
			unmaskChars(prepareChars("")), // 6
			unmaskChars(prepareChars("")), // 7
			unmaskChars(prepareChars("")), // 8
			unmaskChars(prepareChars("")), // 9
			unmaskChars(prepareChars("")), // 10
			unmaskChars(prepareChars("")), // 11
			unmaskChars(prepareChars("")), // 12
			unmaskChars(prepareChars("")), // 13
			unmaskChars(prepareChars("")), // 14
			unmaskChars(prepareChars("")), // 15
			unmaskChars(prepareChars("")), // 16
			unmaskChars(prepareChars("")), // 17
			unmaskChars(prepareChars("")), // 18
			unmaskChars(prepareChars("")), // 19
			unmaskChars(prepareChars("")), // 20
			unmaskChars(prepareChars("")), // 21
			unmaskChars(prepareChars("")), // 22
			unmaskChars(prepareChars("")), // 23
			unmaskChars(prepareChars("")), // 24
			unmaskChars(prepareChars("")), // 25
			unmaskChars(prepareChars("")), // 26
			unmaskChars(prepareChars("")), // 27
			unmaskChars(prepareChars("")), // 28
			unmaskChars(prepareChars("")), // 29
	};

	// strings of two or more characters pass unchanged; a single character is flipped
	private static char[] prepareChars(String text) {
		char[] chars = text.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2 || length == 0)
				return chars;
		} while (length == 0);
		chars[0] ^= 1;
		return chars;
	}

	// xors each character with a key repeating every five positions
	private static String unmaskChars(char[] chars) {
		int index = 0;
		if (chars.length == 0) return "";
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 33;
				break;
			case 1:
				key = 100;
				break;
			case 2:
				key = 118;
				break;
			case 3:
				key = 7;
				break;
			default:
				key = 1;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
}
