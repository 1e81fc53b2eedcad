/*
 * Pairs a lock state with a door state. Each changed method builds a new pair with one half
 * replaced and leaves this one as is, and equals and hashCode both use the two fields.
 */
package dmp.smarthome;

import java.util.Objects;

public class DoorLockState {

    LockState lockState;
    DoorState doorState;

    public DoorLockState(LockState lockState, DoorState doorState) {
        super();
        this.lockState = lockState;
        this.doorState = doorState;
    }

    public DoorLockState(boolean locked, boolean closed) {
        // True maps to LOCKED or CLOSED and false to UNLOCKED or OPEN, so (true, false) means
        // locked and open.
        this(LockState.findForLockedValue(locked), DoorState.findForClosedValue(closed));
    }

    public LockState getLockState() {
        return lockState;
    }

    /**
     * Throws NullPointerException if lockState is null, which the constructors allow.
     */
    public boolean isLocked() {
        return lockState.isLocked();
    }

    public DoorState getDoorState() {
        return doorState;
    }

    public boolean isClosed() {
        return doorState.isClosed();
    }

    public DoorLockState changed(LockState newLockState) {
        return new DoorLockState(newLockState, doorState);
    }

    public DoorLockState changed(DoorState newDoorState) {
        return new DoorLockState(lockState, newDoorState);
    }

    @Override
    public int hashCode() {
        int result = 287;
        // A null field hashes to 0, so with both fields null the result is 41 * 287 = 11767.
        result = 41 * (result + Objects.hashCode(this.lockState));
        result = result + Objects.hashCode(this.doorState);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DoorLockState other = (DoorLockState) obj;
        if (this.lockState != other.lockState) {
            return false;
        }
        if (this.doorState != other.doorState) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // LOCKED with OPEN gives "locked, open"; a null lock state prints as unlocked and a null
        // door state as open.
        return (lockState == LockState.LOCKED ? "" : "un") + "locked, " + (doorState == DoorState.CLOSED ? "closed" : "open");
    }
}
