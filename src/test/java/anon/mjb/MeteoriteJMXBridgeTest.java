/*
 * Tests MeteoriteJMXBridge from both sides. The first test runs the bridge in-process against an
 * RMI connector on this JVM's platform MBean server. It checks that the printed JSON keys each
 * value as "object name" plus attribute, flattens composite data into "Attribute item" keys, and
 * leaves out arrays and attributes whose getters throw. The second test starts the bridge as a
 * child JVM with bad arguments or an unreachable port, and expects exit status 1 and an error
 * message.
 */
package anon.mjb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class MeteoriteJMXBridgeTest {
	/**
	 * Because an MXBean getter returns it, the MXBean mapping turns it into composite data with
	 * items ratio, total, size and on, the lower-cased names the test looks up.
	 */
	public static class Item {
		public double getRatio() { return 0.5; }
		public long getTotal() { return 7L; }
		public int getSize() { return 3; }
		public boolean isOn() { return true; }
	}

	/**
	 * The MXBean suffix makes registration treat Probe as an MXBean, so Item becomes composite
	 * data and int[] stays an array.
	 */
	public interface ProbeMXBean {
		boolean isFlag();
		int getCount();
		long getBig();
		String getName();
		double getRatio();
		Item getItem();
		int[] getNumbers();
		String getBroken();
	}

	public static class Probe implements ProbeMXBean {
		public boolean isFlag() { return true; }
		public int getCount() { return 42; }
		/**
		 * 1L << 40 is 1099511627776, past int range, so a long must survive unchanged.
		 */
		public long getBig() { return 1L << 40; }
		public String getName() { return "probe"; }
		public double getRatio() { return 1.25; }
		public Item getItem() { return new Item(); }
		public int[] getNumbers() { return new int[] {1, 2}; }
		/**
		 * Reading this attribute fails on the server, and the test expects the bridge to omit the
		 * key rather than stop.
		 */
		public String getBroken() { throw new IllegalStateException("unreadable"); }
	}

	/**
	 * Port 0 asks the OS for a free port; the socket closes before returning so the caller can
	 * bind it, though another process could take it in between.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void dumpsEveryMBeanAsJson() throws Exception {
		// Makes the RMI stubs advertise the loopback address so the client can reach the
		// connector.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		int port = freePort();
		LocateRegistry.createRegistry(port);
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("anon.mjb:type=Probe");
		mbs.registerMBean(new Probe(), name);
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), null, mbs);
		server.start();
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(out, true, "UTF-8"));
			MeteoriteJMXBridge.main(new String[] {"127.0.0.1", String.valueOf(port)});
		} finally {
			System.setOut(stdout);
			server.stop();
			mbs.unregisterMBean(name);
		}
		// json-simple parses whole numbers as Long, hence 42L and 3L for int attributes.
		JSONObject json = (JSONObject) new JSONParser().parse(out.toString("UTF-8"));
		assertEquals(true, json.get("anon.mjb:type=Probe Flag"));
		assertEquals(42L, json.get("anon.mjb:type=Probe Count"));
		assertEquals(1L << 40, json.get("anon.mjb:type=Probe Big"));
		assertEquals("probe", json.get("anon.mjb:type=Probe Name"));
		assertEquals(1.25, json.get("anon.mjb:type=Probe Ratio"));
		assertEquals(0.5, json.get("anon.mjb:type=Probe Item ratio"));
		assertEquals(7L, json.get("anon.mjb:type=Probe Item total"));
		assertEquals(3L, json.get("anon.mjb:type=Probe Item size"));
		assertEquals(true, json.get("anon.mjb:type=Probe Item on"));
		assertFalse(json.containsKey("anon.mjb:type=Probe Numbers"));
		assertFalse(json.containsKey("anon.mjb:type=Probe Broken"));
		// The bridge connected to this same JVM, so the Runtime Pid is the test process's pid.
		assertEquals(ProcessHandle.current().pid(), json.get("java.lang:type=Runtime Pid"));
	}

	/**
	 * Runs the bridge in a separate JVM with the same java binary and classpath, so its exit
	 * status can be checked; stderr is merged into the output and shown if the status is not 1.
	 */
	private static String run(String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = MeteoriteJMXBridge.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 1, p.waitFor());
		return output;
	}

	@Test
	public void rejectsBadArgumentsAndUnreachableHosts() throws Exception {
		String usage = "This application requires command line arguments in this order: <JMX HOST> <JMX PORT>";
		assertTrue(run().contains(usage));
		assertTrue(run("127.0.0.1").contains(usage));
		assertTrue(run("127.0.0.1", "0").contains("Port must be between 1 and 65535"));
		assertTrue(run("127.0.0.1", "65536").contains("Port must be between 1 and 65535"));
		// Nothing listens on a just-freed port, so the connection fails and the output starts with
		// an IOException.
		String refused = run("127.0.0.1", String.valueOf(freePort()));
		assertTrue(refused, refused.startsWith("java.io.IOException"));
	}
}
