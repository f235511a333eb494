package fm.last.api;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes MD5 signatures.
 */
public class MD5 {
    
    private MessageDigest md5;
    private static MD5 singleton;
    
    /**
     * Every caller shares this one instance and its single MessageDigest, so hash runs one call
     * at a time.
     */
    public static synchronized MD5 getInstance() {
        if (singleton==null) singleton=new MD5();
        return singleton;
    }

    private MD5() {
        try {
            md5=MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Computes a 32 character MD5 hash string for the specified string.
     * @param str an {@link String} to compute MD5 hash for.
     * @return a String containing 32 characters representing the MD5 hash.
     */
    public synchronized String hash(String str) {
        md5.reset();
        byte[] hash;
        try {
            hash = md5.digest(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        String rv=toHex(hash);
        while(32-rv.length()>0) rv="0"+rv;
        return rv;
    }
    
    private static String toHex(byte input[]) {
        // Signum 1 reads the bytes as an unsigned value, so no minus sign appears.
        BigInteger bigInt = new BigInteger(1, input);
        return bigInt.toString(16).toLowerCase();
    }
}
