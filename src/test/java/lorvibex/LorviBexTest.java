package lorvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LorviBexTest {
    @Rule
    public TemporaryFolder vTmp = new TemporaryFolder();

    static File write(File _vDir, String _zPath, String... _zLines) throws IOException
    {
        File vFile = new File(_vDir, _zPath);
        vFile.getParentFile().mkdirs();
        Files.write(vFile.toPath(), Arrays.asList(_zLines), StandardCharsets.UTF_8);
        return vFile;
    }

    /**
     * Runs main as a user does: a java process whose working folder is _vDir.
     */
    static void runMain(File _vDir, String _zArg) throws Exception
    {
        String zJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        new ProcessBuilder(zJava, "-cp", System.getProperty("java.class.path"), "lorvibex.LorviBex", _zArg)
            .directory(_vDir)
            .redirectErrorStream(true)
            .redirectOutput(new File(_vDir, "run.log"))
            .start()
            .waitFor();
    }

    @Test
    public void mainWithoutConfigActiveReportsErrorAndWritesNothing() throws Exception
    {
        File vDir = vTmp.getRoot();
        write(vDir, "private.properties", "config.other=mobile");
        new File(vDir, "build/mobile/preprocessed").mkdirs();

        runMain(vDir, "false");

        String zReport = new String(Files.readAllBytes(new File(vDir, "informe_error.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(zReport, zReport.startsWith("Exception en la carga del private.properties"));
        assertFalse(new File(vDir, "build/mobile/preprocessed/imagecoords.dat").exists());
    }

    @Test
    public void actionReadDataFileGivesFirstLineStartingWithText() throws IOException
    {
        File vFile = write(vTmp.getRoot(), "a.properties", "x.config.active=no", "config.active=one", "config.active=two");

        assertEquals("config.active=one", LorviBex.actionReadDataFile(vFile, "config.active="));
        assertNull(LorviBex.actionReadDataFile(vFile, "libs.classpath"));
    }

    @Test
    public void getFileInSubFoldersPrefersFolderOverSubfolder() throws IOException
    {
        File vDir = vTmp.getRoot();
        write(vDir, "a/GfxManager.java", "sub");
        File vTop = write(vDir, "GfxManager.java", "top");

        assertEquals(vTop, LorviBex.getFileInSubFolders(vDir, "GfxManager.java"));
    }

    @Test
    public void processPrintsTreeOneSpaceDeeperEachLevel() throws IOException
    {
        File vRoot = vTmp.newFolder("root");
        write(vRoot, "sub/leaf.txt", "x");

        ByteArrayOutputStream vOut = new ByteArrayOutputStream();
        PrintStream vStdOut = System.out;
        System.setOut(new PrintStream(vOut, true));
        try
        {
            LorviBex.Process(vRoot);
        }
        finally
        {
            System.setOut(vStdOut);
        }

        String zNl = System.lineSeparator();
        assertEquals("[DIR] root" + zNl + " [DIR] sub" + zNl + "  [FILE] leaf.txt" + zNl, vOut.toString());
    }
}
