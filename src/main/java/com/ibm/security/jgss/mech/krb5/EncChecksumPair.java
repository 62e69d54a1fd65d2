package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;

import org.ietf.jgss.GSSException;

//
// Class used to coherently maintain the encryption/checksum algorithm pairs
// in the Kerberos v5 mechanism under GSS-API. Error checking is
// done at class level, and values are encoded/decoded as two-byte
// blobs. Types 2, 4 and 5 are encryption types; types 6, 7, 8 and 9
// are checksum types.
//

class EncChecksumPair {

    //
    // Type indexes 1 to 9.
    //
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;

    public static final int DEFAULT_ENC_TYPE = 5;
    public static final int DEFAULT_CKSUM_TYPE = 8;

    static final int ALT_TYPE_2 = 2;
    static final int OTHER_TYPE_2  = 2;

    private int encType;
    private int cksumType;

    private static final Debug jgssDebug = new Debug();

    private static final String[] messages = new String[]
    {
        xorToString(xorChars("")),       xorToString(xorChars("")),       xorToString(xorChars("")),
        xorToString(xorChars("")),       xorToString(xorChars("")),       xorToString(xorChars("")),
        xorToString(xorChars("")),       xorToString(xorChars("")),       xorToString(xorChars("")),
        xorToString(xorChars("")),       xorToString(xorChars("")),       xorToString(xorChars("")),
        xorToString(xorChars("")),       xorToString(xorChars("")),       xorToString(xorChars("")),
        xorToString(xorChars(""))
    };

    // names for each known cksum or enc type index
    private static final String [] typeNames = new String [] {
        messages[12],
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
        xorToString(xorChars("")),
    };

    //
    // Constructor for EncChecksumPair class, used to create the different
    // types of Encryption and Checksum pairs supported by KRB5
    //

