/*
 * Drives the Ant tasks as a build does: a Project is configured from a build file and one target
 * is executed, with the example's properties set as user properties and standard output captured
 * as a string. The example target runs once for the class, and its outputs in the shared work
 * folder are checked afterward. The failure test reuses that folder's key store and encrypted
 * message. Each failing target must end in a BuildException whose message names the tool that
 * failed.
 */
package org.lorrivo.openpgp.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tasks inside Ant, through the example build file and a build file that fails.
 */
public class AntTasksTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File   work;
    private static String exampleOutput;

    @BeforeClass
    public static void runExample()
        throws Exception
    {
        work = folder.newFolder("work");
        // Kept here so the first test can check the listing and verification lines without running
        // the example again.
        exampleOutput = execute(new File("example/build.xml"), "example");
    }

    @Test
    public void exampleRunsEverySubtask()
        throws Exception
    {
        // Splitting with limit -1 gives one piece more than the occurrences of "\nsec ", so three
        // pieces mean two of them.
        String message = read("message.txt");

        // three keys listed, two signatures verified
        assertEquals(3, exampleOutput.split("\nsec ", -1).length);
        assertTrue(read("public.asc").startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"));
        assertEquals(message, read("message.decrypted.txt"));
        // Both verification lines must come last in the output.
        assertTrue(exampleOutput.endsWith("signature verified.\nsignature verified.\n"));
        assertEquals(message, read("message.verified.txt"));
        assertTrue(read("message.txt.asc").startsWith("-----BEGIN PGP SIGNED MESSAGE-----"));
        assertEquals(message, read("message.clear.txt"));
    }

    @Test
    public void wrongStoreOrKeyPasswordFailsTheBuild()
        throws Exception
    {
        File buildFile = new File(work, "failing.xml");
        // Every target reads the store built by the example; only the sign target passes the right
        // store password, so its failure comes from the wrong key password alone.
        Files.write(buildFile.toPath(), (
            "<project name='failing'>\n"
            + "  <taskdef name='bcpg-process' classname='org.lorrivo.openpgp.ant.BCPGProcessTask'/>\n"
            + "  <typedef name='clear-sign' classname='org.lorrivo.openpgp.ant.process.ClearSignTask'/>\n"
            + "  <taskdef name='bcpg-keystore' classname='org.lorrivo.openpgp.ant.BCPGKeyStoreTask'/>\n"
            + "  <target name='list'>\n"
            + "    <bcpg-keystore store='${store}' storepass='wrong'><list/></bcpg-keystore>\n"
            + "  </target>\n"
            + "  <target name='decrypt'>\n"
            + "    <bcpg-process store='${store}' storepass='wrong'><decrypt input='${work}/message.txt.pgp'/></bcpg-process>\n"
            + "  </target>\n"
            + "  <target name='sign'>\n"
            + "    <bcpg-process store='${store}' storepass='${storepass}'>\n"
            + "      <clear-sign userid='${userid}' keypass='wrong' input='${work}/message.txt' output='${work}/wrong.asc'/>\n"
            + "    </bcpg-process>\n"
            + "  </target>\n"
            + "</project>\n").getBytes(StandardCharsets.UTF_8));
        // Each pair is a target and the BuildException message it must fail with; the keystore
        // task's failure reads "bcpg-keytool failed".
        String[][] targets = {
            { "list", "bcpg-keytool failed" }, { "decrypt", "bcpg-process failed" }, { "sign", "bcpg-process failed" } };
        for (int i = 0; i != targets.length; i++)
        {
            try
            {
                // execute() builds a new Project on each call, so one target's failure leaves
                // nothing behind for the next.
                execute(buildFile, targets[i][0]);
                fail("build with a wrong password succeeded");
            }
            catch (BuildException e)
            {
                assertEquals(targets[i][1], e.getMessage());
            }
        }
    }

    // runs the target with the example's properties, its files put in the work folder
    private static String execute(File buildFile, String target)
        throws Exception
    {
        PrintStream           sysOut = System.out;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // Autoflush, so every println reaches the buffer before it is read.
        System.setOut(new PrintStream(bOut, true));
        try
        {
            Project project = new Project();
            project.setUserProperty("work", work.getPath());
            // User properties cannot be overridden by property tasks in the build file, so the
            // example runs with these values.
            project.setUserProperty("store", new File(work, "keystore.pgp").getPath());
            project.setUserProperty("storepass", "store secret");
            project.setUserProperty("userid", "Example User <user@example.org>");
            // init() must come before configureProject so the built-in tasks and types are defined
            // when the file is parsed.
            project.init();
            ProjectHelper.configureProject(project, buildFile);
            project.executeTarget(target);
        }
        finally
        {
            // Restored even when the target throws, so a failing build does not leave later output
            // going into a dropped buffer.
            System.setOut(sysOut);
        }
        return new String(bOut.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String read(String name)
        throws Exception
    {
        return new String(Files.readAllBytes(new File(work, name).toPath()), StandardCharsets.UTF_8);
    }
}
