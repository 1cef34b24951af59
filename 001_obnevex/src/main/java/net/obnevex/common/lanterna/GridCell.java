package net.obnevex.common.lanterna;

import com.googlecode.lanterna.gui2.LayoutData;

/**
 * Cell constraints of a {@link GridBagLayout}, written as a short spec where each character is one
 * flag and spaces are ignored:
 * <ul>
 * <li>{@code <} anchor left, {@code >} anchor right; both together stretch the component across its
 * cell, neither centers it;</li>
 * <li>{@code -} fill the cell horizontally, {@code *} fill it both ways;</li>
 * <li>{@code =} one unit of horizontal weight (extra width goes to weighted columns), {@code +} one
 * unit of vertical weight;</li>
 * <li>{@code !} span one more column;</li>
 * <li>{@code .} last cell of its row: it spans the remaining columns and the next cell starts a new
 * row.</li>
 * </ul>
 * For example {@code "<+*>."} fills its cell, takes the extra height and ends the row, and
 * {@code "<==+>"} stretches across its cell with twice the width weight of {@code "<=+>"}.
 */
public class GridCell implements LayoutData {

    private final String spec;
    private boolean anchorLeft;
    private boolean anchorRight;
    private boolean fillHorizontal;
    private boolean fillVertical;
    private int weightX;
    private int weightY;
    private int columnSpan = 1;
    private boolean endOfRow;

    public GridCell(String spec) {
        this.spec = spec;
        for (char c : spec.toCharArray()) {
            switch (c) {
                case '<':
                    anchorLeft = true;
                    break;
                case '>':
                    anchorRight = true;
                    break;
                case '-':
                    fillHorizontal = true;
                    break;
                case '*':
                    fillHorizontal = true;
                    fillVertical = true;
                    break;
                case '=':
                    weightX++;
                    break;
                case '+':
                    weightY++;
                    break;
                case '!':
                    columnSpan++;
                    break;
                case '.':
                    endOfRow = true;
                    break;
                case ' ':
                    break;
                default:
                    throw new IllegalArgumentException("invalid grid cell spec '" + spec + "' at '" + c + "'");
            }
        }
        if (anchorLeft && anchorRight) {
            fillHorizontal = true;
        }
    }

    public boolean isAnchorLeft() {
        return anchorLeft;
    }

    public boolean isAnchorRight() {
        return anchorRight;
    }

    public boolean isFillHorizontal() {
        return fillHorizontal;
    }

    public boolean isFillVertical() {
        return fillVertical;
    }

    public int getWeightX() {
        return weightX;
    }

    public int getWeightY() {
        return weightY;
    }

    public int getColumnSpan() {
        return columnSpan;
    }

    public boolean isEndOfRow() {
        return endOfRow;
    }

    @Override
    public String toString() {
        return spec;
    }
}
