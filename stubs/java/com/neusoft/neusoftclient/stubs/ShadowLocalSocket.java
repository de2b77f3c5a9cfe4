/*
 * Backs each LocalSocket with a UNIX-domain channel that ShadowLocalServerSocket's accept fills
 * in; descriptors only key the bound path in a weak map.
 */
package com.neusoft.neusoftclient.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the phone's local sockets, on the JVM's UNIX-domain channels: bind keeps the
 * filesystem path, the socket's descriptor stands for that path (ShadowLocalServerSocket listens
 * there), and an accepted socket reads and writes its channel directly. No descriptors travel
 * beside the data.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
	private static final Map<FileDescriptor, String> boundPaths = Collections
			.synchronizedMap(new WeakHashMap<FileDescriptor, String>());
	private String path;
	SocketChannel channel;

	static String pathOf(FileDescriptor fd) {
		return boundPaths.get(fd);
	}

	@Implementation
	protected void bind(LocalSocketAddress address) {
		path = address.getName();
	}

	@Implementation
	protected FileDescriptor getFileDescriptor() {
		// Each call makes a fresh unopened descriptor, where the platform returns the socket's one
		// real descriptor.
		FileDescriptor fd = new FileDescriptor();
		boundPaths.put(fd, path);
		return fd;
	}

	@Implementation
	protected boolean isConnected() {
		return channel != null && channel.isConnected();
	}

	@Implementation
	protected InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
			}
		};
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
				while (buffer.hasRemaining()) {
					channel.write(buffer);
				}
			}
		};
	}

	@Implementation
	protected FileDescriptor[] getAncillaryFileDescriptors() {
		return null;
	}

	@Implementation
	protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
	}

	@Implementation
	protected void close() throws IOException {
		if (channel != null) {
			channel.close();
		}
	}
}
