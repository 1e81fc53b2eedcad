/*
 * Lists user access levels, each with a one-byte code from 0 to 3.
 */
package dmp.smarthome.security;

public enum UserAccessLevel {
    NOT_GRANTED(  0 ),
    STAFF(  1 ),
    OWNER(  2 ),
    ADMIN(  3 ),
    ;
    
    byte code;
    
    UserAccessLevel (int code ){
        this.code = (byte)code;
    }

    public byte getCode() {
        return code;
    }
    
    /**
     * Searches the levels one by one; an unknown code such as 7 throws IllegalArgumentException.
     */
    public static UserAccessLevel findByCode( byte code ){
        for( UserAccessLevel i: values() ){
            if ( i.getCode() == code ){
                return i;
            }
        }
        throw new IllegalArgumentException("wrong code " + code);
    }

}
