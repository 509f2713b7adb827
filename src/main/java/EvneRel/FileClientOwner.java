package EvneRel;

/**
 * The component that owns a remote file client.
 */
class FileClientOwner {
}
