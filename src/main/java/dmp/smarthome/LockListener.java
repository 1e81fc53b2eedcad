/*
 * Callback contract for receiving a lock's new locked or unlocked state.
 */
package dmp.smarthome;

public interface LockListener {
    public void changed(LockState newLockState);
}
