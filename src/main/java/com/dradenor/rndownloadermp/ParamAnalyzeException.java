/*
 * Checked exception that carries only a message string.
 */
package com.dradenor.rndownloadermp;

public class ParamAnalyzeException extends Exception{
    public ParamAnalyzeException(String s){
        super(s);
    }
}
