package EvneRel;

/**
 * The events of a remote store's directory listing.
 */
interface yga {
    /** The listing of rootPath failed at filePath. */
    void a(String reqId, String rootPath, String filePath, String error);

    /** A plain item. */
    void a(String reqId, String path, String name, long size);

    /** An item with its details. */
    void a(String reqId, String path, String name, long size, String parentPath, long modified,
            long itemId, String itemType, String itemSize);

    /** Progress of the listing. */
    void a(int itemCount, String fileType, long current, long total, String path);
}
