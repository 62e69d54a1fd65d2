/*
 * Implements a triple-DES Kerberos encryption type whose encryption and integrity keys are derived
 * per usage number from a 24-byte base key. The usage-based encrypt derives both keys, prepends an
 * 8-byte confounder, zero-pads to the 8-byte block, encrypts with des3encrypt and appends an HMAC
 * of the padded plaintext. The usage-based decrypt reverses this, checks the HMAC and stores the
 * plaintext in the decrypted field, which decryptedData returns, so decrypt must run first.
 * deriveKey chains des3encrypt over a constant to gather 21 bytes, and makeKey spreads them into a
 * parity-adjusted 24-byte key; stringToKey feeds a password through the same path.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.PlatformEncoding;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends CipherBase
{
  /**
   * Lower end of the key usage numbers listed below; KD_USAGE_MAX marks the upper end, 24.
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
   * Last byte of the 5-byte derivation constant for checksum keys; -103 is 0x99 as an unsigned
   * byte.
   */
  public static final byte KD_CHECKSUM = -103;

  /**
   * -86 (0xAA) follows the four usage bytes when encrypt and decrypt derive the encryption key.
   */
  public static final byte KD_ENCRYPTION = -86;

  /**
   * 85 (0x55) takes the same position to derive the HMAC key.
   */
  public static final byte KD_INTEGRITY = 85;
  /**
   * Three 8-byte DES keys; each carries 7 bytes of material plus a rebuilt eighth byte, which is
   * why 21 folded bytes are needed.
   */
  public static final int KEY_SIZE = 24;
  public static final int NFOLD_SIZE = 21;
  public static final int BLOCK_SIZE = 8; 
  /**
   * HMAC output length; decrypt treats the last 20 bytes of its input as this MAC.
   */
  public static final int SHA1_DIGEST_SIZE = 20;
  /**
   * Constant that stringToKey passes to deriveKey as its last step.
   */
  private static final byte[] KERBEROS = new byte[0];

  /**
   * Used whenever a caller passes no IV, so a null ivec means CBC starting from this block.
   */
  private static final byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0 };

  /**
   * Prefix for every debug line this class writes.
   */
  private static String DES3 = charsToString(xorChars(""));
  /**
   * Plaintext from the latest successful decrypt; null until then, and a failed decrypt leaves the
   * earlier value in place.
   */
  private byte[] decrypted = null;

  /**
   * Message, algorithm and charset names built once at class load and used by index, e.g. 11 for
   * the cipher transformation, 13 and 1 for key algorithms, 4 for the MAC, 27 and 28 for charsets.
   */
  private static final String[] strings = {
    charsToString(xorChars("")), charsToString(xorChars("")),
    charsToString(xorChars("")), charsToString(xorChars("")),
    charsToString(xorChars("")), charsToString(xorChars("")),
    charsToString(xorChars("")), charsToString(xorChars("")),
    charsToString(xorChars("")), charsToString(xorChars("")),
    charsToString(xorChars("")), charsToString(xorChars("")),
    charsToString(xorChars("")), charsToString(xorChars("")),
    charsToString(xorChars("")),
    charsToString(xorChars("")), charsToString(xorChars("")),
    charsToString(xorChars("")),
    charsToString(xorChars("")),
    charsToString(xorChars("")),
    charsToString(xorChars("")),
    charsToString(xorChars("")),
    charsToString(xorChars("")), charsToString(xorChars("")),
    charsToString(xorChars("")), charsToString(xorChars("")),
    charsToString(xorChars("")), charsToString(xorChars("")), charsToString(xorChars(""))
  };

  public int eType()
  {
    // Encryption type number; keyType reports the same value.
    return 16;
  }

  public final byte[] decryptedData(byte[] data)
  {
    return this.decrypted;
  }

  public int confounderSize()
  {
    // Matches the 8 bytes encrypt prepends and decrypt strips.
    return 8;
  }

  public int minimumPadSize()
  {
    // Zero because encrypt pads only up to the next multiple of BLOCK_SIZE and adds nothing when
    // already aligned.
    return 0;
  }

  public int blockSize() {
    return BLOCK_SIZE;
  }

  public byte[] calculateChecksum(byte[] data, int usage)
    throws KrbCryptoException
  {
    return null;
  }

  public int checksumSize()
  {
    return -1;
  }

  public int checksumType()
  {
    return -1;
  }

  public int keyType()
  {
    return 16;
  }

  public int keySize()
  {
    return KEY_SIZE;
  }

  public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec)
    throws KrbCryptoException
  {
    // These overloads without a usage number report strings[14] through I18NException; only the
    // usage-based forms do work.
    I18NException.throwUnsupportedOperationException(strings[14]);
    return null;
  }

  public final void decrypt(byte[] cipher, byte[] key, byte[] ivec)
    throws KrbApErrException, KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(strings[14]);
  }

  public final byte[] encrypt(byte[] data, byte[] key)
    throws KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(strings[14]);
    return null;
  }

  public final void decrypt(byte[] cipher, byte[] key)
    throws KrbApErrException, KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(strings[14]);
  }

  public final void decrypt(byte[] cipher, byte[] baseKey, int usage)
    throws KrbApErrException, KrbCryptoException
  {
    // Passing null makes the four-argument form start CBC from ZERO_IV.
    decrypt(cipher, baseKey, null, usage);
  }

  public final void decrypt(byte[] cipher, byte[] baseKey, byte[] ivec, int usage)
    throws KrbApErrException, KrbCryptoException
  {
    byte[] encKey = null;
    byte[] integrityKey = null;
    if (Krb5Debug.on(7)) {
      Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[0]);
      debug.out(7, DES3 + strings[20] + usage);
    }
    // Runs before any key is derived, so bad arguments fail without touching key material.
    checkInputs(cipher, baseKey, ivec, usage);

    // Input shorter than the 20-byte MAC cannot be split into ciphertext and checksum.
    if (cipher.length < SHA1_DIGEST_SIZE)
      I18NException.throwIllegalArgumentException(strings[17]);
    if (ivec == null) {
      ivec = ZERO_IV;
    }
    try
    {
      // Usage goes big-endian into bytes 0 to 3 and the key kind into byte 4; usage 3 with
      // KD_ENCRYPTION gives 00 00 00 03 AA.
      byte[] constant = new byte[5];
      intToBytesMSBF(usage, constant);

      // Everything before the trailing MAC is ciphertext; a 44-byte input leaves 24 bytes to
      // decrypt.
      int dataLength = cipher.length - SHA1_DIGEST_SIZE;
      byte[] data = new byte[dataLength];
      System.arraycopy(cipher, 0, data, 0, dataLength);

      constant[4] = KD_ENCRYPTION;
      encKey = deriveKey(baseKey, constant);

      // Decryption has to precede the MAC check because the HMAC covers the padded plaintext, not
      // the ciphertext.
      data = des3encrypt(data, ivec, encKey, Cipher.DECRYPT_MODE);

      byte[] checksum = new byte[SHA1_DIGEST_SIZE];
      System.arraycopy(cipher, dataLength, checksum, 0, SHA1_DIGEST_SIZE);

      constant[4] = KD_INTEGRITY;
      integrityKey = deriveKey(baseKey, constant);

      byte[] computedChecksum = hmacSha1(data, integrityKey);
      // On mismatch error 31 is raised and decrypted is not updated.
      if (!MessageDigest.isEqual(computedChecksum, checksum))
      {
        if (Krb5Debug.on(7)) {
          Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[0]);
          debug.out(7, DES3 + strings[21]);
          debug.out(7, DES3 + strings[18] + new HexDumpEncoder().encodeBuffer(checksum));
        }
        throw new KrbApErrException(31);
      }
      // Padding that encrypt added is not removed here, so decrypted may end in zero bytes.
      if (data.length < 8)
        throw new KrbApErrException(31, strings[22], null);
      byte[] plain = new byte[data.length - 8];

      // skip the 8-byte confounder
      System.arraycopy(data, 8, plain, 0, plain.length);
      this.decrypted = plain;
      if (Krb5Debug.on(7)) {
        Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[0]);
        debug.out(7, DES3 + strings[19]);
        debug.out(7, this.decrypted);
      }
    }
    catch (KrbCryptoException e)
    {
      // KrbCryptoException passes through as is; any other exception is wrapped in a new one
      // carrying its toString text.
      throw e;
    }
    catch (Exception e)
    {
      throw new KrbCryptoException(e.toString(), true);
    }
    finally
    {
      // Derived keys are wiped on success and failure alike; the caller's base key is left as
      // given.
      if (encKey != null)
        Arrays.fill(encKey, (byte)0);
      if (integrityKey != null)
        Arrays.fill(integrityKey, (byte)0);
    }
  }

  public final byte[] encrypt(byte[] plain, byte[] baseKey, int usage)
    throws KrbCryptoException
  {
    return encrypt(plain, baseKey, null, usage);
  }

  public final byte[] encrypt(byte[] plain, byte[] baseKey, byte[] ivec, int usage)
    throws KrbCryptoException
  {
    byte[] encKey = null;
    byte[] integrityKey = null;
    if (Krb5Debug.on(7)) {
      Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[0]);
      debug.out(7, DES3 + strings[25] + usage);
    }

    checkInputs(plain, baseKey, ivec, usage);
    if (ivec == null) {
      ivec = ZERO_IV;
    }
    try
    {
      byte[] constant = new byte[5];
      intToBytesMSBF(usage, constant);

      constant[4] = KD_ENCRYPTION;

      encKey = deriveKey(baseKey, constant);

      constant[4] = KD_INTEGRITY;

      integrityKey = deriveKey(baseKey, constant);

      // Only the plaintext is padded: 13 bytes leave remainder 5, so padLength is 3 and with the
      // confounder the buffer is 8 + 13 + 3 = 24 bytes, three blocks.
      int padLength = 0;
      int remainder = plain.length % BLOCK_SIZE;
      if (remainder != 0) {
        padLength = BLOCK_SIZE - remainder;
      }
      // Eight bytes from RandomBytes form the confounder that decrypt later skips.
      byte[] buffer = RandomBytes.nextBytes(8);

      // confounder + plaintext + zero padding to the block size
      byte[] padded = new byte[buffer.length + plain.length + padLength];
      System.arraycopy(buffer, 0, padded, 0, buffer.length);
      System.arraycopy(plain, 0, padded, buffer.length, plain.length);
      if (padLength != 0) {
        Arrays.fill(padded, buffer.length + plain.length, padded.length, (byte)0);
      }

      buffer = des3encrypt(padded, ivec, encKey, Cipher.ENCRYPT_MODE);

      // The MAC covers the padded plaintext, exactly what decrypt recomputes after decrypting.
      byte[] hmac = hmacSha1(padded, integrityKey);

      // Output is ciphertext followed by the 20-byte MAC; the 13-byte example yields 24 + 20 = 44
      // bytes.
      byte[] result = new byte[buffer.length + hmac.length];
      System.arraycopy(buffer, 0, result, 0, buffer.length);
      System.arraycopy(hmac, 0, result, buffer.length, hmac.length);

      if (Krb5Debug.on(7)) {
        Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[0]);
        debug.out(7, DES3 + strings[26]);
        debug.out(7, DES3 + result);
      }
      return result;
    }
    catch (KrbCryptoException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new KrbCryptoException(e.toString(), true);
    }
    finally
    {
      if (encKey != null)
        Arrays.fill(encKey, (byte)0);
      if (integrityKey != null)
        Arrays.fill(integrityKey, (byte)0);
    }
  }

  /**
   * Rejects null data or key, a key not KEY_SIZE long and a non-null ivec not BLOCK_SIZE long;
   * usage is not range-checked here.
   */
  private void checkInputs(byte[] data, byte[] key, byte[] ivec, int usage)
  {
    if (data == null) {
      I18NException.throwIllegalArgumentException(strings[23]);
    }
    if (key == null) {
      I18NException.throwIllegalArgumentException(strings[9]);
    }
    if (key.length != KEY_SIZE) {
      I18NException.throwIllegalArgumentException(strings[7], new Integer[] { new Integer(KEY_SIZE), new Integer(key.length) });
    }
    if ((ivec != null) && 
      (ivec.length != BLOCK_SIZE))
      I18NException.throwIllegalArgumentException(strings[24], new Integer[] { new Integer(BLOCK_SIZE), new Integer(ivec.length) });
  }

  /**
   * Runs one strings[11] cipher pass over data in the given Cipher mode, using ZERO_IV when ivec
   * is null; any failure, from getInstance through doFinal, is rethrown as KrbCryptoException.
   */
  public static final byte[] des3encrypt(byte[] data, byte[] ivec, byte[] key, int mode)
    throws KrbCryptoException
  {
    try
    {
      Cipher cipher = Cipher.getInstance(strings[11]);
      SecretKeySpec keySpec = new SecretKeySpec(key, strings[13]);
      if (ivec == null) {
        ivec = ZERO_IV;
      }
      cipher.init(mode, keySpec, new IvParameterSpec(ivec), new SecureRandom());
      byte[] result = cipher.doFinal(data);
      if (Krb5Debug.on(7)) {
        Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[0]);
        debug.out(7, DES3 + strings[12]);
        debug.out(7, result);
      }
      return result;
    }
    catch (Exception e)
    {
      throw new KrbCryptoException(e.toString(), true);
    }
  }

  /**
   * Computes a strings[4] MAC of data under key and throws KrbCryptoException if the result is not
   * 20 bytes long.
   */
  static final byte[] hmacSha1(byte[] data, byte[] key)
    throws KrbCryptoException
  {
    byte[] digest = null;
    try
    {
      Mac mac = Mac.getInstance(strings[4]);
      mac.init(new SecretKeySpec(key, strings[1]));
      mac.update(data);
      digest = mac.doFinal();
    }
    catch (Exception e)
    {
      throw new KrbCryptoException(e.toString(), true);
    }
    if (digest.length != SHA1_DIGEST_SIZE) {
      throw new KrbCryptoException(strings[5], new Integer[] { new Integer(digest.length), new Integer(SHA1_DIGEST_SIZE) });
    }
    if (Krb5Debug.on(7)) {
      Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[0]);
      debug.out(7, DES3 + strings[2]);
      debug.out(7, digest);
    }
    return digest;
  }

  /**
   * Writes value big-endian into out[0..3] and leaves later bytes untouched, which lets callers
   * keep byte 4 for the key kind; 258 gives 00 00 01 02.
   */
  static final void intToBytesMSBF(int value, byte[] out)
  {
    out[0] = ((byte)((value & 0xFF000000) >>> 24));
    out[1] = ((byte)((value & 0xFF0000) >>> 16));
    out[2] = ((byte)((value & 0xFF00) >>> 8));
    out[3] = ((byte)(value & 0xFF));
  }

  /**
   * Same layout in a new 4-byte array; since 4 is not BLOCK_SIZE, deriveKey(baseKey, int) always
   * stretches it through KeyExpander.
   */
  private static final byte[] intToBytesMSBF(int value)
  {
    byte[] bytes = new byte[4];
    bytes[0] = ((byte)((value & 0xFF000000) >>> 24));
    bytes[1] = ((byte)((value & 0xFF0000) >>> 16));
    bytes[2] = ((byte)((value & 0xFF00) >>> 8));
    bytes[3] = ((byte)(value & 0xFF));
    return bytes;
  }

  /**
   * Expands the password to 21 bytes, shapes them into a 24-byte key with makeKey, then derives
   * the final key from that with KERBEROS; a null password is rejected.
   */
  public static final byte[] stringToKey(String password)
    throws KrbCryptoException
  {
    if (password == null) {
      I18NException.throwIllegalArgumentException(strings[10]);
    }
    KeyExpander expander = new KeyExpander(password);
    byte[] folded = expander.expand(NFOLD_SIZE);

    byte[] rawKey = makeKey(folded);
    return deriveKey(rawKey, KERBEROS);
  }

  public static final byte[] stringToKey(String password, String salt)
    throws KrbCryptoException
  {
    // The salt is appended to the password; a null salt means the password alone.
    return salt != null ? stringToKey(password + salt) : stringToKey(password);
  }

  public static final byte[] deriveKey(byte[] baseKey, String constant)
    throws KrbCryptoException
  {
    byte[] constantBytes = null;
    if (constant == null) {
      I18NException.throwIllegalArgumentException(strings[8]);
    }
    try
    {
      // PlatformEncoding picks which of two charsets encodes the constant; if encoding throws, the
      // platform default charset is used instead.
      if (PlatformEncoding.isAlternate())
        constantBytes = constant.getBytes(strings[27]);
      else
        constantBytes = constant.getBytes(strings[28]);
    }
    catch (Exception e) {
      constantBytes = constant.getBytes();
    }
    return deriveKey(baseKey, constantBytes);
  }

  public static final byte[] deriveKey(byte[] baseKey, int usage)
    throws KrbCryptoException
  {
    return deriveKey(baseKey, intToBytesMSBF(usage));
  }

  /**
   * Rejects a null base key or constant and a base key not 24 bytes long, then builds the key as
   * below.
   */
  public static final byte[] deriveKey(byte[] baseKey, byte[] constant)
    throws KrbCryptoException
  {
    if (baseKey == null) {
      I18NException.throwIllegalArgumentException(strings[9]);
    }
    if (constant == null) {
      I18NException.throwIllegalArgumentException(strings[8]);
    }
    if (baseKey.length != KEY_SIZE) {
      I18NException.throwIllegalArgumentException(strings[7], new Integer[] { new Integer(KEY_SIZE), new Integer(baseKey.length) });
    }
    byte[] derived = null;
    byte[] block = null;

    byte[] folded = new byte[NFOLD_SIZE];
    byte[] input;
    // An 8-byte constant is used as is; any other length, such as the 5-byte usage constants, is
    // stretched to 8 with KeyExpander.
    if (constant.length == BLOCK_SIZE) {
      input = new byte[BLOCK_SIZE];
      System.arraycopy(constant, 0, input, 0, BLOCK_SIZE);
    } else {
      KeyExpander expander = new KeyExpander(constant);
      input = expander.expand(BLOCK_SIZE);
    }

    // chain DES3 encryptions until 21 bytes of key material are collected
    for (int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE) {
      // Each pass encrypts the previous block under baseKey with ZERO_IV; passes at i = 0 and 8
      // fill bytes 0 to 15, and the pass at i = 16 copies only 5 bytes, giving 21.
      block = des3encrypt(input, null, baseKey, Cipher.ENCRYPT_MODE);

      if (NFOLD_SIZE - i <= BLOCK_SIZE) {
        System.arraycopy(block, 0, folded, i, NFOLD_SIZE - i);
        break;
      }
      System.arraycopy(block, 0, folded, i, BLOCK_SIZE);
      System.arraycopy(block, 0, input, 0, BLOCK_SIZE);
    }

    // Intermediate blocks held key material, so they are zeroed before returning.
    Arrays.fill(input, (byte)0);
    Arrays.fill(block, (byte)0);
    block = null;
    derived = makeKey(folded);
    if (Krb5Debug.on(7)) {
      Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[0]);
      debug.out(7, DES3 + strings[6]);
    }
    return derived;
  }

  // Spreads 21 bytes over three 8-byte DES keys, building each eighth byte from the low bits and fixing parity.
  private static final byte[] makeKey(byte[] bits)
  {
    if (bits == null) {
      I18NException.throwIllegalArgumentException(strings[16]);
    }
    // Exactly 21 bytes are required, the size stringToKey's expansion and deriveKey's loop
    // produce.
    if (bits.length != NFOLD_SIZE) {
      I18NException.throwIllegalArgumentException(strings[15], new Integer[] { new Integer(bits.length), new Integer(NFOLD_SIZE) });
    }
    byte[] key = new byte[KEY_SIZE];
    for (int i = 0; i < 3; ++i) {
      // For i = 1, bits[7..13] go to key[8..14], and key[15] gathers the low bit of each of those
      // bytes in bit positions 1 to 7.
      System.arraycopy(bits, i * 7, key, i * 8, 7);

      key[(i * 8 + 7)] = (byte)(
        ((key[(i * 8)] & 0xFF & 0x1) << 1 | (key[(i * 8 + 1)] & 0xFF & 0x1) << 2 | (key[(i * 8 + 2)] & 0xFF & 0x1) << 3 | (key[(i * 8 + 3)] & 0xFF & 0x1) << 4 | (key[(i * 8 + 4)] & 0xFF & 0x1) << 5 | (key[(i * 8 + 5)] & 0xFF & 0x1) << 6 | (key[(i * 8 + 6)] & 0xFF & 0x1) << 7));

      // Parity is then adjusted over the 8-byte key starting at i * 8.
      DesKeyParity.setParity(key, i * 8);
    }
    return key;
  }

  // First decoding step for string constants: single characters are XOR-ed, longer ones pass through.
  private static char[] xorChars(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] = (char)(chars[0] ^ '}');
    }
    return chars;
  }

  /**
   * XORs char i with a key chosen by i % 5 (q, r, B, 0x03, }) and interns the result; DES3 and
   * strings apply xorChars then this at class load.
   */
  private static String charsToString(char[] chars) {
    for (int i = 0; i < chars.length; ++i) {
      switch (i % 5) {
      case 0:
        chars[i] = (char)(chars[i] ^ 'q');
        break;
      case 1:
        chars[i] = (char)(chars[i] ^ 'r');
        break;
      case 2:
        chars[i] = (char)(chars[i] ^ 'B');
        break;
      case 3:
        chars[i] = (char)(chars[i] ^ 0x3);
        break;
      default:
        chars[i] = (char)(chars[i] ^ '}');
      }
    }
    return new String(chars).intern();
  }
}
