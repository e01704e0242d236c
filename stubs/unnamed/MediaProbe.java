// Stand-in for the ffmpeg library the app calls as MediaProbe (an ffmpeg-kit style FFprobe wrapper, not served):
// runs the system's `ffprobe` and gives its streams and format as JSON.
package unnamed;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class MediaProbe {
    public static class Information {
        private final JSONObject properties;

        Information(JSONObject properties) { this.properties = properties; }

        /** The whole ffprobe answer: "streams" (array) and "format". */
        public JSONObject getProperties() { return properties; }
    }

    private final Information information;

    private MediaProbe(Information information) { this.information = information; }

    public Information getInformation() { return information; }

    /** Probes a media file; a file ffprobe cannot read gives empty properties. */
    public static MediaProbe probe(String path) {
        JSONObject json = new JSONObject();
        File out = null;
        try {
            out = File.createTempFile("probe", ".json");
            int code = MediaCommand.run(Arrays.asList("ffprobe", "-v", "quiet", "-print_format", "json",
                    "-show_streams", "-show_format", path), out);
            if (code == 0) json = new JSONObject(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        } finally {
            if (out != null) out.delete();
        }
        return new MediaProbe(new Information(json));
    }
}
