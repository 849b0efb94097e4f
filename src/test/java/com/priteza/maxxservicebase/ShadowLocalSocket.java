package com.priteza.maxxservicebase;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

/**
 * The host's part: Robolectric's LocalSocket creates no socket, so this one connects a real Unix
 * socket of the file system namespace through the JDK, which can't pass descriptors.
 * Registered for every test in robolectric.properties.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(endpoint.getName()));
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
    }
}
