package net.obnevex.jvmon.extra;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

import net.obnevex.scholar.hadruplot.Plot;

/**
 * Animated bar chart of fixed team scores. Each timer tick raises a shared level by one, and every
 * bar shows the smaller of that level and its own score.
 */
public class EIoTCScoreBoard extends JPanel {
    private String title="EIoTC 2019";
    private static boolean running=false;
    private static int animValue=0;
    /**
     * Both bounds are set once by the static block below. The minimum starts at 0, so it only
     * drops below 0 for negative scores.
     */
    static int globalMaxValue=0;
    static int globalMinValue=0;
    private static Item[] values=new Item[]{
            new Item("Jhon The Ripper",169),
            new Item("IoT ENIM",195),
            new Item("Team Name",141),
            new Item("Optima",204),
            new Item("It ... Spirit",170),
    };
    static {
        for (int i = 0; i < values.length; i++) {
            if(globalMaxValue<values[i].value){
                globalMaxValue=values[i].value;
            }
            if(globalMinValue>values[i].value){
                globalMinValue=values[i].value;
            }
        }
    }

    public static class Item {
        String name;
        int value;
        Color color=Color.RED;

        public Item(String name, int value) {
            this.name = name;
            this.value = value;
        }
    }

    public static void main(String[] args) {
        // A tick every 50 ms is 20 steps a second. Reaching the top score of 204 takes about 200
        // ticks, roughly 10 seconds.
        Timer t = new Timer(50, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            scoreTic();
        }
    });
    t.start();
        Object o=new Object();
        // Nothing ever notifies this private lock, so main blocks here and the program keeps
        // running the timer.
        synchronized (o){
            try {
                o.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void scoreTic(){
        System.out.println("Hi");
        // The level rises up to the maximum, then holds.
        if(animValue<globalMaxValue){
            animValue++;
        }
        Item[] values = getValues();
        double[] x = new double[values.length];
        String[] titles = new String[values.length];
        double[] vals =new double[values.length];
        for (int i = 0; i < values.length; i++) {
            vals[i]=values[i].value;
            titles[i]=values[i].name;
            x[i]=i+1 ;
        }
        Plot.update("Toto").title("ENISo IoT Challenge 4th Edition - 1,2,3, march 2019").asBar()
                .titles(titles)
                .plot(vals)
        ;
    }
    private static Item[] getValues(){
        Item[] ii = new Item[values.length];
        for (int i = 0; i < ii.length; i++) {
            Item value = values[i];
            // Each bar is clamped to min(level, score). At level 150, a score of 141 shows 141 and
            // a score of 195 shows 150.
            ii[i]=new Item(value.name,animValue<=value.value?animValue:value.value);
            // A null color on a source item falls back to red.
            ii[i].color=value.color==null?Color.RED:value.color;
            System.out.print(ii[i].value + " ");

        }
        System.out.println();
        return ii;
    }
}
