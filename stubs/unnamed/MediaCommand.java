// Stand-in for the ffmpeg library the app calls as MediaCommand (an ffmpeg-kit style FFmpeg wrapper, not served):
// runs the system's `ffmpeg` with the given arguments and returns its exit code.
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaCommand {
    public static class ReturnCode {
        private final int value;

        ReturnCode(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    public static class Session {
        private final ReturnCode returnCode;

        Session(int code) { returnCode = new ReturnCode(code); }

        public ReturnCode getReturnCode() { return returnCode; }
    }

    /** Runs `ffmpeg <command>`; the command is split at blanks, quotes (' or ") group words. */
    public static Session execute(String command) {
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.add("-nostdin");
        args.addAll(split(command));
        return new Session(run(args, null));
    }

    static int run(List<String> args, File out) {
        try {
            Process p = new ProcessBuilder(args).redirectErrorStream(true)
                    .redirectOutput(out != null ? out : new File("/dev/null")).start();
            return p.waitFor();
        } catch (Exception e) {
            return 1;
        }
    }

    static List<String> split(String command) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inWord = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else cur.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord) out.add(cur.toString());
                cur.setLength(0);
                inWord = false;
            } else {
                cur.append(c);
                inWord = true;
            }
        }
        if (inWord) out.add(cur.toString());
        return out;
    }
}
