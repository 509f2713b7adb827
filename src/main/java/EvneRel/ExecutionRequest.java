package EvneRel;

/**
 * One request to run a statement; it carries nothing that the executor reads.
 */
public class ExecutionRequest {
}
