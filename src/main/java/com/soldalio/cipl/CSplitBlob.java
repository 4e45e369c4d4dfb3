/*
 * Splits a text blob into rows on newlines and each row into columns on tabs, optionally
 * unescaping tab, newline and doubled escape chars inside each column. The constructor does all
 * the work once through split, which fills m_rows and m_cols. The getters and print only read
 * those arrays afterwards. A trailing newline adds no empty row, and a blob containing any newline
 * is reported as an array.
 */
package com.soldalio.cipl;

import java.util.regex.Matcher;

public class CSplitBlob {

    public CSplitBlob(String blob) {
        this(blob, (char)0);
    }
    
    public CSplitBlob(String blob, char esc) {
        split(blob, esc);
    }

    public String getItem(int row, int col) {
        if (row < m_numberRows && col < m_cols[row].length) {
            return m_cols[row][col];
        } else {
            return null;
        }
    }

    public int getNumberCols(int row) {
        if (m_cols != null && row < m_numberRows) {
        	return m_cols[row].length;
        } else {
        	return 0;
        }
    }

    public int getNumberRows() {
        return m_numberRows;
    }
    
    public String getRow(int row) {
        if (row < m_numberRows) {
            return m_rows[row];
        } else {
            return null;
        }
    }

    /**
     * The escape char is written as a regex unicode escape, so any char, regex metacharacters
     * included, matches literally, and quoteReplacement keeps a dollar or backslash from being
     * read as a group reference. Only an odd run of escape chars before t or n forms a tab or
     * newline. The even part of the run is kept and then collapsed pair by pair. With a backslash
     * as escape, one backslash then t becomes a tab; two backslashes then t become one backslash
     * then t.
     */
    public static String unescapeString(String blob, char esc) {
        if (esc == (char)0 || blob.indexOf(esc) < 0) {
            return blob;
        } else {
            // escape sequences are matched as regex unicode escapes of the escape char
            String esc_char = String.format("\\u%04x",(int)esc);
            String esc_pair = esc_char + esc_char;
            // t and n are escaped only after an odd run of escape chars, as a pair stands for
            // the char itself
            String esc_t = "(?<!" + esc_char + ")((?:" + esc_pair + ")*)" + esc_char + "t";
            String esc_n = "(?<!" + esc_char + ")((?:" + esc_pair + ")*)" + esc_char + "n";
            String unescape_blob = blob.replaceAll(esc_t, "$1\t");
            unescape_blob = unescape_blob.replaceAll(esc_n, "$1\n");
            unescape_blob = unescape_blob.replaceAll(esc_pair, Matcher.quoteReplacement(String.valueOf(esc)));
            return unescape_blob;
        }
    }

    public boolean isArray() {
        return m_isArray;
    }

    public void print() {
        if (m_rows == null) {
            return;
        }
        for (int i = 0; i < m_numberRows; i++) {
            if (m_isArray) {
                System.out.print("[" + i + "] ");
            }
            for (int j = 0; j < m_cols[i].length; j++) {
                if (j != 0) {
                    System.out.print(" ");
                }
                System.out.print("\"" + m_cols[i][j] + "\"");
            }
            System.out.print("\n");
        }
    }

    private int split(String blob, char esc) {
        int i, j;
    	i = 0;
        m_blob = blob;
        m_escape = esc;
        if (blob == null) {
            m_rows = null;
            m_cols = null;
            m_isArray = false;
            return i;
        }
        m_isArray = blob.indexOf('\n') >= 0;
    	m_rows = blob.split("\n", 65535);
    	m_numberRows = m_rows.length;
    	// A positive split limit keeps trailing empty strings, so "a\tb\nc\n" yields three pieces
    	// and the row count drops to two. The row "a\tb" then gives the columns "a" and "b".
    	if (blob.length() > 0 && blob.charAt(blob.length()-1) == '\n') {
    	    m_numberRows = m_numberRows - 1;
    	}
    	m_cols = new String[m_numberRows][];
    	for (i = 0; i < m_numberRows; i++) {
            m_cols[i] = m_rows[i].split("\t", 65535);
            // Rows that do not contain the escape char skip the regex pass entirely.
            if (esc != (char)0 && m_rows[i].indexOf(esc) >= 0) {
                for (j = 0; j < m_cols[i].length; j++) {
                    m_cols[i][j] = unescapeString(m_cols[i][j], esc);
                }
            }
    	}
        return i;
    }

    private String m_blob;
    private char m_escape;
    private int m_numberRows;
    private boolean m_isArray;
    private String[] m_rows;
    private String[][] m_cols;
};
