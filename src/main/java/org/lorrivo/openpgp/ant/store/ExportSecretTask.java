/*
 * Describes an export-secret command: key or user selection, output file, current and new key
 * password, and armoring each append a pair after the command name, in the order Ant sets them.
 */
package org.lorrivo.openpgp.ant.store;

import org.lorrivo.openpgp.ant.Subtask;

public class ExportSecretTask extends Subtask {
    public ExportSecretTask() {
        super("export-secret");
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

    public void setKeypass(String passwd) {
        addArg("-keypass", passwd);
    }

    public void setNewkeypass(String passwd) {
        addArg("-newkeypass", passwd);
    }

    /**
     * Passed as the text true or false.
     */
    public void setArmored(boolean isArmored) {
        addArg("-armored", Boolean.toString(isArmored));
    }
}
