/*
 * Each test gets a store file in its own temporary folder, filled by copying a file made the first
 * time any test runs. run() appends the store options, swaps System.out and System.err for
 * buffers, and catches the Exit that setStatus throws. It leaves out, err and the first status
 * code for the test to check. masterID, sigID and encID are read from that first listing and hold
 * for every copy.
 */
package org.lorrivo.openpgp.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.lorrivo.openpgp.PGPKeyStore;

/**
 * Runs the two programs as their users do, through execute() with a command line, on a copy of a
 * store that holds Alice's RSA 1024 key ring (master, signing and encryption key), made once.
 */
public abstract class ToolTestBase
{
    protected static final String ALICE = "Alice <alice@example.org>";
    protected static final String KEYPASS = "alice pass";
    protected static final String STOREPASS = "store pass";

    /**
     * Static in this abstract class, so all subclasses in one JVM share one generated store and
     * one set of IDs.
     */
    private static File   aliceStore;
    protected static String masterID;
    protected static String sigID;
    protected static String encID;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File   store;
    /**
     * Output of the most recent run only; each run replaces both.
     */
    protected String out;
    protected String err;
    /**
     * -1 until the tool sets a status, then the first code it set.
     */
    private int      status;

    @Before
    public void copyAliceStore()
        throws Exception
    {
        store = new File(folder.getRoot(), "store.pgp");
        if (aliceStore == null)
        {
            // run() adds this test's -store, so the keys are generated straight into its store
            // file.
            keyTool("generate-key", "userid", ALICE, "-keypass", KEYPASS,
                "-master", "RSA", "-mastersize", "1024", "-sigkey", "RSA", "-enckey", "RSA");
            keyTool("list", "-show", "keyid:flags");
            String[] lines = out.split("\n");
            // Each line starts with a 16-character key ID, in ring order: master, signing,
            // encryption.
            masterID = lines[0].substring(0, 16);
            sigID = lines[1].substring(0, 16);
            encID = lines[2].substring(0, 16);
            // Made outside the per-test folder, which the rule deletes after each test.
            aliceStore = File.createTempFile("alice", ".pgp");
            aliceStore.deleteOnExit();
            // REPLACE_EXISTING because createTempFile has already made an empty file.
            Files.copy(store.toPath(), aliceStore.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        else
        {
            // The fresh folder holds no store yet, so a plain copy is enough.
            Files.copy(aliceStore.toPath(), store.toPath());
        }
    }

    protected int keyTool(String... args)
    {
        return run(true, args);
    }

    protected int processTool(String... args)
    {
        return run(false, args);
    }

    // the store options go last, so that a store named by the test comes first and wins
    private int run(boolean isKeyTool, String[] args)
    {
        List line = new ArrayList(Arrays.asList(args));
        line.addAll(Arrays.asList(new String[] { "-store", store.getPath(), "-storepass", STOREPASS }));
        String[] cmdLine = (String[])line.toArray(new String[line.size()]);

        PrintStream           sysOut = System.out;
        PrintStream           sysErr = System.err;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        ByteArrayOutputStream bErr = new ByteArrayOutputStream();
        // Reset so that a status from an earlier run cannot count for this one.
        status = -1;
        System.setOut(new PrintStream(bOut, true));
        System.setErr(new PrintStream(bErr, true));
        try
        {
            if (isKeyTool)
            {
                new KeyTool(cmdLine).execute();
            }
            else
            {
                new ProcessingTool(cmdLine).execute();
            }
        }
        catch (Exit e)
        {
            // the tool stopped, as System.exit would stop it
        }
        finally
        {
            System.setOut(sysOut);
            System.setErr(sysErr);
        }
        out = new String(bOut.toByteArray(), StandardCharsets.UTF_8);
        err = new String(bErr.toByteArray(), StandardCharsets.UTF_8);

        // A tool that never called setStatus counts as success: -1 becomes 0.
        return status == -1 ? 0 : status;
    }

    protected String path(String name)
    {
        return new File(folder.getRoot(), name).getPath();
    }

    protected String write(String name, String content)
        throws Exception
    {
        Files.write(new File(path(name)).toPath(), content.getBytes(StandardCharsets.UTF_8));
        return path(name);
    }

    protected String read(String name)
        throws Exception
    {
        return new String(Files.readAllBytes(new File(path(name)).toPath()), StandardCharsets.UTF_8);
    }

    protected PGPKeyStore loadStore(File file, String password)
        throws Exception
    {
        PGPKeyStore      keyStore = new PGPKeyStore("BC");
        FileInputStream  in = new FileInputStream(file);
        keyStore.load(in, password.toCharArray());
        in.close();
        return keyStore;
    }

    // the first status is the one System.exit would have ended the program with
    private void record(int code)
    {
        // Later calls, such as any made while the tool unwinds past the thrown Exit, keep the
        // first code.
        if (status == -1)
        {
            status = code;
        }
        throw new Exit();
    }

    // an Error, so that no catch (Exception) of the tools goes on past it, as none goes on past System.exit
    private static class Exit
        extends Error
    {
    }

    /**
     * Inner, not static, so setStatus records into the test instance that created it.
     */
    private class KeyTool
        extends PGPKeyTool
    {
        KeyTool(String[] args)
        {
            super(args);
        }

        protected void setStatus(int code)
        {
            record(code);
        }
    }

    private class ProcessingTool
        extends PGPProcessingTool
    {
        ProcessingTool(String[] args)
        {
            super(args);
        }

        protected void setStatus(int code)
        {
            record(code);
        }
    }
}
