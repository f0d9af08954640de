/*
 * Describes an edit-secret command carrying the key, its current password and the new password as
 * pairs after the command name.
 */
package org.lorrivo.openpgp.ant.store;

import org.lorrivo.openpgp.ant.Subtask;

public class EditSecretTask extends Subtask {
    public EditSecretTask() {
        super("edit-secret");
    }

    public void setKeyid(String keyID) {
        addArg("keyid", keyID);
    }

    public void setKeypass(String passwd) {
        addArg("-keypass", passwd);
    }

    public void setNewkeypass(String passwd) {
        addArg("-newkeypass", passwd);
    }
}
