/*
 * Runs HdfsFileStore against a one-datanode MiniDFSCluster, started once for the class under a
 * temporary directory, and checks each operation through Hadoop's own FileSystem client. The store
 * reaches the cluster over the namenode's HTTP address as the current user, so both views must
 * agree on paths, contents and times. The single test runs its steps in order, each relying on the
 * files the earlier steps made.
 */
package EvneRel;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HdfsFileStoreTest {
    @TempDir
    static Path base;
    static MiniDFSCluster cluster;
    static FileSystem fs;
    static HdfsFileStore store;

    @BeforeAll
    static void start() throws Exception {
        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, base.toString());
        // Port 0 lets each server take a free port, so runs don't collide; the real HTTP port is
        // read back after startup.
        for (String key : new String[] {"dfs.namenode.http-address", "dfs.datanode.address",
                "dfs.datanode.http.address", "dfs.datanode.ipc.address"}) {
            conf.set(key, "127.0.0.1:0");
        }
        // The datanode reports itself on loopback, so HTTP requests that the namenode passes on to
        // it resolve locally.
        conf.set("dfs.datanode.hostname", "127.0.0.1");
        cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        // waitActive blocks until the datanode has registered, so the writes below have somewhere
        // to go.
        cluster.waitActive();
        fs = cluster.getFileSystem();
        int port = cluster.getNameNode().getHttpAddress().getPort();
        store = new HdfsFileStore("http://127.0.0.1:" + port, System.getProperty("user.name"), new FileClientOwner());
    }

    @AfterAll
    static void stop() {
        if (cluster != null) {
            cluster.shutdown();
        }
    }

    private static String read(String path) throws Exception {
        try (FSDataInputStream in = fs.open(new org.apache.hadoop.fs.Path(path))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void operationsOnRealHdfs() throws Exception {
        store.makeDirectory("/data");
        store.makeDirectory("/data/sub");
        try (FSDataOutputStream out = fs.create(new org.apache.hadoop.fs.Path("/data/a.txt"))) {
            out.write("old".getBytes(StandardCharsets.UTF_8));
        }

        store.listFiles("/data");
        // The listing holds the sub folder and a.txt.
        assertEquals(2, store.getFiles().size());
        RemoteFileInfo sub = store.getFiles().stream().filter(f -> f.name.equals("sub")).findFirst().get();
        assertTrue(sub.folder);
        assertEquals(fs.getFileStatus(new org.apache.hadoop.fs.Path("/data/sub")).getModificationTime(), sub.modified);
        // formatTimestamp always prints three fraction digits, even when they are zero.
        assertTrue(store.formatTimestamp(sub.modified).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        assertEquals("2001-09-09T01:46:40.123Z", store.formatTimestamp(1_000_000_000_123L));

        assertTrue(store.tryReadFile("/data/a.txt"));
        // tryReadFile reports a missing file with false rather than an exception.
        assertFalse(store.tryReadFile("/data/none.txt"));

        // Lines are buffered until writeFile, which replaces the file's content with the lines,
        // each ending in a newline.
        store.writeLine("first");
        store.writeLine("second");
        store.writeFile("/data/a.txt");
        assertEquals("first\nsecond\n", read("/data/a.txt"));
        assertEquals("a.txt", store.getFiles().get(0).name);
        // After writeFile, the file list holds only the written file.
        assertEquals(1, store.getFiles().size());
        // Writing to a path that doesn't exist throws.
        assertThrows(StreamException.class, () -> store.writeFile("/data/missing.txt"));

        // The new name carries no folder, and the file stays in its folder.
        store.renameFile("/data/a.txt", "b.txt");
        assertTrue(fs.exists(new org.apache.hadoop.fs.Path("/data/b.txt")));
        assertFalse(fs.exists(new org.apache.hadoop.fs.Path("/data/a.txt")));

        store.deleteFile("/data/b.txt");
        assertFalse(fs.exists(new org.apache.hadoop.fs.Path("/data/b.txt")));
        store.removeDirectory("/data/sub");
        assertFalse(fs.exists(new org.apache.hadoop.fs.Path("/data/sub")));

        // copyFile fails with code 601.
        assertEquals(601, assertThrows(StreamException.class, () -> store.copyFile("/data/x", "y")).getCode());
    }
}
