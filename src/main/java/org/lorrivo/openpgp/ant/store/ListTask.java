/*
 * Describes a list command whose show settings string is passed on unchanged.
 */
package org.lorrivo.openpgp.ant.store;

import org.lorrivo.openpgp.ant.Subtask;

public class ListTask extends Subtask {
    public ListTask() {
        super("list");
    }

    public void setShow(String settings) {
        addArg("-show", settings);
    }
}
