package EvneRel;

import java.util.Vector;

public abstract class ConnectorBase {
    
    public static String instanceId = null;
    
    public static boolean instanceIdChecked = false;
    
    public static boolean debugEnabled = false;
    
    /**
     * A new String object, so the lock is never shared with an interned literal.
     */
    public static final Object LOCK = new String("\0");
    
    public zce context = null;
    
    // Holds the factory instance; volatile so that no thread sees it before it is built
    private static volatile yuc factory = null;
    
    private Vector pending = null;
    
    private boolean connected = false;
    
    private gde config = null;
    
    private int poolSize = 8;
    
    /**
     * The factory is created once and shared by every instance. Later rootPath and libPath values
     * are ignored, but config is kept per instance.
     */
    private void initFactory(String rootPath, String libPath, gde config)
    throws ade {
        if (factory == null) {
            synchronized (LOCK) {
                if (factory == null) {
                    factory = new yuc(rootPath, libPath);
                }
            }
        }
        this.config = config;
    }
    
    /**
     * Detect the instance ID if the agent is running on EC2, and set the ID to global variable.
     * @return the instance ID string of EC2, or empty string if not running on EC2.
     */
    public static String getInstanceId() {
        // The result is cached in xtc.a. After a failure or an empty answer it stays "" and is
        // never retried.
        if (xtc.a == null) {
            try {
                // get the instance ID by calling the metadata API.
                ivd requestor = new ivd(null, new Object());
                requestor.m(10);
                boolean useManagedApi = mse.c(
                requestor.x("UseManagedSecurityAPI"),
                false);
                
                if (!useManagedApi) {
                    requestor.l(1);
                }
                requestor.z(
                "http://169.254.169.254/latest/meta-data/instance-id");
                
                String instanceId = new String(requestor.o()).trim();
                // "" is stored when vrb.a rejects the response.
                if (!vrb.a(instanceId)) {
                    xtc.a = instanceId;
                    if (factory != null && factory.c() != null) {
                        factory.c().a(
                        "info", "Get EC2 instance ID: " + instanceId);
                    }
                }
                else {
                    xtc.a = "";
                }
            }
            catch (Exception e) {
                xtc.a = "";
                if (factory != null && factory.c() != null) {
                    factory.c().a("info", "This machine is not running on EC2: " + e.getMessage());
                }
            }
        }
        
        return xtc.a;
    }
    
    public ConnectorBase() throws ade {
        String rootPath = ".";
        // Without an application context, rootPath stays "." and libPath stays null. Otherwise
        // libPath is rootPath/WEB-INF/lib.
        String libPath = null;
        
        luc appContext = zfd.a();
        if (appContext != null) {
            rootPath = appContext.b("~");
            libPath = vrb.c(vrb.c(rootPath, "WEB-INF"), "lib");
        }
        initFactory(rootPath, libPath, null);
        
        // The config passed here is null, because this constructor supplies none.
        context = factory.a(new twc(null), null, null, config, poolSize);
    }
    
    public ConnectorBase(String rootPath, String secretPath, gde config, int poolSize)
    throws ade {
        this.poolSize = poolSize;
        
        // secretPath fills the libPath slot and only counts if this call creates the factory.
        initFactory(rootPath, secretPath, config);
        
        context = factory.a(new twc(null), null, null, config, this.poolSize);
    }
    
    /**
     * Creates a new context from the shared factory.
     */
    public zce createContext() {
        // Each call builds a new context with this instance's config and poolSize.
        return factory.a(new twc(null), null, null, config, poolSize);
    }
    
    /**
     * Gets the context created at construction.
     * 
     * @return the locally held context
     */
    public zce getContext() {
        return context;
    }
    
    public static String getFactoryName() {
        return (factory == null) ? "" : factory.b();
    }
    
    /**
     * Enumerates the array of connections and stores them into the given connection pool.
     *
     * @param pool  the pool to register with
     * @param connections  a array of connections
     */
    public static void registerConnections(xuc pool, wce[] connections) {
        for (int i = 0; i < connections.length; i++) {
            wce baseConn = connections[i];
            
            // Each connection is registered under its b() key in both pool collections.
            pool.d.g.add(baseConn.b());
            pool.c().put(baseConn.b(), new cuc(baseConn));
        }
    }
}
