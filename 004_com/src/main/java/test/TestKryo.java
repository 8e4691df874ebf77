/*
 * Command-line benchmark that serializes one random byte array with Kryo over and over and prints
 * the throughput. main binds the -batchSize, -times and -byteSize options onto the instance, then
 * doTest runs times rounds of batchSize writes each. After every round it prints the cumulative
 * count, the input and output sizes in KB, and a rate.
 */
package test;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.ByteBufferOutput;
import com.draledor.adf.grid.utils.LogUtil;

import org.apache.commons.lang3.RandomUtils;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class TestKryo {
    @Option(name = "-batchSize", usage = "test count")
    public Integer batchSize=1000;
    @Option(name = "-times", usage = "times")
    public Integer     times      = 1000000;
    @Option(name = "-byteSize", usage = "byteSize")
    public Integer     byteSize      = 1024 * 1024;
    public static void main(String[] args) {
        TestKryo test1 = new TestKryo();
        try {
            CmdLineParser parser = new CmdLineParser(test1);
            parser.parseArgument(args);
            // Prints Runtime.maxMemory, the JVM's maximum memory, before the run starts.
            long directMemory = Runtime.getRuntime().maxMemory();
            System.out.println("directMemory:" + directMemory);
            test1.doTest();
            System.out.println("Finished Test.");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doTest() {
        byte[] bb = RandomUtils.nextBytes(byteSize);
        LogUtil.startTimer();
        int total = 0;
        for (int i = 0; i < times; i++) {
            byte[] bytes = null;
            // A fresh Kryo instance for each round, reused for that round's batchSize writes.
            Kryo kryo = new Kryo();
            for (int j = 0; j < batchSize; j++) {
                // Each write gets its own buffer, starting at 4 KB and growing to at most 16 MB,
                // so byteSize must stay under that ceiling; otherwise the write fails and is
                // rethrown as RuntimeException.
                ByteBufferOutput out = new ByteBufferOutput(4*1024, 16 * 1024 * 1024);
                try {
                    kryo.writeObject(out, bb);
                    out.flush();
                    bytes = out.toBytes();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    if (out != null) {
                        out.release();
                        out.close();
                    }
                }
            }
            long cost = LogUtil.cost();
            // Raised to 1 so the rate below never divides by zero; with batchSize 1000 and a cost
            // of 250, tps is 1000*1000/250 = 4000.
            if (cost == 0L)
                cost = 1L;
            long tps = (batchSize * 1000) / cost;
            System.out.println(
                "process count:" + (i + 1) * batchSize + " bb.length:" + bb.length / 1024 + " KB kryo.length:" + bytes.length / 1024 + " KB, tps:" + tps);
        }
    }

}
