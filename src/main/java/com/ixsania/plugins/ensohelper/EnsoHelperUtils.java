/*
 * Helpers for local files: recursive deletion, a recursive text listing of a folder tree that can
 * include file contents, and a check that a relative path uses only a limited set of characters.
 */
package com.ixsania.plugins.ensohelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

/**
 * EnsoHelperUtils
 * 
 */
public class EnsoHelperUtils {

    /*
     * Consts
     */
    public static int ENSO_FALSE = 0;
    public static int ENSO_TRUE  = 1;
    

    /**
     * deleteRecursive
     * 
     * @param fileOrDirectory
     */
    public static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete does not remove a directory that still
        // has entries.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * describeFolder
     * 
     * @param f
     * @param withContents
     * 
     * @return String
     */
    public static String describeFolder(File f, boolean withContents) {
      String ret = "\n";
      if (f.isDirectory()) {
        ret += "[D]:"+f.getAbsolutePath();
        for (File child : f.listFiles()) {
          ret += describeFolder(child, withContents);
        }
      } else {
        ret += "[F]:"+f.getAbsolutePath() + "[" + f.length() + "]";
        if (withContents) {
          // With the \\Z delimiter, next() returns the rest of the input, so the whole file comes
          // back as one token; an empty file gives "".
          try (Scanner scanner = new Scanner(f).useDelimiter("\\Z")) {
            String content = scanner.hasNext() ? scanner.next() : "";
            ret += "\n"+content+"\n";
          } catch (FileNotFoundException e) {
            ret += "\n"+e+"\n";
          }
        }
      }
      return ret;
    }

    /*
     * false if the path is not legal 
     */
    public static boolean isSafePath(String path){
        
        // Accepts "a/b_1.txt" and "./a"; rejects "", "/a", "a/", "a b" and "a/../b".
        return path != null && path.length()>0 &&
                path.charAt(0) != '/' && 
                path.charAt(path.length()-1) != '/' && 
                path.matches("^[a-zA-Z0-9_.\\-\\/]*$") && 
                !path.contains("..");
    }

}
