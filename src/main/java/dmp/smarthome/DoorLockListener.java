/*
 * Callback contract for receiving a new combined lock and door state.
 */
package dmp.smarthome;

public interface DoorLockListener {
    public void changed(DoorLockState newDoorLockState);
}
