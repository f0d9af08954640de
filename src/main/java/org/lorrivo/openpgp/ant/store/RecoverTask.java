/*
 * Describes a recover command, which adds no options beyond the inherited debug flag.
 */
package org.lorrivo.openpgp.ant.store;

import org.lorrivo.openpgp.ant.Subtask;

public class RecoverTask extends Subtask {
    public RecoverTask() {
        super("recover");
    }
}
