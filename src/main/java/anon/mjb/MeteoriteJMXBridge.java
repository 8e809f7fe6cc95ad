/*
 * Connects to a remote JMX server over RMI, reads every registered MBean and prints one JSON
 * object of their scalar attribute values to stdout. main parses the host and port, opens the
 * connection, then calls slurp once per MBean name. slurp writes into the shared static results
 * map, so main must create that map before the first slurp call. Each key is the ObjectName and
 * the attribute name, plus the item key for composite values, joined by spaces.
 */
package anon.mjb;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.LogManager;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.InvalidKeyException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.json.simple.JSONObject;

public class MeteoriteJMXBridge {
	/**
	 * Null until main assigns it; filled by slurp and printed once at the end of main.
	 */
	public static JSONObject results;

	/** Dumps JMX data from a server using a given connection.
	 * 
	 * @param conn MBeanServerConnection
	 * @param o ObjectName
	 *
	 */
	private static void slurp(MBeanServerConnection conn, ObjectName o) {
		MBeanInfo mbi = null;

		// If this lookup fails, mbi stays null and the loop below throws a NullPointerException
		// that the outer catch swallows, so that MBean adds nothing.
		try {
			mbi = conn.getMBeanInfo(o);
		} catch (InstanceNotFoundException | IntrospectionException
				| ReflectionException | IOException e) {
		}

		try {
			for (MBeanAttributeInfo attr : mbi.getAttributes()) {
				try {
					Object value = conn.getAttribute(o, attr.getName());
					// Only Boolean, Integer, Long, String and Double values are stored; any other
					// type is dropped without notice.
					if (value instanceof Boolean) {
						results.put(String.format("%s %s", o, attr.getName()),value);
					} else if (value instanceof Integer) {
						results.put(String.format("%s %s", o, attr.getName()),value);
					} else if (value instanceof CompositeDataSupport) {
						// Composites are flattened one level, e.g. attribute HeapMemoryUsage of
						// java.lang:type=Memory with item used gives key "java.lang:type=Memory
						// HeapMemoryUsage used"; only numeric and Boolean items are kept.
						CompositeDataSupport cds = (CompositeDataSupport) value;
						for (String s: cds.getCompositeType().keySet()) {
							Object x = cds.get(s);
							if (x instanceof Double) {
								results.put(String.format("%s %s %s", o, attr.getName(), s),x);
							} else if (x instanceof Long) {
								results.put(String.format("%s %s %s", o, attr.getName(), s),x);
							} else if (x instanceof Integer) {
								results.put(String.format("%s %s %s", o, attr.getName(), s),x);
							} else if (x instanceof Boolean) {
								results.put(String.format("%s %s %s", o, attr.getName(), s),x);
							}
						}
					} else if (value instanceof Long) {
						results.put(String.format("%s %s", o, attr.getName()),value);
					} else if (value instanceof String) {
						results.put(String.format("%s %s", o, attr.getName()),value);
					} else if (value instanceof Double) {
						results.put(String.format("%s %s", o, attr.getName()),value);
					} 
				} catch (InvalidKeyException | RuntimeMBeanException | MBeanException | AttributeNotFoundException e) {
					// Not everything in the JMX bean is scalar!
				} catch (Exception e) {
					// Unexpected failures print only the stack frames, not the exception message,
					// to stderr so stdout keeps only the JSON, and the loop continues.
					System.err.println(Arrays.toString(e.getStackTrace()));
				}
			}
		} catch (NullPointerException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		// Clears the logging handlers so log lines from the JMX and RMI layers do not mix with the
		// printed JSON.
		LogManager.getLogManager().reset();	    
		String host = null;
		int port = 0;
		results = new JSONObject();

		if (args.length == 2) {
			// A non-numeric port throws NumberFormatException out of main before the range check
			// runs.
			port = Integer.parseInt(args[1]);
			if(port <1 || port > 65535) {
				System.out.println("Port must be between 1 and 65535");
				System.exit(1);
			}
			host = args[0];
		} else {
			System.out.println("This application requires command line arguments in this order: <JMX HOST> <JMX PORT>");
			System.exit(1);
		}

		JMXServiceURL url  = new JMXServiceURL(String.format("service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi", host, port));
		JMXConnector jmxc = null;
		try {
			jmxc = JMXConnectorFactory.connect(url, null);
		} catch (IOException e) {
			System.out.println(e);
			System.exit(1);
		} catch (Exception e) {
			System.out.println(e);
			System.exit(1);
		}

		MBeanServerConnection conn = jmxc.getMBeanServerConnection();

		// A null name and a null query together match every registered MBean.
		Set<ObjectInstance> instances = conn.queryMBeans(null, null);
		Iterator<ObjectInstance> iterator = instances.iterator();
		while (iterator.hasNext()) {
			ObjectInstance instance = iterator.next();
			slurp(conn, instance.getObjectName());
		}
		
		System.out.println(results);
	}

}
