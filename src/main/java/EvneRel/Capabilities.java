package EvneRel;

/**
 * Combines mqd and vpd, adding read-only and enabled flags.
 */
public interface Capabilities extends mqd, vpd {
    /**
     * Checks that the capabilities class is read only.
     *
     * @return true if read only, false else
     */
    boolean isReadOnly();

    /**
     * Checks that the capabilities class is enabled.
     *
     * @return true if enabled, false else
     */
    boolean isEnabled();
}
