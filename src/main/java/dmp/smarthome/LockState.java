/*
 * Two-valued lock state with a one-byte code, LOCKED 1 and UNLOCKED 0, which can be built from a
 * boolean or from that code.
 */
package dmp.smarthome;

public enum LockState {

    LOCKED(1),
    UNLOCKED(0);
    byte code;

    LockState(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    public LockState getOpposite() {
        return this == LockState.LOCKED ? UNLOCKED : LOCKED;
    }

    public boolean isLocked() {
        return this == LOCKED;
    }

    public static LockState findForLockedValue(boolean locked) {
        return locked ? LOCKED : UNLOCKED;
    }

    public static LockState findByCode(byte code) {
        for (LockState ls : values())
            if (ls.getCode() == code)
                return ls;
        // Any code other than 0 or 1, for example 2, ends here with IllegalArgumentException.
        throw new IllegalArgumentException("wrong code " + code);
    }
}
