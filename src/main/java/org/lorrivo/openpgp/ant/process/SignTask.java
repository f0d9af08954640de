/*
 * Describes a sign command: key selection, key password, input, output, armoring and detached
 * options each append a pair after the command name, in the order Ant sets them.
 */
package org.lorrivo.openpgp.ant.process;

import org.lorrivo.openpgp.ant.Subtask;

public class SignTask extends Subtask {
    public SignTask() {
        super("sign");
    }
    
    public void setKeyid(String keyID) {
        addArg("keyid", keyID);
    }
    
    public void setUserid(String userID) {
        addArg("userid", userID);
    }
    
    public void setKeypass(String passwd) {
        addArg("-keypass", passwd);
    }
    
    public void setInput(String inputFile) {
        addArg("-input", inputFile);
    }
    
    public void setOutput(String outputFile) {
        addArg("-output", outputFile);
    }
    
    public void setArmored(boolean isArmored) {
        addArg("-armored", Boolean.toString(isArmored));
    }
    
    /**
     * Written as true or false, like the armored flag.
     */
    public void setDetached(boolean isDetached) {
        addArg("-detached", Boolean.toString(isDetached));
    }
}
