/*
 * Callback contract for receiving a door's new open or closed state.
 */
package dmp.smarthome;

public interface DoorListener {
    public void changed(DoorState newDoorState);
}
