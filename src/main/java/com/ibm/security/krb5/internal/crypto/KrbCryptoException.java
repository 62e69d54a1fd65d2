/*
 * Kerberos cryptographic failure that hands KrbException a class-name string plus either a message
 * with arguments or a raw text; Des3EType throws it for derivation, cipher and MAC errors.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException
{
  /**
   * Built once from a char array by charsToString's five-position XOR cycle.
   */
  private static final String className = charsToString("".toCharArray());
  private static final long serialVersionUID = 2197903121180605165L;
  public KrbCryptoException(String message, Object[] args)
  {
    super(className, message, args);
  }

  /**
   * Des3EType uses this form with raw true to wrap a caught exception's toString text.
   */
  public KrbCryptoException(String message, boolean raw)
  {
    super(className, message, raw);
  }

  /**
   * XORs char i with one of five keys chosen by i % 5, then interns the result.
   */
  private static String charsToString(char[] chars) {
    for (int i = 0; i < chars.length; ++i) {
      switch (i % 5) {
      case 0:
        chars[i] = (char)(chars[i] ^ '-');
        break;
      case 1:
        chars[i] = (char)(chars[i] ^ 'K');
        break;
      case 2:
        chars[i] = (char)(chars[i] ^ '(');
        break;
      case 3:
        chars[i] = (char)(chars[i] ^ 'n');
        break;
      default:
        chars[i] = (char)(chars[i] ^ ';');
      }
    }
    return new String(chars).intern();
  }
}
