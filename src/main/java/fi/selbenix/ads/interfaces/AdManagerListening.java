/*
 * Registers and removes persistent and slot listeners on the ad manager.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.AdManager;

public interface AdManagerListening
{
    void addPersistentListener( AdManager.PersistentListener listener );
    void addSlotListener( AdManager.SlotListener listener );
    void removePersistentListener( AdManager.PersistentListener listener );
    void removeSlotListener( AdManager.SlotListener listener );
}
