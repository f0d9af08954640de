/*
 * Describes a verify command taking a signature input, a data input and an output, each added as a
 * flag/value pair after the command name.
 */
package org.lorrivo.openpgp.ant.process;

import org.lorrivo.openpgp.ant.Subtask;

public class VerifyTask extends Subtask {
    public VerifyTask() {
        super("verify");
    }
    
    public void setSiginput(String inputFile) {
        addArg("-siginput", inputFile);
    }
    
    public void setInput(String inputFile) {
        addArg("-input", inputFile);
    }
    
    public void setOutput(String outputFile) {
        addArg("-output", outputFile);
    }
}
