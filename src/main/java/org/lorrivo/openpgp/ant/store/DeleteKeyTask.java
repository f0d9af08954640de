/*
 * Describes a delete-key command naming the key and its password as pairs after the command name.
 */
package org.lorrivo.openpgp.ant.store;

import org.lorrivo.openpgp.ant.Subtask;

public class DeleteKeyTask extends Subtask {
    public DeleteKeyTask() {
        super("delete-key");
    }

    public void setKeyid(String keyID) {
        addArg("keyid", keyID);
    }

    public void setKeypass(String passwd) {
        addArg("-keypass", passwd);
    }
}
