/*
 * Builds a table of pixel counts, one per image named in the GFX_FILENAME array, for the active
 * build configuration of a project. main reads the active configuration name from
 * private.properties and resolves that configuration's classpath references in project.properties
 * into graphics folder paths. It then parses GFX_FILENAME in GfxManager.java into expected image
 * file names. Each name is matched against .png files in those folders, and the first match's
 * width times height goes into ms_iImageData, which is written to
 * build/<family>/preprocessed/imagecoords.dat. The steps must run in that order because each fills
 * static state the next one reads, and failures go through throwError, which logs them and usually
 * rethrows.
 */
package lorvibex;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class LorviBex {
    /**
     * Lines of project.properties, kept so the reference lookup can scan them again after the
     * classpath line has been found.
     */
    static String[] ms_zText;
    /**
     * One pixel count per GFX_FILENAME entry, in the same index order; an entry whose image is not
     * found or cannot be decoded keeps 0.
     */
    static int      ms_iImageData[];
    /**
     * Extension used both to filter folder listings and to complete names from GfxManager that
     * contain no dot.
     */
    static String   ms_zFormat = ".png";
    /**
     * Value of config.active with the key and '=' removed; it selects the classpath line and the
     * output folder under build.
     */
    static String   ms_zFamily;
    static StringBuilder ms_zTxt;
    
    public static void main(String[] args) {     
      String   path = System.getProperty("user.dir");
      
      // At least one argument is required; "true" selects the layout with the property files under
      // nbproject and GfxManager.java searched under src, and any other value expects all three
      // files directly in the working directory.
      boolean  bIsJAR = args[0].equals("true");
      File     openFile;
      
      //###################################################
      //###   FIND PRIVATE.PROPERTIES FILE IN PROJECT   ###
      //###################################################
      
        try
        {
          openFile = new File((bIsJAR)?(path+"/nbproject/private/private.properties"):(path+"/private.properties"));
          
          if (openFile==null)
          {
            throw new Exception("Could not find private.properties. Your computer is gonna explode! Run!");
          }
          
          //####################################
          //###   GET FAMILY FROM SETTINGS   ###
          //####################################
          ms_zFamily = actionReadDataFile(openFile,"config.active=");

          if (ms_zFamily == null)
          {
            // This RuntimeException is caught by the catch below, so the failure is logged twice
            // and main returns instead of propagating it.
            throwError(new Exception("NullPointerException"),"Could not find config.active token in private.properties. Your computer is gonna explode! Run!",true);
          }
          
          // The search returns the whole line, e.g. config.active=release, so this keeps the text
          // after the first '=', giving release.
          ms_zFamily = ms_zFamily.substring(ms_zFamily.indexOf("=")+1);
        }
        catch (Exception ex)
        {
          throwError(ex,"Exception en la carga del private.properties",false);
          return;  
        }
        System.gc();

      //###################################################
      //###   GET GRFX FOLDERS FROM PROJECT PROPERTIES  ###
      //###################################################
      
        String[] zGfxFolders = null;
        String  zData = null;
        
        try
        {
            openFile = new File((bIsJAR)?(path+"/nbproject/project.properties"):(path+"/project.properties"));
            
            //BUSCO LA LINEA DEL CLASSPATH DE LA FAMILIA
            String zSearch = "configs."+ms_zFamily+".libs.classpath";
            ms_zText = actionReadDataFile(openFile);
            
            if (ms_zText==null)
            {
                throwError(new Exception("NullPointerException"),"Could not project.properties file. Your computer is gonna explode! Run!",true);
            }
            
            // First looks for the family-specific key, e.g. configs.release.libs.classpath when
            // the family is release; the first line with that prefix wins.
            for (int i=0;i<ms_zText.length;i++)
            {
                if (ms_zText[i].startsWith(zSearch))
                {
                    zData = ms_zText[i]; //has found it!
                    break;
                }
            }

            if (zData==null)
            {
                // Falls back to the project-wide key when the family has no classpath line of its
                // own.
                zSearch = "libs.classpath";
                for (int i=0;i<ms_zText.length;i++)
                {
                    if (ms_zText[i].startsWith(zSearch))
                    {
                        zData = ms_zText[i]; //has found it!
                        break;
                    }
                }        
                
                if (zData==null)
                {
                    throwError(new Exception("NullPointerException"),"Could not find family data. Your computer is gonna explode! Run!",true);
                }
            }

            // Counts '$' occurrences to size both arrays, since each one marks a ${name}
            // reference.
            int iNumFolders = 0;
            int iIndex = zData.indexOf("$");
            String zSubString = zData;
            while (iIndex!=-1)
            {
                iNumFolders++;
                zSubString = zSubString.substring(iIndex+1);
                iIndex     = zSubString.indexOf("$");
            }
            
            String[] zReferences = new String[iNumFolders];
                     zGfxFolders = new String[iNumFolders];
            
            int iNumReference = 0;
            iIndex     = zData.indexOf("$");
            zSubString = zData;
            while (iIndex!=-1)
            {
                zSubString = zSubString.substring(iIndex+1);
                // After cutting at '$', index 0 is '{', so the name runs from index 1 to the next
                // '}'; for libs.classpath=${gfx.a}:${gfx.b} this yields gfx.a and then gfx.b.
                zReferences[iNumReference++] = zSubString.substring(1,zSubString.indexOf("}"));
                iIndex     = zSubString.indexOf("$");
            }
            
            for (int i=0;i<iNumFolders;i++)
            {
                for (int j=0;j<ms_zText.length;j++)
                {
                    if (ms_zText[j].startsWith(zReferences[i]))
                    {
                        // The folder is the text after the first "=" of the first line that starts
                        // with the reference name. If no line matches, that entry stays null and
                        // the folder is skipped.
                        zGfxFolders[i] = ms_zText[j].substring(ms_zText[j].indexOf("=")+1);
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // A failure here, including the errors raised above, leaves main as a RuntimeException
            // because this call rethrows.
            throwError(ex,"Your program has petated in loading properties files",true);
        }
        
      //######################################################
      //###  	EXPORTER NEEDS TO KNOW FILENAME OF IMAGES   ###
      //######################################################

        String[] zGfxManagerTxts;
        String[] zGfxManagerPngs = null;
        
        String zPrev = "/";
        
        try
        {
            //FOR JAR NEED TO LOOK IN SRC FOLDER
            String zGfxManagerPath;
            
            // In jar mode the first GfxManager.java found under src is used, so when there are
            // several copies the search order decides which one.
            if (bIsJAR)
            {
              zGfxManagerPath = path+"/src/";
              File folder = getFileInSubFolders(new File(zGfxManagerPath), "GfxManager.java");

              if (folder==null)
              {
                throwError(new Exception("NullPointerException"),"Could not find GfxManager.java in folder. Your computer is gonna explode! Run!",true);
              }
              
              // folder holds the file itself, so this is the full path to GfxManager.java.
              zGfxManagerPath = folder.getPath();
            }
            else
            {
              // Outside jar mode the file must sit directly in the working directory.
              zGfxManagerPath = path + "/" + "GfxManager.java";
            }
            
            openFile  = new File(zGfxManagerPath);
            
            if (openFile==null)
            {
                throwError(new Exception("NullPointerException"),"Could not find GfxManager.java. Your computer is gonna explode! Run!",true);
            }
            zGfxManagerTxts = actionReadDataFile(openFile);
            
            //#########################################################
            //###  INITIALIZATION OF GfxManager - FILENAMES ARRAY   ###
            //#########################################################
            
            boolean bFound = false;

            int i;
            // Only the first 255 lines are searched; a declaration further down leaves bFound
            // false and raises the error below.
            for (i=0;i<zGfxManagerTxts.length && i<255;i++)
            {
                if (zGfxManagerTxts[i].contains("String[] GFX_FILENAME = {"))
                {
                    bFound = true;
                    break;
                }
            }
            if (!bFound)
            {
                throwError(new Exception("IllegalArgumentException"),"Could not find \"    static final String[] GFX_FILENAME = {\" string in your GfxManager. Please, check your code and ensure that respects the spelling and it is locates before line 255",true);
            }

            //COUNT FILENAMES
            int iGfxFileIndex = i;
            // Counting starts on the declaration line itself, so a name written on the same line
            // as the opening brace is counted too.
            int iNumLines = 0;
            
            // Counts each line that contains a quote, up to and including the first line with '}';
            // several names on one line count only once.
            for (;i<zGfxManagerTxts.length;i++)
            {
                if (zGfxManagerTxts[i].indexOf("\"")!=-1)
                {
                    iNumLines++;
                }
                if (zGfxManagerTxts[i].indexOf("}")!=-1)
                {
                    break;
                }
            }
            
            // Ends as the largest tile size among the folders, or 0 when no folder ends with a
            // known tile_sets size; e.g. folders for 16x16 and 32x32 give 32.
            int iSmaller = 0;
            for (int f=0;f<zGfxFolders.length;f++)
            {
                if (zGfxFolders[f]==null)
                {
                  continue;
                }
                if (zGfxFolders[f].endsWith("tile_sets/16x16"))
                {
                  if (iSmaller<16)
                  {
                    iSmaller = 16;
                  }
                }
                if (zGfxFolders[f].endsWith("tile_sets/32x32"))
                {
                  if (iSmaller<32)
                  {
                    iSmaller = 32;
                  }
                }
                
                if (zGfxFolders[f].endsWith("tile_sets/64x64"))
                {
                  if (iSmaller<64)
                  {
                    iSmaller = 64;
                  }
                }
                
                if (zGfxFolders[f].endsWith("tile_sets/128x128"))
                {
                  if (iSmaller<128)
                  {
                    iSmaller = 128;
                  }
                }
            }
            int iSetSmall = iSmaller;
            // The near zoom uses twice that size, e.g. 32 gives 64.
            int iSetLarge = iSmaller*2;
            
            zGfxManagerPngs = new String[iNumLines];
            int iSavedLines = 0;
            // Walks forward from the declaration until every slot is filled, taking only the first
            // quoted string on each line, so it matches the counting pass above.
            for (i=iGfxFileIndex;iSavedLines<zGfxManagerPngs.length;i++)
            {
                int iIndexOfChar = zGfxManagerTxts[i].indexOf("\"");
                
                if (iIndexOfChar!=-1)
                {
                    String zPath = zGfxManagerTxts[i].substring(iIndexOfChar+1);
                        zPath    = zPath.substring(0,zPath.indexOf("\""));
                        
                    // Lines that do not begin with a quote, such as indented entries, get zPrev in
                    // front, and zPrev always stays "/".
                    if (zGfxManagerTxts[i].charAt(0)!='\"')
                    {
                        zPath = zPrev + zPath;
                    }
                    // Example: with iSmaller 32, a line holding "tiles_" and
                    // Define.GFX_SET_INDEX[ZOOM_FAR] becomes /tiles_32 here and /tiles_32.png
                    // below.
                    if (zGfxManagerTxts[i].indexOf("Define.GFX_SET_INDEX[ZOOM_FAR]")!=-1)
                    {
                      zPath += String.valueOf(iSetSmall);
                    }
                    if (zGfxManagerTxts[i].indexOf("Define.GFX_SET_INDEX[ZOOM_NEAR]")!=-1)
                    {
                      zPath += String.valueOf(iSetLarge);
                    }
                    // Names that already carry an extension are kept as written.
                    if (zPath.indexOf(".")==-1)
                    {
                      zPath+=ms_zFormat;
                    }

                    zGfxManagerPngs[iSavedLines] = zPath;
                    iSavedLines++;
                }
            }
            
            iNumLines = 0;
            
            if (zGfxManagerPngs[zGfxManagerPngs.length-1]==null)
            {
                throwError(new Exception("IllegalArgumentException"),".png file names has not been formated properly",true);
            }
        }
        catch (Exception ex)
        {
            throwError(ex,"Your program has petated in loading GfxManager",true);
        }

      //######################################
      //###  		READ IMAGE SIZES       	 ###
      //######################################
        File[][] vFiles = new File[zGfxFolders.length][];
        
        try
        {
            for (int i=0;i<zGfxFolders.length;i++)
            {
                // Folder values are appended directly to the working directory path, with no
                // separator added between them.
                final File dir = new File (path+zGfxFolders[i]+"/");

                // listFiles returns null when the directory does not exist or cannot be listed;
                // the matching loop below skips such entries.
                vFiles[i] = dir.listFiles(new FilenameFilter() 
                {
                    @Override
                    public boolean accept(File dir, String filename)
                    { return filename.endsWith(ms_zFormat);}
                } );
            }
            ms_iImageData = new int[zGfxManagerPngs.length];
            for (int i=0;i<zGfxManagerPngs.length;i++) 
            {
                boolean bFound = false;
                // Folders are searched in classpath order, and the first matching file that
                // ImageIO can decode wins.
                for (int j=0;j<vFiles.length && !bFound;j++)
                {
                    if (vFiles[j]!=null && vFiles[j].length>0)  
                    {
                        for (int k=0;k<vFiles[j].length && !bFound; k++)
                        {
                            // Only the bare file name is compared, so an entry matches only when
                            // it is exactly "/" followed by a file name.
                            String zName = "/" + vFiles[j][k].getName();

                            if (zName.equals(zGfxManagerPngs[i]))
                            {
                                BufferedImage vImage = ImageIO.read(vFiles[j][k]);

                                if (vImage!=null)
                                {
                                    // Stores the pixel count, e.g. a 64x32 image gives 2048.
                                    ms_iImageData[i] = vImage.getWidth()*vImage.getHeight();
                                    bFound = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            throwError(ex,"Your program has petated searching for images in the folders",true);
        }

        //### 		WRITE IMAGE COUNT + PIXEL COUNT OF EACH IMAGE
        try
        {
          String zDestFolderPath = path+"/";

          // The build/<family>/preprocessed folder must already exist, because FileOutputStream
          // does not create missing directories.
          DataOutputStream os = new DataOutputStream(new FileOutputStream(new File(zDestFolderPath+"/build/"+ms_zFamily+"/preprocessed/imagecoords.dat")));
          // Big-endian layout: a 16-bit image count, then one 32-bit pixel count per entry in
          // GFX_FILENAME order; writeShort keeps only the low 16 bits of the count.
          os.writeShort(ms_iImageData.length);
          for (int i=0;i<ms_iImageData.length;i++)
          {
              os.writeInt(ms_iImageData[i]);
          }
          os.close();
        }
        catch (Exception ex)
        {
            throwError(ex,"Your program has petated trying to write data",true);
        }
    }
    
    static String[] ms_zEncoding = new String[16];
    
    /**
     * Reads the file twice: once to count lines, then into an array of that size. On failure the
     * error is logged and thrown.
     */
    public static String[] actionReadDataFile(File _vFile)
    {
        //_________________________________________________
        //LEO TODAS LAS LINEAS DEL FICHERO

        String[] zTxts = null;
        try
        {
            FileInputStream vFileStream = new FileInputStream(_vFile);
            Scanner scanner = new Scanner(vFileStream);

            int iNumLines = 0;
            while (scanner.hasNextLine()) 
            {
                scanner.nextLine();
                iNumLines++;
            }

            scanner.close();

            zTxts   = new String[iNumLines];
            // The first pass only sizes the array, so the file is reopened because the first
            // scanner has already consumed it.
            vFileStream = new FileInputStream(_vFile);
            scanner = new Scanner(vFileStream);

            for (int line=0;line<iNumLines;line++)
            {
                zTxts[line] = scanner.nextLine();
            }

            scanner.close();
        }
        catch (Exception ex)
        {
          // throwError rethrows here, so this method returns only after a complete read.
          throwError(ex,"Error reading data - file not found; Your PC is going to explode!!! Run!!!!",true);
        }
        
        return zTxts;
    }
    
    /**
     * Returns the whole first line that starts with _zSearchText, or null if no line does. A file
     * that cannot be read is logged and thrown.
     */
    public static String actionReadDataFile(File _vFile,String _zSearchText)
    {
        //_________________________________________________
        //BUSCO LA PRIMERA LINEA QUE EMPIEZA POR EL TEXTO

        try
        {
            FileInputStream vFileStream = new FileInputStream(_vFile);
            Scanner scanner = new Scanner(vFileStream);

            int iNumLines = 0;
            while (scanner.hasNextLine()) 
            {
                scanner.nextLine();
                iNumLines++;
            }

            scanner.close();

              vFileStream = new FileInputStream(_vFile);
              scanner    = new Scanner(vFileStream);

            // The line count from the first pass bounds this loop, so nextLine is never called
            // past the end of the file.
            for (int line=0;line<iNumLines;line++)
            {
                String zTxt = scanner.nextLine();
                
                if (zTxt.startsWith(_zSearchText))
                {
                  // Returns at the first match, so later lines with the same prefix are ignored.
                  scanner.close();
                  return zTxt;
                }
            }

            scanner.close();
        }
        catch (Exception ex)
        {
          throwError(ex,"Error reading data - file not found; Your PC is going to explode!!! Run!!!!",true);
        }

        return null;
    }

  
    //############################################################################
    //###     SHOW AN ERROR AND LOG IT ON A TXT FILE
    //############################################################################

      public static void throwError(Exception ex, String _zText, boolean bThrow)
      {
        FileWriter escribir   	= null;
        PrintWriter salida    	= null;
        BufferedWriter bufferedWriter 	= null;

        try
        {
          // Appends to informe_error.txt in the process working directory and creates the file if
          // it is missing.
          escribir    = new FileWriter("informe_error.txt", true);
          bufferedWriter  = new BufferedWriter(escribir);     	
          salida      = new PrintWriter(bufferedWriter); 

          salida.println(_zText); 
          if (ex!=null)
          {
            salida.println(ex.toString());
          }
        } 
        catch (IOException ex1)
        { }

        try
        { 
          // salida is null only if opening the file failed, and in that case there is nothing to
          // close.
          if (salida!=null)
          {
            salida.close(); 
            bufferedWriter.close();
            escribir.close(); 
          }
        } 
        catch (IOException ex1)
        { }

        // The exception is logged whether or not writing the report file succeeded.
        Logger.getLogger(LorviBex.class.getName()).log(Level.SEVERE, null, ex);

        if (bThrow)
        {
          // Only the exception's text is carried over; the new RuntimeException does not keep its
          // type or stack trace.
          throw new RuntimeException(ex.toString());
        }
      }
      //#########################################

    static int spc_count = -1;
    
    /**
     * Prints the tree under aFile, indenting each entry by its depth; spc_count starts at -1 so
     * the top entry has no indent, and it is decremented on exit so nested calls indent correctly.
     * A directory whose listing is null is marked [ACCESS DENIED].
     */
    static void Process(File aFile)
      {
            spc_count++;
        String spcs = "";
        for(int i =0; i < spc_count; i++)
           spcs += " "; // Simple formatting
        
        if(aFile.isFile())
            System.out.println(spcs + "[FILE] " + aFile.getName());
        else if(aFile.isDirectory())
        {
            System.out.println(spcs + "[DIR] " + aFile.getName());
            // Get the list of the files contained in the directory
            File[] listOfFiles = aFile.listFiles();
            if(listOfFiles!=null) 
            {
                for (int i = 0; i < listOfFiles.length; i++) 
                        {
                    Process(listOfFiles[i]);
                } // end for
            }  
            else   
            {
                System.out.println(spcs + " [ACCESS DENIED]");
            } 
        }
        
        spc_count--;
    }

     /**
      * Checks every file in a directory before descending into its subdirectories and returns the
      * first match. Returns null when nothing is found or when _aFile cannot be listed, e.g. when
      * it is not a directory.
      */
     public static File getFileInSubFolders(File _aFile, String _zFileName) 
     {
       File[] listOfFiles = _aFile.listFiles();

       if (listOfFiles==null)
       {
         return null;
       }

       for(int i = 0; i < listOfFiles.length; i++)
       {
           if(listOfFiles[i].isFile() 
           && (listOfFiles[i].getName().equals(_zFileName)))//FOUND IT
           { 
             return listOfFiles[i]; 
           }
       }

       for(int i = 0; i < listOfFiles.length; i++)
       {
         if(listOfFiles[i].isDirectory())// GO INSIDE
         {
           File f = getFileInSubFolders(listOfFiles[i],_zFileName);
           if (f!=null) { return f; }
         }
       }
       
       //IF YOU REACH THIS LINE IT HASN'T BEEN FOUND
       return null;
    }
}
