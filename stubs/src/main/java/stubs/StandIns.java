/*
 * Starts the OSS storage stand-in and the Pelvador API stand-in on this machine, for tests and
 * examples; neither is the real service.
 */
package stubs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class StandIns {

    /**
     * Arguments: data folder, OSS port, API port, bucket, then app ids and secrets as id=secret.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: StandIns <data folder> <oss port> <api port> <bucket> <app id>=<secret>...");
            System.exit(2);
        }
        File data = new File(args[0]);
        new File(data, args[3]).mkdirs();
        Map<String, String> secrets = new HashMap<>();
        for (int i = 4; i < args.length; i++) {
            secrets.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        OssStandIn oss = new OssStandIn(data, Integer.parseInt(args[1]));
        PelvadorApiStandIn api = new PelvadorApiStandIn(data, Integer.parseInt(args[2]), args[3], secrets);
        System.out.println("OSS stand-in:          http://localhost:" + oss.getPort() + " (objects under " + data + ")");
        System.out.println("Pelvador API stand-in: http://localhost:" + api.getPort() + "/api/v1/ (bucket " + args[3] + ")");
    }
}
