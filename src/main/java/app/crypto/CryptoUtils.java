package app.crypto;

import hk.gov.solvalia.ogcms.rm.mnot.Constants;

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

/**
 * KeyPair methods 
 *
 */
public class CryptoUtils {

    /**
     * Generate the Public and Private key Pair
     * 
     * @return the generated RSA key pair
     * @throws NoSuchAlgorithmException
     */
    public static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(Constants.PKI_KEY_LEN);
        KeyPair kp = kpg.genKeyPair();
        return kp;
    }
    
    /**
     * Just for encoding the key
     * 
     * @param key
     * @return the encoded key bytes
     */
    public static byte[] encodeKey(Key key) {
      
        return key.getEncoded();
    }
    
    /**
     * Decode the string into key based on whether its public or private
     * 
     * @param keyType
     * @param encKey
     * @return the decoded key, or null for an unknown key type
     * @throws ClassNotFoundException
     * @throws NoSuchAlgorithmException 
     * @throws InvalidKeySpecException 
     */
    public static Key decodeKey(String keyType, byte[] encKey) throws ClassNotFoundException, NoSuchAlgorithmException, InvalidKeySpecException {
        Key k = null;
        if (Constants.KEY_PUBLIC.equals(keyType)) {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec (encKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            k = kf.generatePublic(keySpec);
        } else if (Constants.KEY_PRIVATE.equals(keyType)) {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec (encKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            k = kf.generatePrivate(keySpec);
        }
        return k;
    }
    
    /**
     * Method to use the pub/prikey to crypt or decrypt
     * 
     * @param algo
     * @param mode
     * @param key
     * @param data
     * @return the processed bytes
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public static byte[] crypt(String algo, int mode, Key key, byte[] data) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
     
        Cipher cipher = Cipher.getInstance(algo);
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }
    
    public static byte[] sign(PrivateKey priKey,
            String data) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        Signature sig = Signature.getInstance(Constants.PKI_SIGN_ALGO);
        sig.initSign(priKey);
        sig.update(data.getBytes());
        return sig.sign();
    }


}
