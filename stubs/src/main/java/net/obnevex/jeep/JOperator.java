// Stand-in for the outside jeep library (not the real library): an operator by its text and kind.
package net.obnevex.jeep;

public final class JOperator {
    private final String image;

    private JOperator(String image) {
        this.image = image;
    }

    public static JOperator infix(String image) {
        return new JOperator(image);
    }

    public String image() {
        return image;
    }
}
