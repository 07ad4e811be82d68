/*
 * Loads a class by name from a directory or jar path through a new URLClassLoader; main does the
 * same from command-line arguments and prints the class and its public methods.
 */
package com.sydalor.og.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class DynamicClassLoader {

	/**
	 * Returns null, after printing the stack trace, when the path cannot be resolved or the class
	 * is not found.
	 */
	public static Class loadClassFromPath(String libPath,String className){
		Class dynamicClass=null;
		try{
			URL url = new File(libPath).getCanonicalFile().toURL(); 
			URLClassLoader ucl =  new URLClassLoader(new URL[]{url}); 
		    dynamicClass = ucl.loadClass(className);

		}catch(Exception e){
			e.printStackTrace();
		}
		return dynamicClass;
	}
	
	
    public static void main(String args[]){ 
        // Fewer than two arguments prints usage and exits with status 0.
        if(args.length < 2){ 
            System.out.println("Usage :"); 
            System.out.println("   DynaLoad <path> <class>"); 
            System.exit( 0 ); 
        } 
        try{ 
            File f = new File(args[0]).getCanonicalFile(); 
            System.out.println("File: " + f); 
            URL u = f.toURL(); 
            System.out.println("URL : " + u); 
            URLClassLoader ucl =  new URLClassLoader(new URL[]{u}); 
            Class c = ucl.loadClass(args[1]); 
            System.out.println(c); 
            Method[] methods = c.getMethods(); 
            for(Method m : methods){ 
               System.out.println(m); 
            } 
        }catch(Exception e){ 
            e.printStackTrace(); 
        } 
    } 
}
