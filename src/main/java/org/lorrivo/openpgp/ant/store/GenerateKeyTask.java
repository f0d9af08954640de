/*
 * Describes a generate-key command: the user id, the master, encryption and signing key algorithms
 * with their sizes, the master flags, the encryption algorithm and the key password each append a
 * pair after the command name.
 */
package org.lorrivo.openpgp.ant.store;

import org.lorrivo.openpgp.ant.Subtask;

public class GenerateKeyTask extends Subtask {
    public GenerateKeyTask() {
        super("generate-key");
    }
    
    public void setUserid(String id) {
        addArg("userid", id);
    }
    
    public void setMaster(String algorithm) {
        addArg("-master", algorithm);
    }
    
    /**
     * Sizes and flags are kept as strings and passed through as given, with no parsing or range
     * check here.
     */
    public void setMastersize(String keySize) {
        addArg("-mastersize", keySize);
    }
    
    public void setMasterflags(String flags) {
        addArg("-masterflags", flags);
    }
    
    public void setEnckey(String algorithm) {
        addArg("-enckey", algorithm);
    }
    
    public void setEnckeysize(String keySize) {
        addArg("-enckeysize", keySize);
    }
    
    public void setSigkey(String algorithm) {
        addArg("-sigkey", algorithm);
    }
    
    public void setSigkeysize(String keySize) {
        addArg("-sigkeysize", keySize);
    }
    
    public void setEncryption(String algorithm) {
        addArg("-encryption", algorithm);
    }
    
    public void setKeypass(String password) {
        addArg("-keypass", password);
    }
}
