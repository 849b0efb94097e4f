/*
 * Wraps an Android MemoryFile shared-memory region and keeps the name and length it was created
 * with. It obtains the region's file descriptor by looking up getFileDescriptor reflectively and
 * invoking it on itself.
 */
package com.priteza.maxxutil;

import android.os.MemoryFile;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;

public class MaxxAshmemWrapper extends MemoryFile {

    private int m_nLength;
    private String m_strName;

    public MaxxAshmemWrapper(String strName, int nLength) throws IOException {
        super(strName, nLength);
        MaxxLogger.Debug("MaxxAshmemWrapper strName " + strName + "nLength " + nLength);
        m_strName = strName;
        m_nLength = nLength;
    }

    public FileDescriptor GetAshmemFileDescriptor() {
        MaxxLogger.Debug("MaxxAshmemWrapper");
        Method method;
        FileDescriptor fileDescriptor = new FileDescriptor();//will be returned as empty on error
        try {
            // getMethod matches only public methods, including inherited ones. If the lookup or
            // the call throws, the error is logged and the empty descriptor created above is
            // returned.
            method = getClass().getMethod("getFileDescriptor");
            fileDescriptor = (FileDescriptor) method.invoke(this);
        } catch (Exception e) {
            MaxxLogger.Error(e.toString());
        }
        return fileDescriptor;
    }

    public String GetName() {
        return m_strName;
    }

    public int GetLength() {
        return m_nLength;
    }

}
