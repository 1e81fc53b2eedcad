/*
 * Manages RSA key pairs kept as two files in a chosen directory, and runs a challenge-response
 * check with them. setPath must come first, because it fixes the private and public key file
 * locations that keysExist, prepareKeys, loadPrivateKey and the single-argument store methods use.
 * Keys are stored as a Java-serialized modulus and exponent pair written by saveNumbers, then
 * rebuilt by loadNumbers through the shared KeyFactory. A challenge is answered by decrypting it
 * with the private key, adding 4 to the number, and encrypting the result with that same private
 * key, so the public key holder can check it.
 */
package dmp.smarthome.security;

import dmp.smarthome.security.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;

public class Security {


    static final String ALGORITHM = "RSA";
    /**
     * PKCS#1 v1.5 padding limits each encrypt call to one block, which with the 2048-bit keys made
     * here is at most 245 bytes of text.
     */
    static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    static final Logger LOGGER = Logger.getLogger( Security.class );
    
    /**
     * Created once in the constructor and used to rebuild keys from stored numbers; it stays null
     * if the RSA algorithm is unavailable.
     */
    KeyFactory keyFactory;
    /**
     * Both key files stay null until setPath gets a non-null directory.
     */
    File privateKeyFile;
    File publicKeyFile;
    File path;
        
    public Security (){
        super();
        try {
            keyFactory = KeyFactory.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException ex) {
            LOGGER.fatal( "", ex);                
        }         
    }
    public File getPath() {
        return path;
    }

    /**
     * A null path clears path but leaves the previous key file locations in place.
     */
    public void setPath(File path) {
        this.path = path; 
        
        if ( path != null ){
            privateKeyFile = new File( this.getPath(), "key.encoded.private" );
            publicKeyFile  = new File( this.getPath(), "key.encoded.public" );             
        }
    }
    
    public File getPrivateKeyFile() {
        return privateKeyFile;
    }

    public File getPublicKeyFile() {
        return publicKeyFile;
    }

    /**
     * True only if both files exist; setPath must have set them first, or this throws
     * NullPointerException.
     */
    public boolean keysExist (){
        return getPrivateKeyFile().exists() && publicKeyFile.exists();
    }
    
    /**
     * Always makes a new pair, overwriting whatever the two key files held.
     */
    public void prepareKeys() throws NoSuchAlgorithmException, IOException{
        KeyPair keyPair = generateKeyPair();
        storePrivateKey( keyPair.getPrivate() );
        storePublicKey( keyPair.getPublic() );    
    }
    
    public void prepareKeysIfNotExist() throws NoSuchAlgorithmException, IOException{
        if ( !keysExist() ){
            prepareKeys();
        }
    }
       
     /**
      * Decrypts the challenge with the private key, computes the answer with response, and
      * encrypts it with the same private key, so only the matching public key can read it back, as
      * SignRequest.validate does.
      */
     public static byte[] respond( PrivateKey privateKey, byte[] request ){
        String rawRequest = decrypt( request, privateKey );
        return encrypt( response( rawRequest ), privateKey );
    }

    /**
     * Non-numeric input such as "abc" gives an empty string, and "41" gives "45". Long overflow
     * wraps, so "9223372036854775807" gives "-9223372036854775805".
     */
    public static String response( String request ){
        String s = "";
        long number;
        try {
            number = Long.parseLong(request);
        }catch ( NumberFormatException e ){return s;}
        number = number + 4;
        s = "" + number;
        return s;
    }
    
    public PrivateKey loadPrivateKey() throws IOException {
        return buildPrivateKey( loadData( getPrivateKeyFile() ) );
    }
    
    public byte[] loadPublicKeyData() throws IOException {
        return loadData( getPublicKeyFile() );
    }
   
    public void storePrivateKey( PrivateKey privateKey )throws IOException{
        storePrivateKey( privateKey, getPrivateKeyFile() );
    }
    
    public void storePrivateKey( PrivateKey privateKey, File file )throws IOException{
        storeData( file, serializePrivateKey( privateKey ) );
    }    
    public void storePublicKey( PublicKey publicKey )throws IOException{
        storeData( getPublicKeyFile(), serializePublicKey( publicKey ) );
    }
    
