package EvneRel;

/**
 * A plug-in handed to an operation.
 */
class ede {
}
