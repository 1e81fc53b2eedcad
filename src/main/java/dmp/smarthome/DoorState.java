/*
 * Two-valued door state with a one-byte code, CLOSED 1 and OPEN 0, which can be built from a
 * boolean or from that code.
 */
package dmp.smarthome;

public enum DoorState {

    CLOSED(1),
    OPEN(0);
    byte code;

    DoorState(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    public DoorState getOpposite() {
        return this == DoorState.CLOSED ? OPEN : CLOSED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }

    public static DoorState findForClosedValue(boolean closed) {
        return closed ? CLOSED : OPEN;
    }

    public static DoorState findByCode(byte code) {
        for (DoorState ds : values())
            if (ds.getCode() == code)
                return ds;
        // Any code other than 0 or 1, for example 2, ends here with IllegalArgumentException.
        throw new IllegalArgumentException("wrong code " + code);
    }
}