    public void storePublicKey( byte[] publicKeyData, File file )throws IOException{
        storeData( file, publicKeyData );
    }
    
    
    
    /**
     * Reads the modulus and private exponent in the order serializePrivateKey wrote them, and
     * returns null if the factory rejects them.
     */
    protected PrivateKey buildPrivateKey( byte[] keyData ){
        PrivateKey key;
        try {
            BigInteger[] numbers = loadNumbers( keyData );
            RSAPrivateKeySpec privateSpec = new RSAPrivateKeySpec(numbers[0], numbers[1]);             
            key = keyFactory.generatePrivate( privateSpec );        
        } catch (InvalidKeySpecException ex) {
            LOGGER.error( "", ex);
            key = null;
        }    
        return key;
    }
    
    /**
     * Mirror of buildPrivateKey for the public exponent; SignRequest uses it on the key bytes it
     * receives.
     */
    protected PublicKey buildPublicKey( byte[] keyData ){
        PublicKey key;
        try {
            BigInteger[] numbers = loadNumbers( keyData );
            RSAPublicKeySpec publicSpec = new RSAPublicKeySpec(numbers[0], numbers[1]);
            key = keyFactory.generatePublic( publicSpec );        
        } catch (InvalidKeySpecException ex) {
            LOGGER.error( "", ex);
            key = null;
        }    
        return key;
    }
    
