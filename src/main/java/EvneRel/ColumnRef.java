/*
 * A select item that names a column; getName returns the name unchanged.
 */
package EvneRel;

public class ColumnRef extends SelectItem {
    private final String name;

    public ColumnRef(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