    public EncChecksumPair(int encAsIndex, int cksumAsIndex) throws GSSException {

        if (!isEncType(encAsIndex)) {
           I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[11],
                                     new Integer[] {new Integer(encAsIndex)});
        }
        if (!isCksumType(cksumAsIndex))
           I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[2],
                                      new Integer[] {new Integer(cksumAsIndex)});
        encType = encAsIndex;
        cksumType = cksumAsIndex;

        jgssDebug.out(Debug.OPTS_CAT_QOP, messages[14] + typeNames[encType] + messages[15] +
                   typeNames[cksumType]);
    }

    //
    // Returns the Encryption algorithm index for this
    // EncChecksumPair object.
    //

    public int getEncType() {
        return (encType);
    }

    //
    // Returns the Checksum algorithm index for this
    // EncChecksumPair object.
    //

    public int getCksumType() {
        return (cksumType);
    }

    //
    // Return a string representing this type of pair.
    //

    public String toString() {
        return PropertyResource.getGeneralInstance().getFormattedString(
                  messages[10],
                   new String[] { typeNames[encType], typeNames[cksumType] });
    }

    //
    // return name for any enc/cksum algorithm
    //

    public static String lookupTypeName(int i) {
        if (!isCksumType(i) && !isEncType(i)) {
            return PropertyResource.getGeneralInstance().getString(messages[12]);
        }

        return typeNames[i];
    }

    //
    // Return the default Encryption algorithm preferred in this
    // implementation.
    //

    public int getDefaultEncType() {
        return (DEFAULT_ENC_TYPE);
    }

    //
    // Return the default Checksum algorithm preferred in this
    // implementation.
    //

    public int getDefaultCksumType() {
        return (DEFAULT_CKSUM_TYPE);
    }

    //
    // Check if a certain index refers to an Encryption algorithm.
    //

    public static boolean isEncType(int encAsIndex) {
        switch (encAsIndex) {
        case TYPE_5:
                 return true;
        case TYPE_2:
                 return true;
        case TYPE_4:
                 return true;
        default: return false;
        }
    }

    // check if a given type is checksum type

    public static boolean isCksumType(int checksumAsIndex) {
        switch (checksumAsIndex) {
        case TYPE_8:
                 return true;
        case TYPE_6:
                 return true;
        case TYPE_7:
                 return true;
        case TYPE_9:
                 return true;
        default: return false;
        }
    }

    //
    // Method converts an index of Encryption type to a
    // String form. An invalid index yields a message
    // followed by the index.
    //

    public static String encTypeName(int encAsIndex) {
        if (isEncType(encAsIndex)) {
           return typeNames[encAsIndex];
        } else {
           return messages[3] + encAsIndex;
        }
    }

    //
    // Let the type of this object be known
    //

    public String getEncTypeName() {
        return (encTypeName( encType));
    }

    //
    // Method converts an index of Checksum type to a
    // String form. An invalid index yields a message
    // followed by the index.
    //

    public static String cksumTypeName(int cksumAsIndex) {
        if (isCksumType(cksumAsIndex)) {
           return typeNames[cksumAsIndex];
        } else {
           return messages[13] + cksumAsIndex;
        }
    }

    //
    // Let know what is the type name of this object.
    //

    public String getCksumTypeName() {
        return (cksumTypeName( cksumType));
    }

    //
    // This method converts an encryption key index into a byte array that
    // can be passed as credentials blob cookie. The second byte is
    // reserved and always zero.
    //

    byte[] encodeEncType() throws GSSException {

        byte[] retbytes = new byte[2];
        retbytes[1] = 0;

        switch( this.encType)
        {
        case TYPE_4 :
             retbytes[0] = 17;
             break;
        case TYPE_5 :
             retbytes[0] = 4;
             break;
        case TYPE_3 :
                retbytes[0] = 2;
             break;
        case TYPE_2 :
                retbytes[0] = 0;
             break;
        case TYPE_1 :
                retbytes[0] = 1;
             break;
        default :
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[11],
                                          new Integer[] {new Integer(encType)});
        }

        jgssDebug.out(Debug.OPTS_CAT_QOP, messages[4] + encType + messages[1]);
        jgssDebug.out(Debug.OPTS_CAT_QOP, retbytes);
        return retbytes;
    }

    //
    // This method converts a byte array as taken from a credentials
    // blob cookie into an encryption index. 
    //

    static int decodeEncType(byte[] encAsByte) throws GSSException {

        int returningValue = -1; // error value

        if (encAsByte == null)
           I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[5]);

        if (encAsByte.length < 2)
           I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[7],
                                     new Integer[] {new Integer(encAsByte.length),
                                                    new Integer(2)});

        if (encAsByte[1] != 0)  // reserved
           I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[6],
                                 new String[]
                                 { Byte.toString(encAsByte[0]) + Byte.toString(encAsByte[1])} );

        switch( encAsByte[0])
        {
        case 17:
             returningValue = TYPE_4;
             break;
        case 4:
             returningValue = TYPE_5;
             break;
        case 0:
             returningValue = TYPE_2;
             break;
        case 2:
             returningValue = TYPE_3;
             break;
        case 1:
             returningValue = TYPE_1;
             break;
        default :
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[6],
                                 new String[] { Byte.toString(encAsByte[0]) + Byte.toString(encAsByte[1])});
        }

        jgssDebug.out(Debug.OPTS_CAT_QOP, messages[4] + returningValue + messages[8]);
        jgssDebug.out(Debug.OPTS_CAT_QOP, encAsByte);
        return returningValue;
    }

    //
    // This method converts a checksum key index into a byte array that
    // can be passed as credentials blob cookie.
    //

    byte[] encodeCksumType() throws GSSException {
        byte [] tmp = new byte[2];

        if( this.cksumType == TYPE_8) {
                tmp[0] = 2;
                tmp[1] = 0;
        } else {
                if( this.cksumType == TYPE_6) {
                        tmp[0] = 0;
                        tmp[1] = 0;
                } else {
                        if( this.cksumType == TYPE_7)  {
                                tmp[0] = 16;
                                tmp[1] = 0;
                        } else {
                                if( this.cksumType == TYPE_9)  {
                                        tmp[0] = -1;
                                        tmp[1] = -1;
                                } else {
                                        I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[2],
                                                                  new Integer[] {new Integer(cksumType)});
                                }
                        }
                }
        }
        jgssDebug.out(Debug.OPTS_CAT_QOP, messages[0] + cksumType + messages[1]);
        jgssDebug.out(Debug.OPTS_CAT_QOP, tmp);
        return tmp;
    }

    //
    // This method converta a byte array as taken from a credentials
    // blob cookie into a checksum type index.
    //

    static int decodeCksumType(byte[] cksumAsByte) throws GSSException {

        int returningValue = -1; // error value

        if (cksumAsByte == null)
           I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[5]);

        if (cksumAsByte.length < 2)
           I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[7],
                                     new Integer[] {new Integer(cksumAsByte.length),
                                                    new Integer(2)});

        if ((cksumAsByte[0] == 2) && (cksumAsByte[1] == 0))
             returningValue = TYPE_8;
        else
              if ((cksumAsByte[0] == 0) && (cksumAsByte[1] == 0))
                     returningValue = TYPE_6;
              else
                    if ((cksumAsByte[0] == 16) && (cksumAsByte[1] == 0))
                        returningValue = TYPE_7;
                    else
                         if ((cksumAsByte[0] == -1) && (cksumAsByte[1] == -1))
                             returningValue = TYPE_9;
                         else
                             I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[9],
                                         new String[] { Byte.toString(cksumAsByte[0]) + Byte.toString(cksumAsByte[1])} );
        jgssDebug.out(Debug.OPTS_CAT_QOP, messages[0] + returningValue + messages[8]);
        jgssDebug.out(Debug.OPTS_CAT_QOP, cksumAsByte);
        return returningValue;
    }

    // decoding of the obfuscated strings
    private static char[] xorChars(String enc) {
        char [] c = enc.toCharArray();
        int a = c.length;
        if (a < 2) {
          if (a != 0) {
            c[0] ^= '.';
          }
        }
        return c;
    }

    private static String xorToString(char [] c) {
        int i = c.length;
        for (int j = 0; j < i; j++) {
            switch (j%5) {
            case 0:
                c[j] ^= '5';
                break;
            case 1:
                c[j] ^= ',';
                break;
            case 2:
                c[j] ^= 'y';
                break;
            case 3:
                c[j] ^= '@';
                break;
            default:
                c[j] ^= '.';
            }
        }
        return new String(c).intern();
    }
}
