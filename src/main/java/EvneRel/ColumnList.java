package EvneRel;

import java.util.ArrayList;

/**
 * The column names of a query.
 */
public class ColumnList extends ArrayList<String> {
}
