/*
 * Describes an export-public command: the key or user selection, the output file and armoring each
 * append a pair after the command name.
 */
package org.lorrivo.openpgp.ant.store;

import org.lorrivo.openpgp.ant.Subtask;

public class ExportPublicTask extends Subtask {
    public ExportPublicTask() {
        super("export-public");
    }

    public void setKeyid(String keyID) {
        addArg("keyid", keyID);
    }

    public void setUserid(String userID) {
        addArg("userid", userID);
    }

    public void setOutput(String outputFile) {
        addArg("-output", outputFile);
    }

    /**
     * Passed as the text true or false.
     */
    public void setArmored(boolean isArmored) {
        addArg("-armored", Boolean.toString(isArmored));
    }
}
