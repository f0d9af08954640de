/*
 * Runs OpenPGP processing commands such as decrypt, encrypt, sign and verify from an Ant build
 * through PGPProcessingTool. Outer attributes build one list of flag/value pairs shared by all
 * nested subtasks. execute appends that list to each subtask's own arguments, converts the result
 * to an array and runs a fresh tool instance for each subtask, in the order the subtasks were
 * added.
 */
package org.lorrivo.openpgp.ant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.lorrivo.openpgp.ant.process.DecryptTask;
import org.lorrivo.openpgp.ant.process.EncryptTask;
import org.lorrivo.openpgp.ant.process.SignTask;
import org.lorrivo.openpgp.ant.process.VerifyTask;
import org.lorrivo.openpgp.tool.PGPProcessingTool;

public class BCPGProcessTask extends Task {
    private List baseArgs = new ArrayList();
    private List subTasks = new ArrayList();

    public BCPGProcessTask() {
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

    /**
     * Ant's typed form of nested element: any Subtask instance is accepted by its class instead of
     * by element name.
     */
    public void addConfigured(Subtask task) {
        subTasks.add(task);
    }

    public void addConfiguredDecrypt(DecryptTask task) {
        subTasks.add(task);
    }

    public void addConfiguredEncrypt(EncryptTask task) {
        subTasks.add(task);
    }

    public void addConfiguredSign(SignTask task) {
        subTasks.add(task);
    }

    public void addConfiguredVerify(VerifyTask task) {
        subTasks.add(task);
    }

    public void execute() throws BuildException {
        for (Iterator i = subTasks.iterator(); i.hasNext(); ) {
            Subtask task = (Subtask)i.next();
            
            // Append the base arguments to the sub-task argument list.
            List argList = task.getArgs();
            // The shared pairs are added to the subtask's own list, after its command name and
            // options; with store=ring.bpg, a decrypt subtask with input=a.gpg becomes decrypt
            // -input a.gpg -store ring.bpg.
            argList.addAll(baseArgs);
            
            // Reconstruct the command-line.
            String[] cmdline = (String[])argList.toArray(new String[argList.size()]);
            
            // Attempt to invoke the BCPG processing tool.
            AntProcessingTool tool = new AntProcessingTool(cmdline);
            tool.execute();
        }
    }

    /**
     * Keeps tool failures inside Ant: each error overload prints to standard error, sets the
     * status and throws BuildException, which stops the loop in execute.
     */
    private static class AntProcessingTool extends PGPProcessingTool {
        private int status;
        
        AntProcessingTool(String[] arguments) {
            super(arguments);
        }
        
        public void error(String message) {
            System.err.println(message);
            setStatus(1);
            throw new BuildException("bcpg-process failed");
        }
        
        public void error(String message, Exception e) {
            System.err.println(message + ": " + e.getMessage());
            // The stack trace is only printed when arguments were parsed and debug mode is on.
            if (arguments != null && arguments.isDebugMode()) e.printStackTrace(System.err);
            setStatus(1);
            throw new BuildException("bcpg-process failed");
        }
        
        public void error(String message, int status) {
            System.err.println(message);
            setStatus(status);
            throw new BuildException("bcpg-process failed");
        }
        
        protected void setStatus(int status) {
            this.status = status;
        }
        
        int getStatus() {
            return status;
        }
    }
}
