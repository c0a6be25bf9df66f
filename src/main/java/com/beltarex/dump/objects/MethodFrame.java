/*
 * Holds one stack frame (class, method, source file and a line number or code) as a value with
 * field-based equality and hashing. asString builds the printable form, passing the class and
 * method names through the given JFormatter, and toString uses it with JFormatter.noFormat().
 */
package com.beltarex.dump.objects;

import com.beltarex.util.JFormatter;

public class MethodFrame {
    public final String className;
    public final String methodName;
    public final String sourceFile;
    public final int lineNumOrCode;    //Special number: -3: native method.

                        //Any number > 0: line number

    public MethodFrame(String className, String methodName, String sourceFile, int lineNumOrCode) {
        this.className = className;
        this.methodName = methodName;
        this.sourceFile = sourceFile;
        this.lineNumOrCode = lineNumOrCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MethodFrame)) return false;
        MethodFrame mf = (MethodFrame)obj;
        return className.equals(mf.className) && methodName.equals(mf.methodName) && sourceFile.equals(mf.sourceFile) && lineNumOrCode == mf.lineNumOrCode;
    }

    @Override
    public int hashCode() {
        // Combines the four fields with the usual multiply-by-31 scheme, so frames that are equal
        // always get equal hashes.
        int hash = className.hashCode();
        hash = 31*hash + methodName.hashCode();
        hash = 31*hash + sourceFile.hashCode();
        hash = 31*hash + lineNumOrCode;
        return hash;
    }

    public String asString(JFormatter formatter) {
        StringBuilder s = new StringBuilder(100);
        s.append(formatter.clsName(className)).append('.');

        s.append(formatter.methodName(methodName));

        s.append("(");
        if (lineNumOrCode > 0) {
            s.append(sourceFile).append(':').append(lineNumOrCode);
        } else if(lineNumOrCode == -3) {
            s.append("Native method");
        } else {
            s.append(sourceFile).append(", line not available");
        }

        s.append(')');

        return s.toString();
    }


    //Unformatted representation
    @Override
    public String toString() {
        return asString(JFormatter.noFormat());
    }//toString
}
