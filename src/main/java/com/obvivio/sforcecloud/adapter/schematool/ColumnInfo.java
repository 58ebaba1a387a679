/*
 * Holds a column's name and size, which have setters, and two width values that callers assign
 * directly through the public fields and read back through getters.
 */
package com.obvivio.sforcecloud.adapter.schematool;

public class ColumnInfo {
    static String revision = "$Revision: #2 $";
    private String name;
    protected int size;
    public int maxWidth;
    public int displayWidth;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public int getSize() {
        return this.size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getMaxWidth() {
        return this.maxWidth;
    }

    public int getDisplayWidth() {
        return this.displayWidth;
    }
}
