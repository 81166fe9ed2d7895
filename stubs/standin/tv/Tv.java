// Stand-in for the TV: its UPnP MediaRenderer, its remote-control server (port 4123) and its
// command server (port 9342), in one program.
package standin.tv;

import org.cybergarage.net.HostInterface;

public class Tv {
	public final Renderer renderer;
	public final RemoteServer remote;
	public final CommandServer command;

	public Tv(String friendlyName) {
		this(friendlyName, "127.0.0.1");
	}

	/** The command server binds address; the UPnP parts use HostInterface's interface. */
	public Tv(String friendlyName, String address) {
		renderer = new Renderer(friendlyName);
		remote = new RemoteServer();
		command = new CommandServer(address);
	}

	public void start() throws Exception {
		command.start();
		remote.start();
		renderer.start();
	}

	public void stop() {
		renderer.stop();
		remote.stop();
		command.stop();
	}

	/**
	 * Usage: Tv [friendlyName [address [huanid dnum didtoken]]]. With a huanid, that user is
	 * signed in on the TV. Runs until killed.
	 */
	public static void main(String[] args) throws Exception {
		String name = args.length > 0 ? args[0] : "Living-TV-Set-0001";
		String address = args.length > 1 ? args[1] : "127.0.0.1";
		HostInterface.setInterface(address);
		Tv tv = new Tv(name, address);
		if (args.length > 4) {
			tv.command.signIn(args[2], args[3], args[4]);
		}
		tv.start();
		System.out.println("TV " + name + " on " + address + " (command port " + CommandServer.PORT + ")");
		Thread.currentThread().join();
	}
}
