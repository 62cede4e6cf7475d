/*
 * Starts a child JVM that runs the guest application with the native balloon library and the
 * balloon Java agent, then lets tests drive it and read from it. The constructor writes the first
 * state, builds the command line and starts the process. The child finds the state file through an
 * environment variable, and the child's output goes to a log file beside that state file. jmx()
 * attaches by pid on its first call, starts the local management agent, connects and caches the
 * connector, which attribute, heapUsed and invoke then share. close kills the process before it
 * closes that connector.
 */
package com.velrerix.em4j;

import static org.junit.Assert.assertTrue;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A JVM started with the README's start command and the stand-ins, driven through its state file
 * and read through the JMX agent that the attach API starts in it.
 */
public class AgentProcess implements AutoCloseable {

    /**
     * Bytes in a mebibyte, 1048576; the int product fits before it widens to long.
     */
    static final long MB = 1024 * 1024;
    /**
     * Object name prefix that callers complete by appending a type name.
     */
    static final String BALLOON = "com.velrerix.balloon:type=com.velrerix.balloon.jmx.";
    static final String CONFIG = "com.velrerix.em4j:type=com.velrerix.em4j.BalloonConfig";

    private final File _stateFile;
    private final File _log;
    private final Process _process;
    /**
     * Null until the first jmx() call, which is why close checks for null.
     */
    private JMXConnector _connector;

    /**
     * @param agentArgs the agent argument
     * @param seconds how long the guest application runs
     * @param javaOptions further JVM options, before the class path
     */
    AgentProcess(String state, String agentArgs, int seconds, String... javaOptions) throws IOException {
        // Delegates with the flag set, so stubs.jar is also loaded as a Java agent.
        this(true, state, agentArgs, seconds, javaOptions);
    }

    AgentProcess(boolean jvmStandIn, String state, String agentArgs, int seconds, String... javaOptions)
            throws IOException {
        // The target.dir system property must be set; a null value would make this File
        // constructor throw NullPointerException.
        File target = new File(System.getProperty("target.dir"));
        // A fresh temp name per instance keeps concurrent processes from sharing a state file or
        // log.
        _stateFile = File.createTempFile("balloon", ".state", target);
        // The log name is derived from the state name, e.g. balloon123.state becomes
        // balloon123.log.
        _log = new File(_stateFile.getPath().replace(".state", ".log"));
        // Written before the process starts, so the child sees a state from its first read.
        state(state);
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-agentpath:" + new File(target, "libballoon.so").getAbsolutePath(),
                "-javaagent:" + new File(target, "balloon-agent.jar").getAbsolutePath() + "=" + agentArgs,
                "--add-exports", "java.management/com.sun.jmx.interceptor=ALL-UNNAMED",
                "--add-exports", "java.management/com.sun.jmx.mbeanserver=ALL-UNNAMED",
                "--add-opens", "java.management/com.sun.jmx.mbeanserver=ALL-UNNAMED",
                "-Xmx1g"));
        if (jvmStandIn) {
            // Index 1 puts this agent right after the java executable, ahead of -agentpath and the
            // balloon -javaagent, so its premain runs before the balloon agent's.
            command.add(1, "-javaagent:" + new File(target, "stubs.jar").getAbsolutePath());
        }
        // Extra options land after -Xmx1g and before -cp, so they are still JVM options rather
        // than program arguments.
        command.addAll(Arrays.asList(javaOptions));
        command.addAll(Arrays.asList("-cp", new File(target, "stubs.jar").getAbsolutePath(),
                "stubs.GuestApplication", String.valueOf(seconds)));
        // stderr is merged into stdout and both go to the log file that log() reads.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(_log);
        builder.environment().put("BALLOON_STATE_FILE", _stateFile.getAbsolutePath());
        _process = builder.start();
    }

    void state(String state) throws IOException {
        // Replaces the whole file each time, so the child never reads an old state with a new one
        // appended.
        Files.write(_stateFile.toPath(), state.getBytes("US-ASCII"));
    }

    String log() throws IOException {
        // The process may still be writing, so this can return partial output.
        return new String(Files.readAllBytes(_log.toPath()), "UTF-8");
    }

    MBeanServerConnection jmx() throws Exception {
        if (_connector == null) {
            // attach fails until the child's attach listener is up, so it is retried through
            // waitFor; detach runs even when startLocalManagementAgent throws.
            String url = waitFor("the attach listener", () -> {
                VirtualMachine vm = VirtualMachine.attach(String.valueOf(_process.pid()));
                try {
                    return vm.startLocalManagementAgent();
                } finally {
                    vm.detach();
                }
            });
            _connector = JMXConnectorFactory.connect(new JMXServiceURL(url));
        }
        return _connector.getMBeanServerConnection();
    }

    Object attribute(String objectName, String attribute) throws Exception {
        return jmx().getAttribute(new ObjectName(objectName), attribute);
    }

    long heapUsed() throws Exception {
        // HeapMemoryUsage is a CompositeData whose "used" item is a Long in bytes.
        return (Long) ((CompositeData) attribute("java.lang:type=Memory", "HeapMemoryUsage")).get("used");
    }

    Object invoke(String objectName, String operation) throws Exception {
        // Only operations with no parameters can be called, since empty argument and signature
        // arrays are passed.
        return jmx().invoke(new ObjectName(objectName), operation, new Object[0], new String[0]);
    }

    /**
     * Calls until the condition gives a value that is neither null nor false, for 60 seconds at the
     * most; an exception counts as not yet.
     */
    public static <T> T waitFor(String what, Callable<T> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                T value = condition.call();
                // The Boolean.FALSE check lets boolean conditions return false to mean keep
                // waiting.
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (Exception e) {
                // not there yet
            }
            // Checked only after an attempt fails, so the condition runs at least once; after 60 s
            // this throws AssertionError.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    boolean waitForExit(int seconds) throws InterruptedException {
        // Returns false if the process is still running after the given seconds.
        return _process.waitFor(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        // The JVM is killed first, so closing the connector afterwards may throw IOException,
        // which is ignored.
        _process.destroyForcibly();
        if (_connector != null) {
            try {
                _connector.close();
            } catch (IOException e) {
                // the JVM is gone already
            }
        }
    }
}
