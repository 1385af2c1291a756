/*
 * Collects extra response header fields as ready-formed header lines and prints them for
 * diagnostics.
 */
package jeus.servlet.deployment.descriptor;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Vector;

public class ResponseHeaderDescriptor implements Serializable
{
    private Vector customHeader = new Vector();

    public void addCustomHeaderField(String name, String value)
    {
        // Each entry is a complete header line: name "X-A" and value "1" become "X-A: 1\r\n", and
        // null parts appear as the text "null".
        String field = name + ": " + value + "\r\n";
        customHeader.add(field);
    }

    public Vector getCustomHeader()
    {
        return customHeader;
    }

    public void printDescriptor(PrintWriter out)
    {
        out.println("<<< Response Header Information >>>");
        out.println("  ++ custom header ++");
        out.println("  - " + customHeader);
    }
}
