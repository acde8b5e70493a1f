/*
 * Runs Main.main end to end with System.out captured and System.in replaced. The printed lines
 * must show that each input 0 to 4 passed through every stage. main returns only after it reads
 * standard input, so the fake stream holds back its answer until the results are printed. The
 * original streams are restored in finally, even if main throws.
 */
package com.ly.pipeline.core;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {
    @Test
    void mainChainsEveryStageAndEndsOnInput() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        InputStream oldIn = System.in;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        // Standard input answers only once all five results are printed.
        System.setIn(new InputStream() {
            @Override
            public int read() {
                // Blocks main's read until every n from 0 to 4 appears as "n hello world", then
                // answers a newline. If that does not happen within five seconds, await fails the
                // assertion inside read.
                SelectorTest.await(() -> IntStream.range(0, 5).allMatch(n -> text(out).contains(n + " hello world")));
                return '\n';
            }
        });
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(oldOut);
            System.setIn(oldIn);
        }
        List<String> lines = Arrays.asList(text(out).split("\n"));
        for (int n = 0; n < 5; n++) {
            String i = String.valueOf(n);
            assertTrue(lines.contains(i), i);
            assertTrue(lines.contains(i + " hello"), i);
            // Each input must end in exactly one of the two final forms, so no item is lost and
            // none is delivered by both p3 and p4.
            long results = lines.stream().filter(l -> l.equals("p3 " + i + " hello world !") || l.equals("p4 " + i + " hello world!")).count();
            assertEquals(1, results, i);
        }
        List<String> p3Batches = lines.stream().filter(l -> l.startsWith("消息队列-p3") && l.contains("开始处理数据")).collect(Collectors.toList());
        // Each p3 result line must be matched by one batch-start line from the p3 queue, and each
        // of those lines must report a count of 1, so p3 takes one item per batch.
        assertEquals(p3Batches.size(), lines.stream().filter(l -> l.startsWith("p3 ")).count());
        assertTrue(p3Batches.stream().allMatch(l -> l.endsWith(": 1 条")), p3Batches.toString());
    }

    private static String text(ByteArrayOutputStream out) {
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
