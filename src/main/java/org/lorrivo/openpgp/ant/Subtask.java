/*
 * Collects one tool command line, with the command name passed to the constructor first and then
 * flag/value pairs in setter call order.
 */
package org.lorrivo.openpgp.ant;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.Task;

public class Subtask extends Task {
    private List args = new ArrayList();

    protected Subtask(String name) {
        super();
        args.add(name);
    }
    
    protected void addArg(String name, String value) {
        args.add(name);
        args.add(value);
    }
    
    public void setDebug(boolean debug) {
        addArg("-debug", Boolean.toString(debug));
    }
    
    /**
     * The live list is returned so the owning task can append to it.
     */
    List getArgs() {
        return args;
    }
}
