/*
 * Tab model whose name and index are fixed at construction. Only current changes, through
 * setCurrent, and nothing here keeps just one tab of a list selected.
 */
package cn.renvotra.app.call.data.entity;

/**
 * A group tab of the home screen: its name, its position (0 is all groups) and whether it is the
 * selected one.
 */
public class GroupDto {
    private String name;
    private int index;
    private boolean current;

    public GroupDto(String name, int index, boolean current) {
        this.name = name;
        this.index = index;
        this.current = current;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }
}
