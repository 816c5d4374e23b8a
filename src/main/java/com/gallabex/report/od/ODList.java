package com.gallabex.report.od;

import java.util.ArrayList;

/**
 * List for records, a {@link java.util.List} of {@link ODRecord records}.
 */
public class ODList extends ArrayList<ODRecord> {

    private static final long serialVersionUID = 1L;

    public ODList() {
        super();
    }

    /**
     * @param initialCapacity
     */
    public ODList(final int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * ArrayList.clone is shallow, so the ODRecord elements are shared by both lists.
     */
    @Override
    public ODList clone() {
        return (ODList) super.clone();
    }

}
