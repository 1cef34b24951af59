package net.obnevex.jvmon.raw;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Monitors network activity per process using nethogs and logs it to rotating log files.
 */
public class NetMonitor {

    private static double THRESHOLD = 500;
    private static int DELAY = 1;
    private static int INTERVAL = 10;
    static String EVENTS_LOG_FILE = "jvmon-nethogs-events.log";
    static String ALL_LOG_FILE = "jvmon-nethogs-all.log";
    private static int EVENTS_MAX_LINES = 5000;
    private static int ALL_MAX_LINES = 1000000;
    private static int MAX_ROTATION_FILES = 5;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void main(String[] args) {
        // Arguments that don't match, or have an unknown key, are ignored. A known key without
        // "=value" leaves val null, and the parse call then throws, ending main before monitoring
        // starts.
        Pattern dataPattern = Pattern.compile(
                "^(?<key>--[a-z-]*)(=(?<val>.*))?$"
        );
        for (String arg : args) {
            Matcher m = dataPattern.matcher(arg);
            if (m.find()) {
                String key = m.group("key");
                String val = m.group("val");
                switch (key) {
                    case "--threshold": {
                        THRESHOLD = Double.parseDouble(val);
                        break;
                    }
                    case "--delay": {
                        DELAY = Integer.parseInt(val);
                        break;
                    }
                    case "--interval": {
                        INTERVAL = Integer.parseInt(val);
                        break;
                    }
                    case "--events": {
                        if (val != null) EVENTS_LOG_FILE = val;
                        break;
                    }
                    case "--max-event-lines": {
                        EVENTS_MAX_LINES = Integer.parseInt(val);
                        break;
                    }
                    case "--log": {
                        if (val != null) ALL_LOG_FILE = val;
                        break;
                    }
                    case "--max-log-lines": {
                        ALL_MAX_LINES = Integer.parseInt(val);
                        break;
                    }
                }
            }
        }

        System.out.println("Starting nethogs monitoring script. Threshold: " + THRESHOLD + " KB/s to " + EVENTS_LOG_FILE);
        while (true) {
            try {
                String snapOutput = executeNethogs(DELAY);

                if (snapOutput != null && !snapOutput.isEmpty()) {
                    processSnapshot(snapOutput);
                }
                // One cycle is about 2 * DELAY + 1 seconds of capture plus INTERVAL seconds of sleep,
                // e.g. 3 + 10 = 13 s with the defaults. An exception thrown before this sleep is
                // followed by the same sleep in the catch block.
                TimeUnit.SECONDS.sleep(INTERVAL);
            } catch (Exception e) {
                System.err.println("An error occurred in the main loop: " + e.getMessage());
                try {
                    TimeUnit.SECONDS.sleep(INTERVAL);
                } catch (InterruptedException ie) {
                    System.err.println("Interrupted while waiting: " + ie.getMessage());
                }
            }
        }
    }

