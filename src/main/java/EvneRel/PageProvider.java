/*
 * Callback through which a fetched page reports the URL of a further page to read.
 */
package EvneRel;

/**
 * Takes the URL of a further page to fetch.
 */
public interface PageProvider {
    void addPage(String url);
}
