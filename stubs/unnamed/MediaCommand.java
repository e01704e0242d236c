// Stand-in for the ffmpeg library the app calls as MediaCommand (an ffmpeg-kit style FFmpeg wrapper, not served):
// runs the system's `ffmpeg` with the given arguments and returns its exit code.
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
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

    /** Runs `ffmpeg` with the given arguments, each passed whole. */
    public static Session executeWithArguments(String[] arguments) {
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.add("-nostdin");
        Collections.addAll(args, arguments);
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
}
