/*
 * Tests the image coordinate exporter from the outside and in parts. The main tests lay out a
 * small game project in a temporary folder, run the real main in its own java process and compare
 * the written imagecoords.dat byte for byte, or read the error report it leaves. The other tests
 * call the static helpers directly: property line lookup, file search and the folder tree printer.
 */
package lorvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LorviBexTest {
    /**
     * JUnit makes a fresh temporary folder for each test and deletes it afterwards, so layouts
     * from different tests never mix.
     */
    @Rule
    public TemporaryFolder vTmp = new TemporaryFolder();

    static File write(File _vDir, String _zPath, String... _zLines) throws IOException
    {
        File vFile = new File(_vDir, _zPath);
        vFile.getParentFile().mkdirs();
        // Files.write puts the system line separator after every line, the last one included.
        Files.write(vFile.toPath(), Arrays.asList(_zLines), StandardCharsets.UTF_8);
        return vFile;
    }

    /**
     * Runs main as a user does: a java process whose working folder is _vDir.
     */
    static void runMain(File _vDir, String _zArg) throws Exception
    {
        // A child process is used because the working folder of a running JVM cannot be changed,
        // and main is run from the game folder.
        String zJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The exit code is not checked, so each test judges the run only by the files it leaves
        // behind. The console output goes to run.log.
        new ProcessBuilder(zJava, "-cp", System.getProperty("java.class.path"), "lorvibex.LorviBex", _zArg)
            .directory(_vDir)
            .redirectErrorStream(true)
            .redirectOutput(new File(_vDir, "run.log"))
            .start()
            .waitFor();
    }

    static void png(File _vDir, String _zPath, int _iWidth, int _iHeight) throws IOException
    {
        File vFile = new File(_vDir, _zPath);
        vFile.getParentFile().mkdirs();
        // Only the size matters, so the image is left blank.
        ImageIO.write(new BufferedImage(_iWidth, _iHeight, BufferedImage.TYPE_INT_RGB), "png", vFile);
    }

    /**
     * Lays out a game of family "mobile" whose properties and GfxManager.java stand at the given
     * paths, and gives its imagecoords.dat file.
     */
    File layGame(String _zPrivate, String _zProject, String _zGfxManager, String... _zClasspath) throws IOException
    {
        File vDir = vTmp.getRoot();
        write(vDir, _zPrivate, "config.active=mobile");
        // The caller's classpath lines come before the file.reference entries, and their order is
        // kept.
        List<String> zProject = new ArrayList<String>(Arrays.asList(_zClasspath));
        zProject.addAll(Arrays.asList("file.reference.gfx=/res/gfx", "file.reference.t16=/res/tile_sets/16x16",
                                      "file.reference.t32=/res/tile_sets/32x32", "file.reference.other=/res/other"));
        write(vDir, _zProject, zProject.toArray(new String[0]));
        write(vDir, _zGfxManager,
              "package game;",
              "public class GfxManager {",
              "    static final String[] GFX_FILENAME = {",
              "        \"title\",",
              "        \"logo.png\",",
              "        \"tiles\" + Define.GFX_SET_INDEX[ZOOM_FAR],",
              "        \"tiles\" + Define.GFX_SET_INDEX[ZOOM_NEAR],",
              "        \"missing\",",
              "        \"hero\",",
              "    };",
              "}");
        // title and logo live in the gfx folder and the tiles in the tile set folders. hero is a
        // real image only in the other folder; the copy written in gfx is text.
        png(vDir, "res/gfx/title.png", 32, 16);
        png(vDir, "res/gfx/logo.png", 10, 10);
        png(vDir, "res/tile_sets/16x16/tiles32.png", 4, 4);
        png(vDir, "res/tile_sets/32x32/tiles64.png", 8, 8);
        png(vDir, "res/other/hero.png", 3, 7);
        write(vDir, "res/gfx/hero.png", "no image");
        File vOut = new File(vDir, "build/mobile/preprocessed/imagecoords.dat");
        // Only the folder is made. The returned file must not exist until main writes it.
        vOut.getParentFile().mkdirs();
        return vOut;
    }

    static String hex(File _vFile) throws IOException
    {
        StringBuilder zHex = new StringBuilder();
        for (byte b : Files.readAllBytes(_vFile.toPath()))
        {
            // %x prints a negative byte as unsigned, so -1 gives "ff" and every byte takes exactly
            // two digits.
            zHex.append(String.format("%02x", b));
        }
        return zHex.toString();
    }

    // Count 6; 32x16, 10x10, tiles32 4x4, tiles64 8x8, missing, hero 3x7 (the gfx one is no image).
    static final String EXPECTED = "0006" + "00000200" + "00000064" + "00000010" + "00000040" + "00000000" + "00000015";

    /**
     * The four ${...} references match the file.reference keys that layGame writes, in search
     * order gfx, t16, t32, other.
     */
    static final String CLASSPATH = "libs.classpath=${file.reference.gfx}:${file.reference.t16}:${file.reference.t32}:${file.reference.other}";

    @Test
    public void mainExportsNetBeansLayoutFromFamilyClasspath() throws Exception
    {
        // The shared libs.classpath line comes first and names only one folder: the family's wins.
        File vOut = layGame("nbproject/private/private.properties", "nbproject/project.properties",
                            "src/game/GfxManager.java", "libs.classpath=${file.reference.gfx}", "configs.mobile." + CLASSPATH);

        // The "true" argument goes with the nbproject layout and "false" with the flat one.
        runMain(vTmp.getRoot(), "true");

        // hero can only reach 21 from res/other, which is named only in the family line. So a
        // match shows that the family classpath was used.
        assertEquals(EXPECTED, hex(vOut));
    }

    @Test
    public void mainExportsFlatLayoutFromSharedClasspath() throws Exception
    {
        // The flat layout puts both properties files and GfxManager.java straight in the working
        // folder, and only the shared classpath line is given.
        File vOut = layGame("private.properties", "project.properties", "GfxManager.java", CLASSPATH);

        runMain(vTmp.getRoot(), "false");

        assertEquals(EXPECTED, hex(vOut));
    }

    @Test
    public void mainWithoutConfigActiveReportsErrorAndWritesNothing() throws Exception
    {
        File vDir = vTmp.getRoot();
        // The file has a line, but no line starting with config.active=.
        write(vDir, "private.properties", "config.other=mobile");
        // The output folder is made so that a missing imagecoords.dat can only mean that nothing
        // was written.
        new File(vDir, "build/mobile/preprocessed").mkdirs();

        runMain(vDir, "false");

        String zReport = new String(Files.readAllBytes(new File(vDir, "informe_error.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(zReport, zReport.startsWith("Could not find config.active token"));
        assertTrue(zReport, zReport.contains("Exception en la carga del private.properties"));
        assertFalse(new File(vDir, "build/mobile/preprocessed/imagecoords.dat").exists());
    }

    @Test
    public void mainWithoutGfxFilenameStopsAndWritesNothing() throws Exception
    {
        File vOut = layGame("private.properties", "project.properties", "GfxManager.java", CLASSPATH);
        // This overwrites the GfxManager.java that layGame laid down, so every other input stays
        // valid.
        write(vTmp.getRoot(), "GfxManager.java", "public class GfxManager {", "    static final String[] NAMES = {", "    };", "}");

        runMain(vTmp.getRoot(), "false");

        String zReport = new String(Files.readAllBytes(new File(vTmp.getRoot(), "informe_error.txt").toPath()), StandardCharsets.UTF_8);
        // The report quotes the searched line exactly, with its four leading spaces.
        assertTrue(zReport, zReport.startsWith("Could not find \"    static final String[] GFX_FILENAME = {\""));
        assertFalse(vOut.exists());
    }

    @Test
    public void actionReadDataFileGivesFirstLineStartingWithText() throws IOException
    {
        File vFile = write(vTmp.getRoot(), "a.properties", "x.config.active=no", "config.active=one", "config.active=two");

        // "x.config.active=no" is skipped because the match is by prefix. Of the two config.active
        // lines, the first one is returned.
        assertEquals("config.active=one", LorviBex.actionReadDataFile(vFile, "config.active="));
        assertNull(LorviBex.actionReadDataFile(vFile, "libs.classpath"));
    }

    @Test
    public void getFileInSubFoldersPrefersFolderOverSubfolder() throws IOException
    {
        File vDir = vTmp.getRoot();
        write(vDir, "a/GfxManager.java", "sub");
        File vTop = write(vDir, "GfxManager.java", "top");

        // The subfolder copy is written first, so this does not rely on creation order.
        assertEquals(vTop, LorviBex.getFileInSubFolders(vDir, "GfxManager.java"));
    }

    @Test
    public void processPrintsTreeOneSpaceDeeperEachLevel() throws IOException
    {
        File vRoot = vTmp.newFolder("root");
        write(vRoot, "sub/leaf.txt", "x");

        ByteArrayOutputStream vOut = new ByteArrayOutputStream();
        PrintStream vStdOut = System.out;
        // System.out is swapped out so the printed tree can be captured. The finally block puts it
        // back even when Process throws.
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
        // Each level adds one leading space: root at depth 0, sub at 1, leaf.txt at 2.
        assertEquals("[DIR] root" + zNl + " [DIR] sub" + zNl + "  [FILE] leaf.txt" + zNl, vOut.toString());
    }
}
