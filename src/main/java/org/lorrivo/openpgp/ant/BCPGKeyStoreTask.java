/*
 * Runs key-store commands from an Ant build by turning each nested subtask into a command line for
 * PGPKeyTool. Attributes on the outer element append flag/value pairs to one shared list, and
 * nested elements queue Subtask objects. execute adds the shared pairs to each subtask's arguments
 * and then runs the tool on them, in the order the subtasks were added.
 */
package org.lorrivo.openpgp.ant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.lorrivo.openpgp.ant.store.ImportTask;
import org.lorrivo.openpgp.ant.store.ListTask;
import org.lorrivo.openpgp.ant.store.RecoverTask;
import org.lorrivo.openpgp.tool.PGPKeyTool;

public class BCPGKeyStoreTask extends Task {
    /**
     * Shared flag/value pairs kept in setter call order; calling a setter twice adds its pair
     * twice.
     */
    private List baseArgs = new ArrayList();
    private List subTasks = new ArrayList();

    public BCPGKeyStoreTask() {
        super();
    }

    public void setStore(String storeName) {
        baseArgs.add("-store");
        baseArgs.add(storeName);
    }

    public void setStorePass(String storePass) {
        baseArgs.add("-storepass");
        baseArgs.add(storePass);
    }

    public void setProvider(String provider) {
        baseArgs.add("-provider");
        baseArgs.add(provider);
    }

    public void setDebug(boolean debug) {
        baseArgs.add("-debug");
        baseArgs.add(Boolean.toString(debug));
    }

    public void addConfigured(Subtask task) {
        subTasks.add(task);
    }

    public void addConfiguredImport(ImportTask task) {
        subTasks.add(task);
    }

    public void addConfiguredList(ListTask task) {
        subTasks.add(task);
    }

    public void addConfiguredRecover(RecoverTask task) {
        subTasks.add(task);
    }

    public void execute() throws BuildException {
        for (Iterator i = subTasks.iterator(); i.hasNext(); ) {
            Subtask task = (Subtask)i.next();
            
            // Append the base arguments to the sub-task argument list.
            List argList = task.getArgs();
            // getArgs returns the subtask's own list, so the shared pairs follow the command name
            // and its options: a list subtask with show=all under store=keys.bpg gives list -show
            // all -store keys.bpg.
            argList.addAll(baseArgs);
            
            // Reconstruct the command-line.
            String[] cmdline = (String[])argList.toArray(new String[argList.size()]);
            
            // Attempt to invoke the BCPG key tool.
            AntKeyTool tool = new AntKeyTool(cmdline);
            // An error reported through the overrides below throws BuildException out of this
            // loop, so later subtasks do not run.
            tool.execute();
        }
    }

    /**
     * Turns the tool's error reports into build failures: each overload prints the message to
     * standard error, records a status and throws BuildException with a fixed text.
     */
    private static class AntKeyTool extends PGPKeyTool {
        private int status;
        
        AntKeyTool(String[] arguments) {
            super(arguments);
        }
        
        public void error(String message) {
            System.err.println(message);
            setStatus(1);
            throw new BuildException("bcpg-keytool failed");
        }
        
        public void error(String message, Exception e) {
            System.err.println(message + ": " + e.getMessage());
            if (arguments != null && arguments.isDebugMode()) e.printStackTrace(System.err);
            setStatus(1);
            throw new BuildException("bcpg-keytool failed");
        }
        
        public void error(String message, int status) {
            System.err.println(message);
            setStatus(status);
            throw new BuildException("bcpg-keytool failed");
        }
        
        protected void setStatus(int status) {
            this.status = status;
        }
        
        int getStatus() {
            return status;
        }
    }
}
