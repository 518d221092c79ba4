/*
 * Stand-in for the platform's hex dump encoder, which no registry serves:
 * the JDK's sun.security.util.HexDumpEncoder does the work.
 */
package com.ibm.misc;

public class HexDumpEncoder extends sun.security.util.HexDumpEncoder {
}
