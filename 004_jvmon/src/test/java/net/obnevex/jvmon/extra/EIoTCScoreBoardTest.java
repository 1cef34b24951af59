package net.obnevex.jvmon.extra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class EIoTCScoreBoardTest {

    @Test
    void everyBarEndsAtItsOwnScore() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            for (int i = 0; i < 210; i++) {
                try {
                    EIoTCScoreBoard.scoreTic();
                } catch (RuntimeException noDisplay) {
                    // headless: the plot window fails after the tic has printed its bars
                }
            }
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\n");
        assertEquals("169 195 141 204 170 ", lines[lines.length - 1]);
    }
}
