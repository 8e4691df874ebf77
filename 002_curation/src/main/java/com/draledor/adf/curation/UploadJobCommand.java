/*
 * Parses command-line options into a parameter object, connects a compute client to the given seed
 * address, submits one task and then closes the client. A parse failure prints the stack trace and
 * exits with status -1 before any connection is made.
 */
package com.draledor.adf.curation;

import com.draledor.adf.grid.utils.LogUtil;

import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.StringArrayOptionHandler;

public class UploadJobCommand {

    /**
     * Fields not given on the command line keep these defaults; for example, passing only -taskId
     * t1 submits with partition 1 and the atom/ rule files.
     */
    static class ComputingTaskParam {

        @Option(name = "-taskId")
        public String taskId = "";

        @Option(name = "-xml")
        public String xml = "atom/gdmProduct.xml";

        @Option(name = "-drl")
        public String drl = "atom/GDMProductView.drl";

        @Option(name = "-seed")
        public String seedNods = "seed-node.example:2551";

        @Option(name = "-month")
        public int month = 12;

        @Option(name = "-endDate")
        public String endDate = "";

        @Option(name = "-command")
        public String launcherCommand = "";

        @Option(name = "-partition")
        public int partition = 1;


        @Override
        public String toString() {
            return "ComputingTaskParam{" +
                "taskId='" + taskId + '\'' +
                ", xml='" + xml + '\'' +
                ", drl='" + drl + '\'' +
                ", seedNods='" + seedNods + '\'' +
                ", month=" + month +
                ", endDate='" + endDate + '\'' +
                ", launcherCommand='" + launcherCommand + '\'' +
                ", partition=" + partition +
                '}';
        }
    }

    public static void main(String[] args) {

        // The handler is registered globally on CmdLineParser, and none of the options here is a
        // String array.
        CmdLineParser.registerHandler(String[].class, StringArrayOptionHandler.class);
        ComputingTaskParam param = new ComputingTaskParam();
        try {
            CmdLineParser cp = new CmdLineParser(param);
            cp.parseArgument(args);
        } catch (Exception e) {
            e.printStackTrace();
            // Exiting here keeps main from running with a partly filled param.
            System.exit(-1);
        }

        LogUtil.getCoreLog().info("Param:{}", param);
        ComputeClient client = new ComputeClient();
        client.connect(param.seedNods);

        // -month and -endDate are parsed and logged but not passed to submitTask.
        try {
            client.submitTask(param.taskId, param.xml, param.drl, param.launcherCommand, param.partition);
        } finally {
            // The client is closed even if submitTask throws, but the log line below runs only
            // when submission succeeds.
            client.close();
        }
        LogUtil.getCoreLog().info("Job {} submitted", param.taskId);


    }
}
