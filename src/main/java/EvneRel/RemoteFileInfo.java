/*
 * Filled by RemoteFileClient from WebHDFS FileStatus fields.
 */
package EvneRel;

/**
 * One remote file or folder: its name, size, folder flag and modification time (ms since 1970).
 */
class RemoteFileInfo {
    String name;
    long size;
    boolean folder;
    long modified;
}