    /**
     * Only the modulus and private exponent are stored. A non-RSA key fails the cast with
     * ClassCastException.
     */
    public byte[] serializePrivateKey( PrivateKey privateKey ){
        RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)privateKey;    
        return saveNumbers( rsaPrivateKey.getModulus(), rsaPrivateKey.getPrivateExponent() );
    }
    
    public byte[] serializePublicKey( PublicKey publicKey ){
        RSAPublicKey rsaPublicKey = (RSAPublicKey)publicKey;        
        return saveNumbers( rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent() );        
    } 
    
    
    /**
     * Writes the two numbers as Java-serialized BigInteger objects, modulus first, and loadNumbers
     * must read them back in the same order. An IOException from the in-memory stream becomes a
     * RuntimeException.
     */
    public byte[] saveNumbers( BigInteger mod, BigInteger exp ){
        ObjectOutputStream oos = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {

            oos = new ObjectOutputStream( byteArrayOutputStream );
            oos.writeObject( mod );
            oos.writeObject( exp );
        } catch (IOException ex) {
            throw new RuntimeException("Unexpected error", ex);
        }finally{
            try {
                if ( oos != null ){
                    oos.close();
                }
            } catch (IOException ex) {
                LOGGER.error("", ex);
            }
        }
        // Read only after close, so that the stream's buffered data has been flushed into the byte
        // array.
        return byteArrayOutputStream.toByteArray();
    }
    
    /**
     * Returns the pair as {modulus, exponent}. Data that is not two serialized objects raises a
     * RuntimeException, and a non-BigInteger object raises ClassCastException.
     */
    public BigInteger[] loadNumbers( byte[] data ){
        ObjectInputStream ois = null;
        BigInteger r[] = new BigInteger[2];
        try {
            ois = new ObjectInputStream( new ByteArrayInputStream( data ));
            r[0] = (BigInteger)ois.readObject();
            r[1] = (BigInteger)ois.readObject();
            
        } catch (IOException | ClassNotFoundException ex) {
            throw new RuntimeException("Unexpected error", ex);
        } finally{
            try {
                if ( ois != null ){
                    ois.close();
                }
            } catch (IOException ex) {
                LOGGER.error("", ex);
            }
        }
        
        return r;
    }
        
    
    /**
     * Encodes text with the platform default charset and prints an MD5 of the ciphertext to
     * standard output. Returns null if the cipher rejects the key or the input, for example text
     * longer than one RSA block.
     */
    public static byte[] encrypt(String text, Key key) {
        byte[] result = null;
        
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            result = cipher.doFinal(text.getBytes());
            
            String md5 = md5( result );
            System.out.println( "just encrypted bytes md5: " + md5 );
            
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                 IllegalBlockSizeException | BadPaddingException ex) {
            LOGGER.error("", ex);
            result = null;
        }
        
        return result;
    }
    
    /**
     * Decodes the answer text with the project's Base64 helper before decrypting it.
     */
    public static String decrypt( String base64Text, Key key){
        return decrypt( Base64.decode( base64Text ) , key );        
    }

    /**
     * Returns null when decryption fails, for example with the wrong key or altered bytes, after
     * printing the stack trace. The decrypted bytes become a String in the platform default
     * charset.
     */
    public static String decrypt(byte[] encryptedText, Key key) {
        String result = null;

        try {
            String md5 = md5( encryptedText );            
            System.out.println( "encrypted bytes to decrypt md5: " + md5 );

            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decryptedText = cipher.doFinal(encryptedText);
            result = new String(decryptedText);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                 IllegalBlockSizeException | BadPaddingException ex) {
            ex.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Hashes the same bytes that storePublicKey writes, so the result matches the byte[] overload
     * applied to a loaded public key file.
     */
    public String calculatePublicKeyHash( PublicKey publicKey) throws NoSuchAlgorithmException{    
        return md5(serializePublicKey(publicKey) );
    }

    public String calculatePublicKeyHash( byte[] encodedPublicKey) throws NoSuchAlgorithmException{
        return md5(encodedPublicKey);
    }

    /**
     * Returns 32 lowercase hex characters, or null if MD5 is unavailable.
     */
    public static String md5( byte[] input ) {
        String s = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(input);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 0x100 forces three hex digits, so the substring keeps a leading
                // zero: byte 0x0A becomes 10a and then 0a, and byte -1 becomes 1ff and then ff.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            s = sb.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return s;
    }
    
    /**
     * Each call makes a fresh 2048-bit RSA pair.
     */
    public KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance( ALGORITHM );
        keyPairGenerator.initialize(2048);
        return keyPairGenerator.genKeyPair();
    }
    
    /**
     * Creates or truncates the file, and closes it even when the write fails.
     */
    public static void storeData( File file, byte[] data ) throws FileNotFoundException, IOException {
        try ( FileOutputStream fos = new FileOutputStream( file ) ){
            fos.write( data );
        }
    }
    
    /**
     * Returns the file's bytes in a buffer sized by the file's length; the stream is closed on
     * every path.
     */
    public static byte[] loadData( File file ) throws FileNotFoundException, IOException {

        try (FileInputStream fis = new FileInputStream( file ) ){
            byte[] r = new byte[ (int)file.length() ];
            fis.read( r );
            return r;
        }
        
    }
    
    private static Security INSTANCE;
    
    /**
     * Creates the instance on the first call and returns the same one afterwards; its path stays
     * unset until setPath is called.
     */
    public static Security getInstance() { 
        if ( INSTANCE == null ){
            INSTANCE = new Security();
        }
        
        return INSTANCE;
    }
      
    public static Security get() { // short alias for chained calls like Security.get().prepareKeys()
        return getInstance();
    }

    /**
     * Writes a new pair to a fixed desktop directory as five files: the raw and Base64.encode
     * forms of each key, plus the MD5 of the public key bytes. The raw file names match the ones
     * setPath uses.
     */
    public void storeNewKeyPairOnDesktop() throws NoSuchAlgorithmException, IOException{

        KeyPair keyPair = generateKeyPair();
        
        PublicKey publicKey = keyPair.getPublic();
        PrivateKey privateKey = keyPair.getPrivate();
        
        File path = new File( "/home/someuser/Desktop" );
        
        storeData( new File(path, "key.encoded.private" ), serializePrivateKey( privateKey ) );        
        storeData( new File(path, "key.encoded.base64.private" ), Base64.encode( serializePrivateKey( privateKey ) ).getBytes() );
        storeData( new File(path, "key.encoded.public" ), serializePublicKey(publicKey) );
        storeData( new File(path, "key.encoded.base64.public" ), Base64.encode( serializePublicKey(publicKey) ).getBytes() );
        storeData( new File(path, "key.encoded.md5.public" ), calculatePublicKeyHash(publicKey).getBytes() );
        
        
    }

    /**
     * Only generates a fresh key pair and writes it to the desktop files.
     */
    public static void main(String[] args ) throws NoSuchAlgorithmException, IOException{

        Security.get().storeNewKeyPairOnDesktop();

    }

}
