/*
 * Keeps the outcome of the last registration in a small text file in the app's data directory and
 * reads it back when constructed. The file has two lines: "result=yes" or "result=no", and "code="
 * followed by the code. RegisterDeviceTask creates a fresh instance each time it needs to read or
 * overwrite that state. Reading happens only in the constructor, so an instance does not see later
 * writes made through another instance.
 */
package com.soldalio.verificationlibrary;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

class LocalRegCodeSetting {
    final CiVerificationLib owner;
    /**
     * mFileExist reports only whether the file could be opened, not whether any line in it parsed.
     */
    LocalRegCodeSetting(CiVerificationLib ci, Context ctx) {
        mFileExist = false;
        mIsRegged = false;
        mRegCode = "";
        owner = ci;
        mCtx = ctx;
        mFilePathName = mCtx.getApplicationInfo().dataDir + "/verification_lib_reg.data";
        mFileExist = loadSetting();
    }
    public String getRegCode() {
        return mRegCode;
    }
    public boolean isExist() {
        return mFileExist;
    }
    public boolean isRegged() {
        return mIsRegged;
    }
    /**
     * A code is stored only when isRegged is true; otherwise the code line is written empty. The
     * whole file is overwritten each time. Failures while writing are printed and swallowed, but
     * failures creating the file or opening the stream propagate as IOException.
     */
    public void saveSetting(boolean isRegged, String regCode) throws IOException {
        mIsRegged = isRegged;
        if (mIsRegged)
            mRegCode = regCode;
        else
            mRegCode = "";
        File regFile = new File(mFilePathName);
        if (!regFile.getParentFile().exists())
            regFile.getParentFile().mkdirs();
        if (!regFile.exists())
            regFile.createNewFile();
        FileOutputStream out = new FileOutputStream(regFile);
        Log.d("saveSetting", "Path " + regFile.getAbsolutePath());
        try {
            String strWrite = "";
            // For example, true and "ABC" write "result=yes\ncode=ABC\n".
            strWrite += "result=" + (mIsRegged ? "yes" : "no") + "\n";
            strWrite += "code=" + mRegCode + "\n";
            Log.w("saveSetting", strWrite);
            out.write(strWrite.getBytes());
            out.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private boolean mFileExist;
    public boolean mIsRegged;
    public String mRegCode;
    /**
     * Returns false only when the file cannot be opened; a read error ends parsing early but still
     * returns true. Lines that begin with "#" are skipped. Keys are matched ignoring case, and
     * later lines overwrite earlier ones.
     */
    private boolean loadSetting() {
        boolean loaded = true;
        BufferedReader in = null;
        String item = null;
        try {
            in = new BufferedReader(new FileReader(mFilePathName));
        }
        catch (FileNotFoundException e) {
            return false;
        }
        while (true) {
            try {
                item = in.readLine();
                if (item == null)
                    break;
                Log.d("ReadConfig", item);
            }
            catch (IOException e1) {
                break;
            }
            item = item.trim();
            if (!item.startsWith("#")) {
                // A line must split into exactly two non-empty tokens, so "code=" leaves mRegCode
                // at "" and a value containing "=" is ignored.
                StringTokenizer t = new StringTokenizer(item, "=");
                if (t.countTokens() == 2) {
                    String id = t.nextToken().trim();
                    String value = t.nextToken().trim();
                    if (id.compareToIgnoreCase("code") == 0)
                        mRegCode = value;
                    else if (id.compareToIgnoreCase("result") == 0)
                        mIsRegged = value.compareToIgnoreCase("yes") == 0;
                }
            }
        }
        return loaded;
    }
    private Context mCtx;
    private String mFilePathName;
}
