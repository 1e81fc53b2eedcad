/*
 * Creates a one-time challenge for the holder of a public key and checks the answer. The
 * constructor draws a random number and precomputes its expected reply with Security.response.
 * getRequest encrypts the number with the public key, and validate decrypts the Base64 answer with
 * that key and compares the result.
 */
package dmp.smarthome.security;

import java.security.PublicKey;
import java.security.SecureRandom;

public class SignRequest {
    /**
     * isAlive holds for under 60000 ms after construction.
     */
    static final long REQUEST_MAX_AGE =  1000 * 60; // 1 minute
    
    PublicKey publicKey;
    long requestedAt;
    String originalText;
    String expectedText;
    byte[] encodedPublicKey;
    boolean valid = false;
    
    public SignRequest( byte[] encodedPublicKey ){
        this.encodedPublicKey = encodedPublicKey;
        this.publicKey = Security.get().buildPublicKey( encodedPublicKey );
        this.requestedAt = System.currentTimeMillis();
        long magicNumber = new SecureRandom().nextLong();
        this.originalText = "" + magicNumber;
        this.expectedText = Security.response(originalText);
    }
    
    public byte[] getRequest(){
        return Security.encrypt( originalText, publicKey );
    }
    
    /**
     * A failed decryption gives null, which never equals expectedText, so valid becomes false.
     */
    public boolean validate( String answer ){
        String decryptedAnswer = Security.decrypt( answer, publicKey );
        valid = expectedText.equals(decryptedAnswer);
        
        return valid;
    }
    
    public boolean isValid (){
        return valid;
    }
    
    public long getRequestedAt(){
        return requestedAt;
    }
    
    public boolean isAlive(){
        return System.currentTimeMillis() - requestedAt < REQUEST_MAX_AGE;
    }

}
