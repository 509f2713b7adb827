/*
 * Receives file-listing callbacks for a tra target and forwards entries to the inherited a handler
 * as path, folder flag, size and formatted time. Forwarding stops once target.d is true, and
 * setTarget must be called before a listing callback arrives.
 */
package EvneRel;

class FileListener extends dca implements yga {
    private tra target;
    
    public FileListener(rh parent) {
        super(parent);
    }
    
    public void setTarget(tra target) {
        this.target = target;
    }
    
    @Override
    protected boolean a() {
        return target != null && !target.dk();
    }
    
    @Override
    public void a(
    String reqId, String rootPath, String filePath, String error
    ) {
    }
    
    @Override
    public void a(
    String reqId, String path, String name, long size
    ) {
        // This overload always reports the path as a folder of size 0, with empty strings for the
        // last two values.
        if (a != null && !target.d) {
            a.a(path, true, 0, "", "");
        }
    }
    
    @Override
    public void a(
    String reqId, String path, String name, long size,
    String parentPath, long modified, long itemId, String itemType,
    String itemSize) {
        if (a != null && !target.d) {
            nca detector = new nca();
            detector.b(target.Q());
            
            // Paths matched by the nca built from target.Q() are skipped.
            if (detector.c(path)) {
                return;
            }
            
            boolean folder = itemType.equals("folder");
            // Only one trailing slash is removed, and only for folders.
            if (folder && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            
            // strip the configured prefix from the path
            if (detector.d() > 0 && path.startsWith(detector.a())) {
                // Removes d() characters, so /root/docs becomes /docs when a() is /root and d() is
                // 5.
                path = path.substring(detector.d());
            }
            
            a.a(path, folder, size, target.i(modified), "");
        }
    }
    
    @Override
    public void a(int itemCount, String fileType, long current,
    long total, String path) {
    }
    
}
