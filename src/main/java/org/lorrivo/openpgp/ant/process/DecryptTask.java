/*
 * Describes a decrypt command whose key password, input and output become flag/value pairs
 * following the command name, in the order Ant sets them.
 */
package org.lorrivo.openpgp.ant.process;

import org.lorrivo.openpgp.ant.Subtask;

public class DecryptTask extends Subtask {
    public DecryptTask() {
        super("decrypt");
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
}
