/*
 * Runs local redis-server processes for one test class and tears them all down together. Each
 * start call launches one server on the given port with snapshots and the append-only file turned
 * off. It returns a connected Jedis once that server accepts connections. All servers share one
 * temp directory for data and per-port logs. stop destroys every process, waits for them and
 * deletes the directory, so it belongs after the last start.
 */
package com.pingan.pafa.redis;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

import redis.clients.jedis.Jedis;

/** redis-server processes on 127.0.0.1 for one test class. */
public class RedisServers {

	private final List<Process> processes = new ArrayList<Process>();
	private File dir;

	public Jedis start(int port, String... args) throws Exception {
		// The directory is created on the first call and reused by later servers.
		dir = dir != null ? dir : Files.createTempDirectory("redis-test").toFile();
		List<String> cmd = new ArrayList<String>(Arrays.asList("redis-server", "--port", "" + port, "--bind",
				"127.0.0.1", "--save", "", "--appendonly", "no", "--dir", dir.getPath()));
		cmd.addAll(Arrays.asList(args));
		processes.add(new ProcessBuilder(cmd).redirectOutput(new File(dir, port + ".log")).start());
		// Up to 52 attempts 100 ms apart (about 5 seconds); after that, the last connection
		// failure is rethrown.
		for (int i = 0;; i++) {
			try {
				Jedis jedis = new Jedis("127.0.0.1", port);
				jedis.connect();
				// The caller owns this connection and must close it.
				return jedis;
			} catch (RuntimeException ex) {
				if (i > 50)
					throw ex;
				Thread.sleep(100);
			}
		}
	}

	public void stop() throws Exception {
		// All processes are destroyed before any is awaited, so they shut down in parallel rather
		// than one after another.
		for (Process p : processes)
			p.destroy();
		for (Process p : processes)
			p.waitFor();
		// deleteQuietly ignores a null dir, so stop also works when start never ran.
		FileUtils.deleteQuietly(dir);
	}
}
