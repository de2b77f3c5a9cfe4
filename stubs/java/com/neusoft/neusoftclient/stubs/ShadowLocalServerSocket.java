package com.neusoft.neusoftclient.stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the phone's listening local socket: listens on the UNIX-domain path the bound
 * LocalSocket kept (ShadowLocalSocket), so a program outside the JVM can connect to it.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
	/** The length a UNIX socket's path stays under. */
	private static final int MAX_PATH = 108;
	private ServerSocketChannel server;

	@Implementation
	protected void __constructor__(FileDescriptor fd) throws IOException {
		Path path = Paths.get(ShadowLocalSocket.pathOf(fd));
		// A socket file left by an earlier listener would refuse the bind.
		Files.deleteIfExists(path);
		// Android listens on the descriptor it is given; here a new socket is bound at the path
		// recorded for that descriptor.
		server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		if (path.toString().length() < MAX_PATH) {
			server.bind(UnixDomainSocketAddress.of(path));
		} else {
			// Robolectric's folders are longer than a phone's: bind through a short link to the
			// folder, which the socket file does not need once it is made.
			Path link = Files.createTempDirectory("local").resolve("folder");
			Files.createSymbolicLink(link, path.getParent());
			server.bind(UnixDomainSocketAddress.of(link.resolve(path.getFileName())));
			Files.delete(link);
			Files.delete(link.getParent());
		}
	}

	@Implementation
	protected LocalSocket accept() throws IOException {
		LocalSocket socket = new LocalSocket();
		ShadowLocalSocket shadow = Shadow.extract(socket);
		shadow.channel = server.accept();
		return socket;
	}

	@Implementation
	protected void close() throws IOException {
		server.close();
	}
}
