/*
 * Describes a delete-certification command: the key, its password and the certified user id each
 * append a pair after the command name.
 */
package org.lorrivo.openpgp.ant.store;

import org.lorrivo.openpgp.ant.Subtask;

public class DeleteCertificationTask extends Subtask {
    public DeleteCertificationTask() {
        super("delete-certification");
    }

    public void setKeyid(String keyID) {
        addArg("keyid", keyID);
    }

    public void setKeypass(String passwd) {
        addArg("-keypass", passwd);
    }

    public void setCertuserid(String id) {
        addArg("-certuserid", id);
    }
}
