package com.peldaria.airdrive.util.storage;

/**
 * @class   BDStorageInfo
 * @ingroup Storage
 * @brief   This entity class contains the information about a type of storage:
 *   contains the total size, the path of the storage, the available size on the storage and a flag that
 *   indicates if the storage is only a read-only storage.
 */
public class BDStorageInfo {
    /**
     * @brief contains the physical path of the storage
     */
    public String path;
    
    /**
     * @brief flag that specifies if the Storage is internal or external
     */
    public boolean internal;
    
    /**
     * @brief flag that specifies if the Storage is read only (No write permission)
     */
    public boolean readonly;
    
    /**
     * @brief Contains the storage size, unit: byte
     */
    public long totalBytes;
    
    /**
     * @brief Contains the storage size, unit: Megabyte
     */
    public long totalMBytes;
    
    /**
     * @brief Contains the storage empty space, unit: byte
     */
    public long availableBytes;
    
    /**
     * @brief Contains the storage empty space, unit: Megabyte
     */
    public long availableMBytes;
}
