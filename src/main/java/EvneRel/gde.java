package EvneRel;

import java.util.Properties;

/**
 * The configuration a context is made with ("timeout" in seconds for requests).
 */
class gde extends Properties {
}
