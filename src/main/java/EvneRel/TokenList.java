/*
 * Holds the page tokens given at construction and hands them out once; getTokens is synchronized
 * so its copy and clear happen as one step.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Page tokens waiting to be fetched; getTokens takes them all.
 */
class TokenList {
    private final List<String> tokens = new ArrayList<>();

    TokenList(String... tokens) {
        this.tokens.addAll(Arrays.asList(tokens));
    }

    synchronized String[] getTokens() {
        String[] all = tokens.toArray(new String[0]);
        tokens.clear();
        return all;
    }
}
