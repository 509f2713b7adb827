package EvneRel;

import java.util.ArrayList;

/**
 * An operation of the short-named runtime.
 */
interface jde {
    /** The operation's prefix. */
    String a();

    /** Takes the plug-ins of the run. */
    void a(ArrayList<ede> plugins) throws ade;

    /** Runs the operation on a request record. */
    void a(zce rec) throws ade;
}