    /**
     * Executes the nethogs command and returns the captured standard output.
     */
    private static String executeNethogs(int delay) throws IOException, InterruptedException {
        // timeout stops nethogs, so stdout reaches end of stream and the read loop below ends;
        // without it, trace mode (-t) would keep the loop blocked. nethogs' first refresh is
        // empty, so the capture lasts two delays and a second to hold at least one with data.
        String[] command = {
            "sudo", "timeout", String.valueOf(2 * delay + 1), "nethogs", "-a", "-t", "-d", String.valueOf(delay)
        };

        ProcessBuilder pb = new ProcessBuilder(command);
        Process process = pb.start();

        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append(System.lineSeparator());
            }
        }

        process.waitFor();
        return output.toString();
    }

    /**
     * Processes the snapshot output line by line.
     */
    static void processSnapshot(String snapOutput) {
        String[] lines = snapOutput.split(System.lineSeparator());
        Pattern dataPattern = Pattern.compile(
                "^(?<proc>.+?)\t(?<recv>\\d+\\.\\d+|\\d+)\t(?<send>\\d+\\.\\d+|\\d+)$"
        );
        Pattern procPattern = Pattern.compile(
                "^(?<proc>.*)/(?<pid>\\d+)/(?<uid>\\d+)$"
        );
        for (String line : lines) {
            line = line.trim();
            // Skip header, empty lines, and non-data lines
            if (line.isEmpty() || line.startsWith("unknown")) {
                continue;
            }
            Matcher matcher = dataPattern.matcher(line);
            if (!matcher.find()) {
                continue;
            }
            String proc = matcher.group("proc").trim();
            String pid = "";
            String uid = "";
            Matcher procMatcher = procPattern.matcher(proc);
            if (procMatcher.find()) {
                proc = procMatcher.group("proc");
                pid = procMatcher.group("pid");
                uid = procMatcher.group("uid");
            }

            double recv = Double.parseDouble(matcher.group("recv"));
            double send = Double.parseDouble(matcher.group("send"));

            String msg;
            // One line per process in the all-log: timestamp;proc;pid;recv;send, e.g.
            // "curl;1234;12.5000;0.0000" after the timestamp. %.4f uses the default locale's
            // decimal separator.
            msg = String.format("%s;%s;%.4f;%.4f", proc, pid, recv, send);
            logEvent(DATE_FORMAT.format(new Date()) + ";" + msg, ALL_LOG_FILE, ALL_MAX_LINES);

            // Strictly greater: a value equal to THRESHOLD raises no event.
            if (recv > THRESHOLD || send > THRESHOLD) {
                msg = String.format("High network activity: %s (pid %s) Recv=%.4fKB/s Send=%.4fKB/s", proc, pid, recv, send);
                logEvent(DATE_FORMAT.format(new Date()) + " " + msg, EVENTS_LOG_FILE, EVENTS_MAX_LINES);
                System.out.println(msg);
            }

        }
    }

    // --- Logging and Rotation Logic ---
    /**
     * Appends a message to the specified log file and triggers rotation if needed.
     */
    static synchronized void logEvent(String msg, String logFile, int maxLines) {
        Path path = Paths.get(logFile);

        try {
            // Check current line count before writing
            if (Files.exists(path)) {
                long lineCount;
                // The whole file is read on every call just to count lines.
                try (Stream<String> fileLines = Files.lines(path)) {
                    lineCount = fileLines.count();
                }
                // Rotation happens before the append, so the active file holds at most maxLines
                // lines. With maxLines 5000, the 5001st message starts a fresh file.
                if (lineCount >= maxLines) {
                    rotateLogFile(logFile);
                }
            }

            // Perform the append operation
            try (FileWriter fw = new FileWriter(path.toFile(), true)) {
                fw.write(msg + System.lineSeparator());
            }
        } catch (IOException e) {
            System.err.println("Error writing/rotating log file " + logFile + ": " + e.getMessage());
        }
    }

    /**
     * Handles the file renaming for log rotation.
     */
    private static void rotateLogFile(String baseLogFile) {
        System.out.println("LOG: Rotating " + baseLogFile + "...");

        // Oldest log file name (e.g., <baseLogFile>.5)
        Path oldestPath = Paths.get(baseLogFile + "." + MAX_ROTATION_FILES);

        // 1. Delete the oldest file
        try {
            // Removing the oldest archive first and shifting from the highest suffix down keeps
            // each move from overwriting a file not yet moved, leaving at most MAX_ROTATION_FILES
            // archives.
            Files.deleteIfExists(oldestPath);
        } catch (IOException e) {
            System.err.println("Error deleting oldest log: " + oldestPath + " - " + e.getMessage());
        }


        // 2. Shift files down (i from 4 down to 1, names correspond to suffixes)
        // Example: <baseLogFile>.4 -> <baseLogFile>.5, <baseLogFile>.3 -> <baseLogFile>.4, etc.
        for (int i = MAX_ROTATION_FILES - 1; i >= 1; i--) {
            Path source = Paths.get(baseLogFile + "." + i);
            Path target = Paths.get(baseLogFile + "." + (i + 1));

            // Check existence before attempting move
            if (Files.exists(source)) {
                try {
                    // Files.move is equivalent to 'mv'
                    Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    System.err.println("Error renaming log file: " + e.getMessage());
                }
            }
        }

        // 3. Rename the current log to <baseLogFile>.1
        Path currentPath = Paths.get(baseLogFile);
        Path newArchivePath = Paths.get(baseLogFile + ".1");

        try {
            // If this move fails, the active file keeps its lines, so the next logEvent call sees
            // the count still at or over the limit and tries to rotate again.
            Files.move(currentPath, newArchivePath, StandardCopyOption.ATOMIC_MOVE);
            // The new current log will be created on the next call to logEvent().
        } catch (IOException e) {
            System.err.println("Error moving active log to archive: " + e.getMessage());
        }

        System.out.println("LOG: Rotation complete. New log ready at " + baseLogFile);
    }

}
