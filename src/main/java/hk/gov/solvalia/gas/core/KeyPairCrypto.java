/*
 * Static RSA helpers that take their algorithm names and key length from Constants. A key pair
 * from genKeyPair can be saved as bytes with keyToBytes and rebuilt with bytesToKey, then used
 * with crypt or sign. No state is kept between calls.
 */
package hk.gov.solvalia.gas.core;

import hk.gov.solvalia.gas.core.constants.Constants;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class KeyPairCrypto {
    public static KeyPair genKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGen = KeyPairGenerator
                .getInstance(Constants.PKI_CRYPT_ALGO);
        keyPairGen.initialize(Constants.PKI_KEY_LEN);
        return keyPairGen.genKeyPair();
    }

    /**
     * For RSA keys this gives X.509 bytes for a public key and PKCS#8 bytes for a private key, the
     * two forms bytesToKey decodes. getEncoded returns null for a key that has no encoding.
     */
    public static byte[] keyToBytes(final Key key) {
        return key.getEncoded();
    }

    /**
     * KEY_PUBLIC selects X.509 decoding and KEY_PRIVATE selects PKCS#8. Any other keyType, null
     * included, matches neither branch and returns null. Bytes in the wrong form throw
     * InvalidKeySpecException.
     */
    public static Key bytesToKey(final String keyType, final byte[] keyBytes)
            throws ClassNotFoundException, NoSuchAlgorithmException,
            InvalidKeySpecException {
        Key key = null;
        if (Constants.KEY_PUBLIC.equals(keyType)) {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance(Constants.PKI_CRYPT_ALGO);
            key = kf.generatePublic(spec);
        } else if (Constants.KEY_PRIVATE.equals(keyType)) {
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance(Constants.PKI_CRYPT_ALGO);
            key = kf.generatePrivate(spec);
        }
        return key;
    }

    /**
     * opMode is a Cipher mode such as ENCRYPT_MODE. doFinal processes the whole input in one pass,
     * so with RSA an input longer than one key block throws IllegalBlockSizeException.
     */
    public static byte[] crypt(final String algo, final int opMode,
            final Key key, final byte[] inData) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(algo);
        cipher.init(opMode, key);
        return cipher.doFinal(inData);
    }

    public static byte[] sign(final PrivateKey privateKey, final String inText)
            throws SignatureException, NoSuchAlgorithmException,
            InvalidKeyException {
        Signature sig = Signature.getInstance(Constants.PKI_SIGN_ALGO);
        sig.initSign(privateKey);
        // getBytes uses the platform default charset, so a verifier must encode the text the same
        // way or signatures over non-ASCII text won't match.
        sig.update(inText.getBytes());
        return sig.sign();
    }
}
