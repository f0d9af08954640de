/*
 * Describes an import command naming the key file and its password as pairs after the command
 * name.
 */
package org.lorrivo.openpgp.ant.store;

import org.lorrivo.openpgp.ant.Subtask;

public class ImportTask extends Subtask {
    public ImportTask() {
        super("import");
    }

    public void setKeyfile(String file) {
        addArg("-keyfile", file);
    }

    public void setKeypass(String passwd) {
        addArg("-keypass", passwd);
    }
}
