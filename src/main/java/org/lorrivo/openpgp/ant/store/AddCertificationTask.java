/*
 * Describes an add-certification command: the key, its password and the certifying user id each
 * append a pair after the command name.
 */
package org.lorrivo.openpgp.ant.store;

import org.lorrivo.openpgp.ant.Subtask;

public class AddCertificationTask extends Subtask {
    public AddCertificationTask() {
        super("add-certification");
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
