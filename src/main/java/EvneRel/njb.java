package EvneRel;

import java.util.Properties;

/**
 * The writing options that a dialect hands to its SQL writer: "parametermarker" is the text
 * written for each '?' parameter.
 */
class njb extends Properties {
}
